/*
 * A pull-to-refresh container that yields horizontal swipes to its children: it adds up horizontal
 * and vertical finger travel for each gesture and declines to intercept while horizontal travel is
 * larger. On every move step of more than 5px vertically it also reports direction through
 * slideListener, calling onCancel for downward movement and onConfirm for upward movement.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.galvivo.util.Callbacks.ConfirmCallback;

/**
 * 可以自由滑动视图切换页面的下拉加载视图
 */
public class VerticalPullToRefreshView extends PullToRefreshView {
    // 手指滑动的水平距离与垂直距离
    private float horizontalDistance;
    private float verticalDistance;

    // 用于记录手指触摸点的坐标值
    private float lastX;
    private float lastY;

    private ConfirmCallback slideListener;

    public VerticalPullToRefreshView(Context context) {
        super(context);
        initView();
    }

    public VerticalPullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setOnSlideListener(ConfirmCallback listener){
        this.slideListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float x;
        float y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The totals restart with each gesture.
                verticalDistance = horizontalDistance = 0;
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                y = event.getY();

                // Checked on each move event, not once per gesture, so one long swipe can fire the
                // callback many times.
                if(y - lastY > 5 && slideListener != null) {
                    slideListener.onCancel();
                }

                if(lastY - y > 5 && slideListener != null) {
                    slideListener.onConfirm();
                }

                // Totals of absolute steps, so back-and-forth movement adds up too.
                horizontalDistance += Math.abs(x - lastX);
                verticalDistance += Math.abs(y - lastY);
                lastX = x;
                lastY = y;
                if (horizontalDistance > verticalDistance) {
                    // Returning false here skips the parent's interception for this event and
                    // leaves it to the child.
                    return false;
                }
                break;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_CANCEL:
                break;
        }

        return super.onInterceptTouchEvent(event);
    }
}
