/*
 * Base layout for a panel that appears and disappears either at once or with a combined fade,
 * scale and slide animation. The animation is anchored to a point, a view's centre or a corner.
 * show() and hide() set visibility and focus, update the shown flag and call the subclass hooks
 * onShown and onHidden; the animated paths do part of this when the animation starts and the rest
 * in its end listener. showFromView, showFromViewAt and hideToView convert a view's centre into
 * the parent's coordinates before delegating to showFromPoint or hideToPoint. A Back key press
 * dispatched to this view calls hide().
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import cn.galvivo.util.AppUtil;

/**
 * 带有进入和消失的动画的布局
 */
public abstract class AnimatedDisplayView extends RelativeLayout{

    /**
     * Set true by show() and at the end of the show animation, and false by hide() and at the
     * start of hideToPoint; isDisplayed returns it.
     */
    private boolean shown = false;

    /**
     * True from startAnimation until that animation set's end listener runs.
     */
    private boolean animating = false;

    /**
     * Duration in milliseconds, applied to the whole show or hide animation set.
     */
    private int animationDuration = 400;

    public AnimatedDisplayView(Context context) {
        super(context);
        initFocusable();
    }

    public AnimatedDisplayView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initFocusable();
    }

    /**
     * Focusable in both touch and non-touch modes, so the requestFocus calls can take focus and
     * this view can receive key events.
     */
    private void initFocusable(){
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        requestFocus();
        shown = true;
        onShown();
    }
    /**
     * Calls onHidden while the view is still visible, which is the reverse of show(), where
     * onShown runs after the view is made visible.
     */
    public void hide() {
        onHidden();
        setVisibility(View.INVISIBLE);
        clearFocus();
        shown = false;
    }
    public void showFromView(View view){
        showFromViewAt(view, 0);
    }

    /**
     * verticalPos matters only when view is null: 1 picks the top-left corner, 2 the bottom-right,
     * and any other value the centre of this view.
     */
    public void showFromViewAt(View view, int verticalPos){
        if (view == null) {
            // 没有中心点, 根据上下左右位置来决定
            PointF p;
            if (verticalPos == 1) {
                p = new PointF(0, 0); // 左上
            } else if (verticalPos == 2) {
                p = new PointF(getWidth(), getHeight());  // 右下
            } else {
                p = new PointF(getWidth() / 2, getHeight() / 2); // 中间
            }
            showFromPoint(p);
            return;
        }
        // Starts from the view's own centre, e.g. a 100x40 button gives (50, 20); getCoordRelative
        // then writes the parent-relative position back into coord, which is read on the next
        // lines.
        int[] coord = new int[]{view.getWidth() / 2, view.getHeight() / 2};
        // The parent must be a ViewGroup for this cast to succeed.
        AppUtil.getCoordRelative(view, (ViewGroup) getParent(), coord);
        PointF point = new PointF(coord[0], coord[1]);
        showFromPoint(point);
    }

    /**
     * Same anchor choice as showFromViewAt, but it ends in the hide animation.
     */
    public void hideToView(View view, int verticalPos) {
        if (view == null) {
            // 没有中心点, 根据上下左右位置来决定
            PointF p;
            if (verticalPos == 1) {
                p = new PointF(0, 0); // 左上
            } else if (verticalPos == 2) {
                p = new PointF(getWidth(), getHeight());  // 右下
            } else {
                p = new PointF(getWidth() / 2, getHeight() / 2); // 中间
            }
            hideToPoint(p);
            return;
        }

        int[] coord = new int[]{view.getWidth() / 2, view.getHeight() / 2};
        AppUtil.getCoordRelative(view, (ViewGroup) getParent(), coord);
        PointF point = new PointF(coord[0], coord[1]);
        hideToPoint(point);
    }

    public void showFromPoint(PointF point) {
        // Stops any running show or hide animation before starting this one.
        clearAnimation();
        setVisibility(View.VISIBLE);
        requestFocus();

        // The slide runs from (point - center) to zero. E.g. a 200x100 panel with point (0,0)
        // starts offset by (-100,-50), so it grows out of its top-left corner.
        PointF center = new PointF(getWidth() / 2, getHeight() / 2);
        if (point == null) {
            point = new PointF(center.x, center.y);
        }

        // Before the first layout the width is 0, so the offset is forced to (0,0) and the panel
        // only fades and scales in place.
        if(getWidth()==0){
            center = new PointF();
            point = new PointF();
        }

        TranslateAnimation translateAnimation = new TranslateAnimation(point.x - center.x, 0, point.y - center.y, 0);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0,1,0,1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // true makes the three animations share the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(animationDuration);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An animated show marks the view shown and calls onShown only here, after the
                // motion finishes.
                animating = false;
                shown = true;
                onShown();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animating = true;
        startAnimation(animationSet);
    }

    public void hideToPoint(PointF point) {
        // onHidden and the shown flag change at once, but visibility and focus change only in the
        // end listener, so the panel stays visible while it shrinks.
        clearAnimation();
        onHidden();
        shown = false;

        PointF center = new PointF(getWidth() / 2, getHeight() / 2);
        if (point == null) {
            point = new PointF(center.x, center.y);
        }
        // Reverse of the show motion: it moves from zero to the point's offset from the centre
        // while scaling from 1 to 0 and fading out.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, point.x - center.x, 0, point.y - center.y);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1,0,1,0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(animationDuration);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                setVisibility(View.INVISIBLE);
                clearFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animating = true;
        startAnimation(animationSet);
    }
    /**
     * Back closes the panel through hide(), with no animation, and consumes the event; other keys
     * go to normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent kevent) {
        switch (kevent.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                hide();
                return true;
            default:
                return super.dispatchKeyEvent(kevent);
        }
    }
    public abstract void onShown();
    public abstract void onHidden();

    /**
     * Reports the flag, not the visibility, so during a show animation it stays false until the
     * animation ends.
     */
    public boolean isDisplayed() {
        return shown;
    }

}
