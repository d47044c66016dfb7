/*
 * A RelativeLayout that holds view_record and slides sideways by animating translationX. slideOut
 * moves it from 0 to the record layout's width plus dp2px(15) minus dp2px(40). scheduleSlideIn
 * brings it back to 0 after a 750 ms delay. The idle flag makes slideOut start only when no slide
 * cycle is in progress, and slide-in completion restores it. Both public methods do nothing unless
 * the view is VISIBLE.
 */
package cn.galvivo.modules.main.ui.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;

public class RecordView extends RelativeLayout implements View.OnClickListener {
    private Context context;
    private View rootView;
    private LinearLayout recordLayout;

    /**
     * Starts as true, is cleared when a slide-out begins, and is set again only when a slide-in
     * animation ends. Extra slideOut calls in between are ignored.
     */
    private boolean idle;

    private Runnable slideInRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs the slide-out distance in reverse over 500 ms. For example, with a width of 300
            // px, dp2px(15) of 45 and dp2px(40) of 120, it animates from 225 to 0.
            ValueAnimator animator = ValueAnimator.ofInt(recordLayout.getWidth()
                    + AppUtil.dp2px(15)
                    - AppUtil.dp2px(40),
                    0);
            animator.setDuration(500);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int px = (Integer) animation.getAnimatedValue();
                    setTranslationX(px);
                }
            });
            animator.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    idle = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        }
    };

    public RecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        idle = true;

        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.view_record, this, true);
        recordLayout = (LinearLayout) rootView.findViewById(R.id.record_view);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordView(Context context) {
        super(context);
        init(context);
    }

    @Override
    public void onClick(View v) {

    }

    public void slideOut() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        if (idle) {
            idle = false;

            // Drops a slide-in that is still waiting to run, so it cannot fire partway through
            // this slide-out.
            getHandler().removeCallbacks(slideInRunnable);

            ValueAnimator animator = ValueAnimator.ofInt(0,
                    recordLayout.getWidth() + AppUtil.dp2px(15) - AppUtil.dp2px(40));
            animator.setDuration(350);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int px = (Integer) animation.getAnimatedValue();
                    setTranslationX(px);
                }
            });
            animator.start();
        }
    }

    public void scheduleSlideIn() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        // Removing the previous posting restarts the delay, so the slide-in runs 750 ms after the
        // last call in a burst of calls.
        getHandler().removeCallbacks(slideInRunnable);
        getHandler().postDelayed(slideInRunnable, 750);
    }
}
