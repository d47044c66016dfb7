/*
 * An ImageView showing the refresh drawable that spins about its centre while visible and stops
 * when made invisible or gone.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import cn.galvivo.R;

/**
 * 下载中的旋转图标，可见时持续旋转
 */
public class DownloadingIconView extends ImageView {

    RotateAnimation rotateAnimation;

    public DownloadingIconView(Context context) {
        this(context, null);
    }

    public DownloadingIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadingIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(R.drawable.short_film_stencil_refresh);

        // 3,600,000 degrees over 5,000,000 ms with a linear interpolator is a steady 0.72 degrees
        // per ms, two turns a second, and the infinite restart keeps it going.
        rotateAnimation = new RotateAnimation(0f, 3600000, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(5000000);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
    }

    // 显示隐藏view时同步显示隐藏动画
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The null check skips the animation work for any setVisibility call made before the
        // constructor body has created rotateAnimation.
        if (rotateAnimation != null) {
            if (visibility == GONE) {
                clearAnimation();
            } else if (visibility == VISIBLE) {
                // Clearing first means a repeated VISIBLE call restarts the spin from zero.
                clearAnimation();
                startAnimation(rotateAnimation);
            } else if (visibility == INVISIBLE) {
                clearAnimation();
            }
        }
    }
}
