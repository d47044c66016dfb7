/*
 * Builds the guide bubbles shown over the live room, each a PopupWindow inflated from its own
 * layout, plus a scripted animation for the clear-screen bubble. Most factory methods share one
 * recipe: inflate the layout, wrap it in a focusable PopupWindow, make it dismissible by outside
 * touch, give it a transparent background and the shared live animation style. The clear-screen
 * bubble differs: it fills the screen, closes when its content is tapped, and keeps its icon in a
 * field. playScaleInAnimation then drives that icon, so it only has an effect after
 * createClearMsgGuidePopup has run.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;

/**
 * 用户引导气泡工厂
 */
public class GuidePopupFactory {

    /**
     * Every inflation goes through this context, so bubbles take its theme and resources.
     */
    private Context context;

    /**
     * Written only by createClearMsgGuidePopup and read by the animation listeners; each new
     * clear-screen popup replaces it, so animations target the most recently built bubble.
     */
    private ImageView clearScreenIcon;

    public GuidePopupFactory(Context context) {
        this.context = context;
    }

    /**
     * 创建导力引导气泡
     *
     * @return 弹窗实例
     */
    public PopupWindow createEditorGuidePopup() {


        // Inflating with a null root drops the layout root's own size attributes, so the bubble's
        // size comes only from the PopupWindow constructor below.
        View mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.popwindow_live_editor_guide, null);
        // Fixed 165 x 35 dp window; the other fixed bubbles differ only in layout and width (120,
        // 160, 146 and 135 dp), and the last argument makes the window focusable.
        PopupWindow popupWindow = new PopupWindow(mView, AppUtil.dp2px(165),
                AppUtil.dp2px(35), true);

        // Focus lets the bubble take the back key, and outside-touchable together with the
        // background set below lets a tap outside the bubble close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        //设置背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        //设置动画
        popupWindow.setAnimationStyle(R.style.popWindow_live_animation);

        return popupWindow;
    }

    /**
     * 创建礼物引导气泡
     *
     * @return 弹窗实例
     */
    public PopupWindow createSendGiftGuidePopup() {

        View mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.popwindow_live_send_gift_guide, null);
        PopupWindow popupWindow = new PopupWindow(mView, AppUtil.dp2px(120),
                AppUtil.dp2px(35), true);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        //设置背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        //设置动画
        popupWindow.setAnimationStyle(R.style.popWindow_live_animation);

        return popupWindow;
    }

    /**
     * 创建请求连麦引导气泡
     *
     * @return 弹窗实例
     */
    public PopupWindow createRequireMaiGuidePopup() {

        View mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.popwindow_require_mai_guide, null);
        PopupWindow popupWindow = new PopupWindow(mView, AppUtil.dp2px(160),
                AppUtil.dp2px(35), true);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        //设置背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        //设置动画
        popupWindow.setAnimationStyle(R.style.popWindow_live_animation);

        return popupWindow;
    }

    /**
     * 创建邀请连麦引导气泡
     *
     * @return 弹窗实例
     */
    public PopupWindow createInviteMaiGuidePopup() {

        View mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.popwindow_invite_mai_guide, null);
        PopupWindow popupWindow = new PopupWindow(mView, AppUtil.dp2px(146),
                AppUtil.dp2px(35), true);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        //设置背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        //设置动画
        popupWindow.setAnimationStyle(R.style.popWindow_live_animation);

        return popupWindow;
    }

    /**
     * 创建更多功能入口的引导气泡
     *
     * @return 引导气泡
     */
    public PopupWindow createOptionGuidePopup() {
        // A throwaway parent, used only while inflating.
        LinearLayout container = new LinearLayout(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Passing a parent with attachToRoot false lets the root element's layout attributes be
        // resolved without adding the view to that parent.
        View mView = layoutInflater.inflate(R.layout.popwindow_live_option_guide, container, false);
        // Wrap-content sizing, so this bubble's size follows the layout rather than fixed dp
        // values.
        PopupWindow popupWindow = new PopupWindow(mView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        //设置背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        //设置动画
        popupWindow.setAnimationStyle(R.style.popWindow_live_animation);

        return popupWindow;
    }

    /**
     * 创建替换榜单效果时的引导气泡
     *
     * @return 弹窗实例
     */
    public PopupWindow createUserRankGuidePopup() {

        View mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.popwindow_user_rank_guide, null);
        PopupWindow popupWindow = new PopupWindow(mView, AppUtil.dp2px(135),
                AppUtil.dp2px(35), true);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        //设置背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        //设置动画
        popupWindow.setAnimationStyle(R.style.popWindow_live_animation);

        return popupWindow;
    }

    /**
     * 创建清屏功能引导气泡入口的引导气泡
     *
     * @return 引导气泡
     */
    public PopupWindow createClearMsgGuidePopup() {

        // Final so the click listener below can dismiss this same window.
        final PopupWindow popup;

        View mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.popwindow_clear_msg_guide, null);
        // Saved for playScaleInAnimation and playSlideAnimation, which animate this icon after the
        // popup is built.
        clearScreenIcon = (ImageView)mView.findViewById(R.id.iv_clear_screen);

        // Full-screen overlay rather than a small bubble; no animation style is set, unlike the
        // other popups.
        popup = new PopupWindow(mView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true);

        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        //设置背景
        popup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // A tap anywhere on the overlay content closes it.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check makes taps that arrive after the window has already closed
                // do nothing.
                if(popup != null && popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });
        return popup;
    }

    /**
     * Runs one fixed sequence on the saved icon: scale 0.2 to 1 in 500 ms, then two slide-and-fade
     * passes of 1500 ms slide plus 500 ms fade each, 4500 ms in total. If createClearMsgGuidePopup
     * has not run, every step still runs but changes nothing.
     */
    public void playScaleInAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0.2f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofFloat gives boxed Float values, so the cast unboxes the current scale.
                float value = (float) animation.getAnimatedValue();
                if(clearScreenIcon != null) {
                    clearScreenIcon.setScaleY(value);
                    clearScreenIcon.setScaleX(value);
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Starts the first slide pass with reverse true, which queues exactly one more
                // pass.
                playSlideAnimation(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(500);
        animator.start();
    }

    /**
     * The reverse flag does not change direction; both passes slide from 0 to 60 dp. It only
     * decides whether another slide-and-fade pass follows the fade.
     */
    private void playSlideAnimation(final boolean reverse) {
        // Integer pixels from 0 to 60 dp; the first frame puts translationX back to 0, which
        // restarts a second pass from the start.
        ValueAnimator animator = ValueAnimator.ofInt(0, AppUtil.dp2px(60));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                if(clearScreenIcon != null) {
                    clearScreenIcon.setTranslationX(value);
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if(clearScreenIcon != null) {
                    // Restores full opacity because the previous pass ended with the icon faded to
                    // 0.
                    clearScreenIcon.setAlpha(1f);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After the slide, fades the icon from opaque to invisible over 500 ms.
                ValueAnimator animator2 = ValueAnimator.ofFloat(1f, 0f);
                animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        if(clearScreenIcon != null) {
                            clearScreenIcon.setAlpha(value);
                        }
                    }
                });
                animator2.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only the first pass (reverse true) starts another pass, with false, so
                        // the chain stops after two passes.
                        if(reverse) {
                            playSlideAnimation(false);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator2.setDuration(500);
                animator2.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(1500);
        animator.start();
    }



}
