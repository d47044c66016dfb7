/*
 * Gives activities that show a panel rising from the bottom over a fading backdrop matching enter
 * and exit animations. On exit, the slide-out and the fade-out play together, and the activity
 * finishes when the slide-out ends.
 */
package cn.galvivo.modules.main.ui.activity;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;

public class BaseBottomPopActivity extends BaseActivity {
	protected void startEnterAnimation(View bottomView, View backView) {
        Animation bottom = AnimationUtils.loadAnimation(this, R.anim.bottom_slide_in);
        Animation alpha = AnimationUtils.loadAnimation(this, R.anim.alpha_in_3);
        bottomView.startAnimation(bottom);
        backView.startAnimation(alpha);
    }

    protected void startExitAnimation(View bottomView, View backView) {
        Animation bottom = AnimationUtils.loadAnimation(this, R.anim.bottom_slide_out);
        Animation alpha = AnimationUtils.loadAnimation(this, R.anim.alpha_out_3);
        bottomView.startAnimation(bottom);
        backView.startAnimation(alpha);
        // Finishing waits for the bottom panel's animation, so the panel is seen leaving before
        // the activity closes. The backdrop fade is not tracked.
        bottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                BaseBottomPopActivity.this.finish();
            }
        });
    }
}
