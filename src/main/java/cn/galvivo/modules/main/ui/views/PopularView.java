/*
 * Shows a card that slides sideways to reveal a popularity count and description, then slides back
 * after a short wait. show() moves translationX from 0 to the card width plus 15dp minus 40dp over
 * 350 ms. scheduleHide() posts hideRunnable after 750 ms; it animates back to 0 over 500 ms and
 * only then allows show() again. The canShow flag keeps repeated show() calls from restarting the
 * slide while the card is out. Both methods return early unless the view is VISIBLE, and they use
 * getHandler(), which Android returns as null while the view is not attached to a window.
 */
package cn.galvivo.modules.main.ui.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;

public class PopularView extends RelativeLayout implements View.OnClickListener {
    private Context context;

    private View rootView;

    private RelativeLayout cardContainer;
    private ImageView icon;
    private TextView countView;
    private TextView descView;
    /**
     * Cleared when show() starts sliding out; set again only when the hide animation ends.
     */
    private boolean canShow;

    public PopularView(Context context) {
        super(context);
        init(context);
    }

    public PopularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopularView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        canShow = true;
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.view_popular, this, true);

        cardContainer = (RelativeLayout) findViewById(R.id.cardview_container);
        icon = (ImageView) findViewById(R.id.iv_icon);
        countView = (TextView) findViewById(R.id.tv_count);
        descView = (TextView) findViewById(R.id.tv_desc);
    }

    public void setPopularCount(String count) {
        countView.setText(count);
    }

    public void setPopularDesc(String desc) {
        descView.setText(desc);
    }

    public void show() {
        if (getVisibility() != VISIBLE)
            return;
        if (canShow) {

            canShow = false;
            getHandler().removeCallbacks(hideRunnable);
            // The offset is read from the card's current width. Example: a 300 px card on a 2x
            // screen gives 300 + 30 - 80 = 250 px.
            final ValueAnimator anim = ValueAnimator.ofInt(0, cardContainer.getWidth() + AppUtil.dp2px(15) - AppUtil.dp2px(40));
            anim.setDuration(350);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    setTranslationX(value);
                }
            });
            anim.start();

        }
    }

    /**
     * Removing the pending runnable first means repeated calls push the hide back, so it runs 750
     * ms after the last call.
     */
    public void scheduleHide() {
        if (getVisibility() != VISIBLE)
            return;
        getHandler().removeCallbacks(hideRunnable);
        getHandler().postDelayed(hideRunnable, 750 + 0);
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // The same offset is computed again from the current width, so a card resized while
            // out still animates from its new offset back to 0.
            final ValueAnimator anim = ValueAnimator.ofInt(cardContainer.getWidth() + AppUtil.dp2px(15) - AppUtil.dp2px(40), 0);
            anim.setDuration(500);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    setTranslationX(value);
                }
            });
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // show() can slide the card out again only after this point.
                    canShow = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.start();
        }
    };

    @Override
    public void onClick(View v) {
    }
}
