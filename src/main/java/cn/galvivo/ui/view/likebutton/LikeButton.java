package cn.galvivo.ui.view.likebutton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;

/**
 * Like icon over a ring of dots. Turning it to liked swaps the icon and pops it with an eased
 * scale; turning it back swaps the icon only.
 */
public class LikeButton extends FrameLayout {
    private static final int ICON_SIZE_DP = 24;
    private static final long POP_DURATION = 300;

    private final DotsView dotsView;
    private final ImageView iconView;
    private boolean liked;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LikeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int iconSize = AppUtil.dp2px(ICON_SIZE_DP);
        dotsView = new DotsView(context);
        dotsView.setColor(Color.parseColor("#f55a45"));
        dotsView.setDesiredSize(iconSize * 2, iconSize * 2);
        addView(dotsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(iconSize, iconSize, Gravity.CENTER));
        iconView.setImageResource(R.drawable.story_bigdetail_btn_like);
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        boolean becameLiked = liked && !this.liked;
        this.liked = liked;
        iconView.setImageResource(liked ? R.drawable.story_bigdetail_btn_like_pre : R.drawable.story_bigdetail_btn_like);
        if (becameLiked && isAttachedToWindow()) {
            final CubicBezier ease = CubicBezier.create(0.2f, 0f, 0.2f, 1.4f);
            ValueAnimator pop = ValueAnimator.ofFloat(0f, 1f);
            pop.setDuration(POP_DURATION);
            pop.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float scale = 0.6f + 0.4f * CubicBezier.solve(ease, (float) animation.getAnimatedValue());
                    iconView.setScaleX(scale);
                    iconView.setScaleY(scale);
                }
            });
            pop.start();
        }
    }

    /**
     * A cubic Bezier easing curve from (0, 0) to (1, 1) with control points (x1, y1) and (x2, y2),
     * as in CSS timing functions.
     */
    public static class CubicBezier {
        private final float x1;
        private final float y1;
        private final float x2;
        private final float y2;

        private CubicBezier(float x1, float y1, float x2, float y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        public static CubicBezier create(float x1, float y1, float x2, float y2) {
            return new CubicBezier(x1, y1, x2, y2);
        }

        private static float coordinate(float p1, float p2, float t) {
            float u = 1 - t;
            return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
        }

        /**
         * The curve's y at parameter t.
         */
        public static float valueAt(CubicBezier bezier, float t) {
            return coordinate(bezier.y1, bezier.y2, t);
        }

        /**
         * The curve's y where its x is the given progress: the eased value of a 0..1 progress.
         */
        public static float solve(CubicBezier bezier, float x) {
            if (x <= 0) {
                return 0;
            }
            if (x >= 1) {
                return 1;
            }
            float low = 0;
            float high = 1;
            float t = x;
            for (int i = 0; i < 30; i++) {
                float value = coordinate(bezier.x1, bezier.x2, t);
                if (Math.abs(value - x) < 1e-5f) {
                    break;
                }
                if (value < x) {
                    low = t;
                } else {
                    high = t;
                }
                t = (low + high) / 2;
            }
            return valueAt(bezier, t);
        }
    }
}
