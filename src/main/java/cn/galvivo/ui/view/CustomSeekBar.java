/*
 * A SeekBar that shows a popup bubble with caller-set text while it is being touched. ACTION_DOWN
 * shows the bubble anchored to the bar. Each onDraw measures the bubble and moves it to sit over
 * the thumb for the current progress. ACTION_UP or ACTION_CANCEL fires the optional
 * ReleaseListener and dismisses the bubble. Every touch event still goes to SeekBar's own handling
 * afterwards.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.galvivo.R;

/**
 * 自定义seekbar
 */
public class CustomSeekBar extends SeekBar {
    //泡泡
    private PopupWindow popupWindow;
    private TextView popupText;
    private View popupView;
    private int[] location; //自定义控件在屏幕中的位置
    private LayoutInflater inflater;
    private ReleaseListener listener;//seekBar释放监听事件

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflater = LayoutInflater.from(context); //将布局转换成View对象

        popupView = inflater.inflate(R.layout.popwindow_layout, null);
        popupText = (TextView) popupView.findViewById(R.id.tvPop);
        // The bubble view has not been laid out yet, so getWidth and getHeight give 0 here; onDraw
        // passes the measured size to update().
        popupWindow = new PopupWindow(popupView, popupView.getWidth(),
                popupView.getHeight(), true);

        location = new int[2];

    }

    //设置泡泡的文字
    public void setSeekBarText(String text) {
        popupText.setText(text);
    }

    //坐标轴偏移修正量
    private final int thumbOffset = 25;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                //获取自定义控件在屏幕中的位置
                getLocationOnScreen(location);

                // Shows the bubble at the touch x; later redraws move it with update().
                popupWindow.showAsDropDown(this, (int) event.getX(), location[1] - 30);
                break;
            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The listener is optional, and release is reported for both a lift and a cancel,
                // before the bubble is dismissed.
                if (listener != null) {
                    listener.onRelease();
                }
                popupWindow.dismiss();
                break;
        }
        // Called for every action, so progress tracking works as in a plain SeekBar.
        return super.onTouchEvent(event);
    }

    /**
     * UNSPECIFIED specs let the bubble report its natural size, free of any parent limit.
     */
    private int measureWidth(View v) {
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        v.measure(widthMeasureSpec, heightMeasureSpec);
        return v.getMeasuredWidth();
    }

    private int measureHeight(View v) {
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        v.measure(widthMeasureSpec, heightMeasureSpec);
        return v.getMeasuredHeight();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        //计算滑轮滑动时 坐标点X轴位置 从0 开始进行计算
        int offset = this.getWidth() - thumbOffset;

        // Multiplying before dividing keeps integer precision; for example, width 525, max 100 and
        // progress 40 give offset 500 and x = 40 * 500 / 100 = 200.
        int x = (getProgress() * offset / this.getMax());

        int componentHeight = this.getHeight(); //控件高度

        // A fixed 80 px below the bar's vertical middle.
        int y = componentHeight / 2 + 80;

        super.onDraw(canvas);

        if (popupWindow != null) {
            // Any exception from locating or updating is caught and dropped, so the bubble just
            // stays where it was; the bar itself is already drawn by then.
            try {
                getLocationOnScreen(location);
                // Centres the bubble on the thumb: screen left + x - half the bubble width + 12;
                // with left 40, x 200 and width 100, that gives 202.
                popupWindow.update(x + location[0] - measureWidth(popupView) / 2 + 12, y,
                        measureWidth(popupView), measureHeight(popupView));

            } catch (Exception e) {

            }
        }
    }

    public void setmListener(ReleaseListener listener) {
        this.listener = listener;
    }

    /**
     * Callback fired once per finger lift or touch cancel on the bar.
     */
    public interface ReleaseListener {
        void onRelease();
    }
}
