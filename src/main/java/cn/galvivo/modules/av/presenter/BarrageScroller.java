/*
 * Scrolls incoming coloured barrage messages across three rows, one message per row at a time, and
 * queues the rest. addBarrage gives a message to the first empty row. scrollBarrage slides a new
 * ColorBarrageView leftwards from the screen's right edge over five seconds. When that animation
 * ends or is cancelled, the row is emptied and the oldest queued message is started in that same
 * row. All rows share one queue, so whichever row frees first takes the next message.
 */
package cn.galvivo.modules.av.presenter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.modules.av.model.bean.ColorBarrageIM;
import cn.galvivo.modules.av.ui.views.ColorBarrageView;

import java.util.LinkedList;

public class BarrageScroller extends Base {

    /**
     * Read once in the constructor; a later change in screen size is not picked up.
     */
    private int screenWidth;

    /**
     * Messages waiting for a free row, first in first out: add appends at the tail and poll takes
     * from the head.
     */
    private LinkedList<ColorBarrageIM> pendingBarrages = new LinkedList<>();

    private LinearLayout row1;
    private LinearLayout row2;
    private LinearLayout row3;
    private Context context;

    public BarrageScroller(LinearLayout row1, LinearLayout row2, LinearLayout row3, Context context) {
        this.row1 = row1;
        this.row2 = row2;
        this.row3 = row3;
        this.context = context;
        screenWidth = MyApplication.getScreenRect().width();
    }

    public void addBarrage(ColorBarrageIM im) {
        //排队问题
        if (im != null) {
            // A row counts as free only while it has no children, and scrollBarrage keeps one
            // child in it until the animation finishes. Free rows are tried in the order row1,
            // row2, row3.
            if (row1.getChildCount() == 0) {
                scrollBarrage(row1, im);
            } else if (row2.getChildCount() == 0) {
                scrollBarrage(row2, im);
            } else if (row3.getChildCount() == 0) {
                scrollBarrage(row3, im);
            } else {
                pendingBarrages.add(im);
            }
        }
    }

    private void scrollBarrage(final LinearLayout layout, ColorBarrageIM item) {
        final ColorBarrageView view = new ColorBarrageView(context);
        view.setMessage(item);
        layout.addView(view);
        // Animates translationX from screenWidth to the negated width the view reports at this
        // point, so it starts just past the right edge.
        ValueAnimator animator = ValueAnimator.ofInt(screenWidth, -view.getWidth());
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                if (context != null) {
                    view.setTranslationX(value);
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (layout != null) {
                    // Emptying the row makes addBarrage see it as free again; the next queued
                    // message is then started in this same row.
                    layout.removeAllViews();
                    ColorBarrageIM nextBarrage = pendingBarrages.poll();
                    if (nextBarrage != null) {
                        scrollBarrage(layout, nextBarrage);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (layout != null) {
                    // Cancellation is handled the same way as the end, so a cancelled row does not
                    // stay occupied.
                    layout.removeAllViews();
                    ColorBarrageIM nextBarrage = pendingBarrages.poll();
                    if (nextBarrage != null) {
                        scrollBarrage(layout, nextBarrage);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // Five seconds with a linear interpolator gives a constant scrolling speed.
        animator.setDuration(5000);
        animator.start();
    }

    /**
     * Only drops queued messages; barrages already scrolling run to the end of their animations.
     */
    public void clear() {
        pendingBarrages.clear();
    }

}
