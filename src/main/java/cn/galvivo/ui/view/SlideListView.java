/*
 * Extends a list view so that vertical finger drags are reported to a ConfirmCallback. Each move
 * of more than 5 pixels down calls onCancel, and each move of more than 5 pixels up calls
 * onConfirm, while the list still scrolls as usual.
 */
package cn.galvivo.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import cn.galvivo.util.Callbacks.ConfirmCallback;

public class SlideListView extends ListView {
    private ConfirmCallback slideListener;
    private float lastY;

    public SlideListView(Context context) {
        super(context);
    }

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSlideListener(ConfirmCallback listener) {
        slideListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                // The distance is measured from the previous event, not from the touch-down point,
                // so a slow drag of 5 pixels or less per event fires nothing. For example, lastY
                // 100 and y 107 gives 7, which calls onCancel.
                if ((y - lastY) > 5 && slideListener != null) {
                    slideListener.onCancel();
                }
                if ((lastY - y) > 5 && slideListener != null) {
                    slideListener.onConfirm();
                }
                lastY = y;
                break;
        }
        // Every event is still passed on to ListView, so scrolling and item clicks keep working
        // whatever the callback does.
        return super.onTouchEvent(ev);
    }
}
