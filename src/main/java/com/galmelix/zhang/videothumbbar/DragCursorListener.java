/*
 * Touch handler that drags two cursor views sideways inside a parent by rewriting their
 * RelativeLayout left margins. A press records the finger's raw x and the cursor's margin. It then
 * fixes the allowed margins from the other cursor's current margin, so the cursors cannot cross
 * and stay apart by ratio times the travel width. Moves apply the clamped offset. Each phase
 * reports both cursors' positions to the subclass as fractions of that travel.
 */
package com.galmelix.zhang.videothumbbar;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 拖动左右裁剪游标的触摸监听，按左边距限制游标范围
 */
public abstract class DragCursorListener implements View.OnTouchListener {

    private View parentView;
    private View startCursor;
    private View endCursor;
    /**
     * Minimum gap between the cursors as a fraction of travel width; it is zero until setRatio is
     * called, which lets the cursors meet.
     */
    private float ratio;

    private float minMargin;
    private float maxMargin;
    private float touchDownX;
    private float startMargin;

    public DragCursorListener(View parentView, View startCursor, View endCursor) {
        this.parentView = parentView;
        this.startCursor = startCursor;
        this.endCursor = endCursor;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = motionEvent.getRawX();
                startMargin = ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin;

                if (view == startCursor) {
                    RelativeLayout.LayoutParams endLayoutParams = (RelativeLayout.LayoutParams) endCursor.getLayoutParams();
                    minMargin = 0;
                    // Example: parent 1000, cursor 40, travel 960, ratio 0.1 and end margin 800
                    // give a max of 800 - 96 = 704.
                    maxMargin = endLayoutParams.leftMargin - (parentView.getWidth() - view.getWidth()) * ratio;
                } else {
                    RelativeLayout.LayoutParams startLayoutParams = (RelativeLayout.LayoutParams) startCursor.getLayoutParams();
                    minMargin = startLayoutParams.leftMargin + (parentView.getWidth() - view.getWidth()) * ratio;
                    maxMargin = parentView.getWidth() - view.getWidth();
                }

                onDragStart(view, getPercent(startCursor), getPercent(endCursor));
                break;
            case MotionEvent.ACTION_UP:
                onDragEnd(view, getPercent(startCursor), getPercent(endCursor));
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = motionEvent.getRawX();
                // Raw screen coordinates keep the offset measured from the press point even though
                // the dragged view itself moves.
                float distance = moveX - touchDownX;

                float newMargin = startMargin + distance;
                // Min is applied before max, so if the bounds ever cross, max wins.
                if (newMargin < minMargin) {
                    newMargin = minMargin;
                }
                if (newMargin > maxMargin) {
                    newMargin = maxMargin;
                }

                setViewMargin(view, newMargin);

                onDragging(view, getPercent(startCursor), getPercent(endCursor));
                break;
        }

        // Consuming the down event is what keeps the move and up events of the same gesture coming
        // to this listener.
        return true;
    }

    public void setEndPercent(float percent) {
        float margin = (parentView.getWidth() - endCursor.getWidth()) * percent;
        setViewMargin(endCursor, margin);
    }

    private void setViewMargin(View view, Float margin) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The fraction is truncated toward zero, and the top, right and bottom margins are reset
        // to zero.
        layoutParams.setMargins(margin.intValue(), 0, 0, 0);
        view.setLayoutParams(layoutParams);
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    private float getPercent(View view) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // Gives 0 at the left edge and 1 when the margin equals parent width minus the cursor's
        // layout width.
        return layoutParams.leftMargin * 1f / (parentView.getWidth() - layoutParams.width);
    }

    public abstract void onDragStart(View dragCursor, float leftPercent, float rightPercent);

    public abstract void onDragging(View dragCursor, float leftPercent, float rightPercent);

    public abstract void onDragEnd(View dragCursor, float leftPercent, float rightPercent);
}
