/*
 * An EditText that moves the caret to the end after any selection change and swallows a touch-down
 * that arrives within 500 ms of the previous one.
 */
package cn.galvivo.modules.login_register.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 光标始终保持在文本末尾，并忽略500毫秒内连续的按下事件的 edittext
 */
public class MyEditText extends AppCompatEditText {
    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        setSelection(this.getText().length());//使光标始终在最后
    }

    //屏蔽500毫秒内的连续按下（双击）
    private long lastTapTime = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
            // The timestamp is updated even when a press is swallowed, so a steady run of taps
            // under 500 ms apart keeps being swallowed: presses at t, t+300 and t+700 let only the
            // first one through.
            if (currentTime - lastTapTime < 500) {
                lastTapTime = currentTime;
                return true;
            }
            lastTapTime = currentTime;
        }
        return super.onTouchEvent(event);
    }
}
