/*
 * A ViewPager whose touch paging can be switched off. While canScroll is false, both touch
 * handling and interception return false, so swipes pass through without turning pages. The field
 * starts false, so paging by touch stays off until setCanScroll(true) is called.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可停止滑动的ViewPager
 **/

public class ControlScrollViewPager extends ViewPager {
    private boolean canScroll;

    public ControlScrollViewPager(Context context) {
        super(context);
    }


    public ControlScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canScroll) return false;
        return super.onTouchEvent(ev);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canScroll) return false;
        return super.onInterceptTouchEvent(ev);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }
}
