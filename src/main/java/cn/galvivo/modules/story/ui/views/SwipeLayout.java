package cn.galvivo.modules.story.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A row that slides its top child to the left to show the child beneath it (the delete button of
 * a story item). A drag opens or closes it; letting go snaps it to whichever side is nearer.
 * While swiping is disabled the row stays closed.
 */
public class SwipeLayout extends FrameLayout {

    private boolean swipeEnabled = true;
    private float downX;
    private float startOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
        if (!swipeEnabled) {
            setOffset(0);
        }
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    private View topView() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    private int maxOffset() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    private void setOffset(float offset) {
        View top = topView();
        if (top != null) {
            top.setTranslationX(-Math.max(0, Math.min(maxOffset(), offset)));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || topView() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startOffset = -topView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = Math.abs(ev.getX() - downX) > 10;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || topView() == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startOffset = -topView().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                setOffset(startOffset + downX - ev.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setOffset(-topView().getTranslationX() * 2 > maxOffset() ? maxOffset() : 0);
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
