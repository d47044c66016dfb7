/*
 * A HorizontalScrollView that passes each change of scroll position, with the new and old offsets,
 * to an optional listener set through setScrollViewListener.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {

    private ScrollListener scrollListener = null;

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The superclass runs first so the view's own scroll handling finishes before the listener
        // runs.
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollListener != null) {
            scrollListener.onScrolled(this, x, y, oldX, oldY);
        }
    }

    /**
     * Receives the scroll view itself and the new and previous x/y offsets.
     */
    public interface ScrollListener {

        void onScrolled(MyHorizontalScrollView scrollView, int x, int y, int oldX, int oldY);
    }

}
