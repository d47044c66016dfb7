/*
 * Shows a row of dots that pulse in turn as a loading indicator. init adds pointCount ImageViews
 * with fixed size and margins. Each time the view becomes visible, every dot gets its own pair of
 * scale-up and scale-down animations that restart each other without end. The first scale-up of
 * each dot is delayed by computeOffset, so the dots pulse one after another; any other visibility
 * clears the animations.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class LoadingView extends LinearLayout {

    private Context context;
    /**
     * Must stay above 1, since computeOffset divides by pointCount - 1.
     */
    private int pointCount = 3;
    private int pointSize = AppUtil.dp2px(3f);
    private int pointMargin = AppUtil.dp2px(2f);
    private List<View> points;

    public LoadingView(Context context) {
        super(context);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        this.context = context;

        setPadding(pointMargin, pointMargin, pointMargin, pointMargin);

        points = new ArrayList<>();

        for (int i = 0; i < pointCount; i++) {
            ImageView point = new ImageView(context);
            LayoutParams layoutParams = new LayoutParams(
                    pointSize * 2, pointSize*2);
            layoutParams.setMargins(pointMargin, pointMargin, pointMargin, pointMargin);
            point.setLayoutParams(layoutParams);
            point.setImageResource(R.drawable.loading_point);
            addView(point);

            points.add(point);
        }
    }

    /*
     * Start delay of the index'th point: the points are spread evenly
     * over one animation duration.
     */
    private long computeOffset(long duration, int index) {
        // For example, with a duration of 600 ms and three points the offsets are 0, 300 and 600
        // ms.
        return duration / (pointCount - 1) * index;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {

        super.onVisibilityChanged(changedView, visibility);

        // Each time the view becomes visible, new Animation objects are loaded for every point
        // instead of reusing the previous ones.
        if (visibility == VISIBLE) {
            startAnimations();
        } else {
            stopAnimations();
        }
    }

    private void stopAnimations() {
        for (int i = 0; i < pointCount; i++) {
            points.get(i).clearAnimation();
        }
    }

    private void startAnimations() {
        for (int i = 0; i < pointCount; i++) {

            final View point = points.get(i);
            final int current_i = i;

            animatePoint(point, current_i);
        }
    }

    private void animatePoint(final View point, final int current_i) {
        final Animation scalUpAnimation = AnimationUtils.loadAnimation(context, R.anim.recycle_scal_up);
        final Animation scalDownAnimation = AnimationUtils.loadAnimation(context, R.anim.recycle_scal_down);

        scalUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                point.startAnimation(scalDownAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        scalDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the first scale-up is delayed; clearing the offset keeps later cycles back
                // to back so the initial stagger is preserved.
                scalUpAnimation.setStartOffset(0);
                point.startAnimation(scalUpAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        scalUpAnimation.setStartOffset(computeOffset(scalUpAnimation.getDuration(), current_i));
        point.startAnimation(scalUpAnimation);
    }
}
