package cn.galvivo.ui.view.v4;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * The app's LinearLayoutManager: scrolling by touch can be switched off, and smooth scrolls can
 * run at a slower, fixed speed.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {
    /**
     * Milliseconds a smooth scroll takes per inch while the speed setting is on.
     */
    private static final float SLOW_SCROLL_MS_PER_INCH = 200f;

    private boolean scrollEnabled = true;
    private boolean scrollSpeedEnabled;

    public MyLinearLayoutManager(Context context) {
        super(context);
    }

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public void setScrollSpeedEnabled(boolean scrollSpeedEnabled) {
        this.scrollSpeedEnabled = scrollSpeedEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (!scrollSpeedEnabled) {
            super.smoothScrollToPosition(recyclerView, state, position);
            return;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return SLOW_SCROLL_MS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
