/*
 * A ScrollView that passes horizontal gestures to its children: it adds up the absolute horizontal
 * and vertical finger travel since ACTION_DOWN and refuses to intercept while horizontal travel is
 * larger. Otherwise the normal ScrollView interception decides.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {

    // 手指滑动的水平距离与垂直距离
    private float horizontalDistance;
    private float verticalDistance;

    // 用于记录手指触摸点的坐标值
    private float lastX;
    private float lastY;

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float x;
        float y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Resetting on DOWN limits the totals to the current gesture.
                verticalDistance = horizontalDistance = 0;
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                y = event.getY();
                // Example: moves of (+10,-3) and then (-8,+2) give horizontal 18 and vertical 5,
                // so the gesture is not intercepted even though the net horizontal shift is only
                // 2.
                horizontalDistance += Math.abs(x - lastX);
                verticalDistance += Math.abs(y - lastY);
                lastX = x;
                lastY = y;
                if (horizontalDistance > verticalDistance) {
                    // Returning false skips ScrollView's own interception check for this event.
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
