/*
 * Adds a heart view to a parent and animates it along a path from buildPath over config.duration,
 * rotating, scaling and fading it, then removes it. activeCount tracks hearts in flight and is
 * passed to buildPath for each new heart. PathAnimation moves the heart by writing a position
 * matrix sampled from the path into the animation's transformation each frame.
 */
package cn.galvivo.modules.av.media;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import java.util.concurrent.atomic.AtomicInteger;

public class FloatingAnimator extends HeartAnimator {

    /**
     * Number of hearts currently animating. It is raised when an animation starts and lowered when
     * it ends.
     */
    private final AtomicInteger activeCount = new AtomicInteger(0);
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public FloatingAnimator(HeartConfig config) {
        super(config);
    }

    @Override
    public void animate(View heart, final ViewGroup parent) {
        parent.addView(heart,
                new ViewGroup.LayoutParams(config.sizeLevel, config.speedLevel));

        PathAnimation pathAnimation = new PathAnimation(
                buildPath(activeCount, parent, 2), nextJitter(), parent, heart);
        pathAnimation.setDuration(config.duration);
        pathAnimation.setInterpolator(new LinearInterpolator());
        pathAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                activeCount.incrementAndGet();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // Posting defers removeView until after the draw pass that delivered the end
                // callback, instead of detaching the view inside it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        parent.removeView(heart);
                    }
                });
                activeCount.decrementAndGet();
            }
        });
        pathAnimation.setInterpolator(new LinearInterpolator());
        heart.startAnimation(pathAnimation);
    }

    /**
     * Linear remap of value from one range to another. Example: 0.5 in [0, 1] mapped to [0.2, 1.1]
     * gives 0.5 * 0.9 + 0.2 = 0.65.
     */
    private static float mapRange(double value, double inMin, double inMax, double outMin, double outMax) {
        return (float) (((value - inMin) / (inMax - inMin)) * (outMax - outMin) + outMin);
    }

    static class PathAnimation extends Animation {

        private float rotationDegrees;
        private PathMeasure pathMeasure;
        private float pathLength;
        private View target;

        public PathAnimation(Path path, float rotationDegrees, View parent, View heart) {
            // forceClosed is false, so the length measured is that of the open path.
            pathMeasure = new PathMeasure(path, false);
            pathLength = pathMeasure.getLength();
            target = heart;
            this.rotationDegrees = rotationDegrees;
            // Puts the parent on a hardware layer while hearts animate; nothing here resets it.
            parent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            Matrix matrix = transformation.getMatrix();
            // Places the heart at the matching fraction of the path length; for example, time 0.5
            // gives the midpoint. Only the position is taken, with no tangent rotation.
            pathMeasure.getMatrix(pathLength * interpolatedTime, matrix, PathMeasure.POSITION_MATRIX_FLAG);

            // Rotate Heart
            target.setRotation(rotationDegrees * interpolatedTime);

            // Scale heart
            float scale = 1;
            // Scale follows a fixed 3000 ms timeline regardless of config.duration: it grows from
            // 0.2 to 1.1 over the first 200 ms, eases back to 1 by 300 ms, then stays at 1.
            // Example: interpolatedTime 0.05 is 150 ms, which gives 0.75 of the first phase and a
            // scale of 0.875.
            float phase1Duration = 200;
            float phase2Duration = 100;
            float currentDuration = interpolatedTime * 3000;
            if (currentDuration < phase1Duration) {
                scale =
                        mapRange(interpolatedTime, 0, phase1Duration / 3000, .2f, 1.1f);
            } else if (currentDuration < phase1Duration + phase2Duration) {
                scale = mapRange(interpolatedTime, phase1Duration / 3000,
                        (phase1Duration + phase2Duration) / 3000, 1.1f, 1);
            }
            target.setScaleX(scale);
            target.setScaleY(scale);

            // Alpha falls linearly from 1 to 0 over the animation.
            transformation.setAlpha(1 - interpolatedTime);
        }
    }


}
