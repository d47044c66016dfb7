/*
 * A layout manager whose smoothScrollToPosition runs its own LinearSmoothScroller. Programmatic
 * smooth scrolls therefore move at a pace set by scrollSpeed rather than the scroller's default.
 */
package cn.galvivo.ui.view.v4;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class ScrollSpeedLinearLayoutManger extends MyLinearLayoutManager {


    public ScrollSpeedLinearLayoutManger(Context context) {
        super(context, VERTICAL, false);
    }

    public ScrollSpeedLinearLayoutManger(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }



    //滚动速度系数
    private float scrollSpeed = 1000.0f;
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Each call builds a fresh scroller aimed at position, and startSmoothScroll replaces any
        // smooth scroll already running.
        SpeedScroller scroller = new SpeedScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }


    private class SpeedScroller extends LinearSmoothScroller {
        SpeedScroller(Context context) {
            super(context);
        }
        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // The direction comes from the enclosing layout manager's own
            // computeScrollVectorForPosition.
            return ScrollSpeedLinearLayoutManger.this.computeScrollVectorForPosition(targetPosition);
        }
        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // The result is milliseconds per pixel, so a larger scrollSpeed means a slower scroll.
            // At 480 dpi, 1000 / 480 gives about 2.08 ms per pixel.
            return scrollSpeed / displayMetrics.densityDpi;
        }
    }
}
