/*
 * Hosts a slide preview that plays either a Drama or a Scenario and switches between one play
 * button and none by mode. Taps on the preview and on the button go through onClick into toggle,
 * pause or stop, and each path ends in one of four private helpers. tryStartPlayback and
 * tryResumePlayback keep the screen on, hide the button, start orientation tracking and fade in
 * the overlay. endPlayback and suspendPlayback undo those steps and report onStopped. While
 * playing, device tilt rotates, scales and moves this whole view so it fills the preview container
 * sideways.
 */
package cn.galvivo.ui.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.render.handler.film.FilmRenderHandler;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;

public class FilmPreviewBoxView extends RelativeLayout implements View.OnClickListener {
    private Scenario scenario;
    private Drama drama;

    /**
     * Together with startProgress, only the one-argument playScenario reads these;
     * playScenarioFrom takes its own values.
     */
    private boolean playFromStart = false;//是否从头播放
    private float startProgress = 0;//从这个进度开始

    private PreviewListener listener;

    public static class NoOpPreviewListener implements PreviewListener {
        @Override
        public boolean canStart() {
            return true;
        }

        @Override
        public void onStopped() {
        }

        @Override
        public boolean canResume() {
            return true;
        }
    }

    public static interface PreviewListener {
        public boolean canStart();

        public boolean canResume();

        public void onStopped();
    }

    /**
     * 0 makes the single button play the drama, 1 the scenario; 2 shows the button-less box, so
     * toggling starts nothing unless paused.
     */
    private int playBtnMode = 0;
    private ViewGroup playBtnBoxOne;
    private ImageButton singleBtn;
    private ViewGroup playBtnBoxNone;
    /**
     * Only suspendPlayback sets this to true and every other helper clears it, so it marks a
     * paused session that togglePlayback can resume.
     */
    private boolean playing = false;
    /**
     * When false, a tap on the running preview stops it instead of pausing.
     */
    private boolean canPause = false;
    private View.OnClickListener clickListener;
    private SlideShowViewForFilm slideShowView;
    private RelativeLayout previewContainer;
    /**
     * Renderer callbacks: finishing or failing both take the same teardown path as a stop, and a
     * failure also shows a toast.
     */
    private FilmRenderHandler.FilmListener previewListener = new FilmRenderHandler.NoOpFilmListener() {
        @Override
        public void onFinish() {
            endPlayback();
        }

        @Override
        public void onError(SlideException e) {
            endPlayback();
            ToastUtil.showToast(getContext(), getContext().getString(R.string.yu_scan_error));
        }
    };
    private OrientationEventListener orientationListener;
    private ValueAnimator rotationAnimator;
    private View floatingView, overlayView;
    /**
     * Index of floatingView in its parent before it was raised; -1 means it has not been raised
     * yet, so there is nothing to restore.
     */
    int childIndex = -1;
    /**
     * Last applied quadrant (0 upright, 1 or 3 sideways). It filters repeated sensor events and is
     * reset to 0 when tracking stops.
     */
    private int orientation = 0;
    /**
     * Float.MAX_VALUE means not yet measured; animateRotation computes these once and reuses them
     * afterwards.
     */
    private float offsetX = Float.MAX_VALUE, offsetY = Float.MAX_VALUE;
    private float fitScale = Float.MAX_VALUE;

    public FilmPreviewBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_film_preview_box, this, true);

        slideShowView = findViewById(R.id.showView);
        slideShowView.setClickable(true);
        slideShowView.setOnClickListener(this);
        slideShowView.setOnPreviewListener(previewListener);

        playBtnBoxOne = findViewById(R.id.film_preview_btn_box_one);
        playBtnBoxOne.setVisibility(View.INVISIBLE);
        singleBtn = findViewById(R.id.film_preview_single_btn_one);
        singleBtn.setOnClickListener(this);

        playBtnBoxNone = findViewById(R.id.film_preview_btn_box_none);
        playBtnBoxNone.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The outer click listener is told first, with this view as the source, even when the tap
        // is then ignored here.
        if (v == slideShowView) {
            if (clickListener != null) {
                clickListener.onClick(this);
            }

            // While the play box is visible, a tap on the preview does nothing else, so only the
            // button starts playback.
            if (getPlayBtnBoxByMode().getVisibility() == View.VISIBLE) {
                return; //如果按钮显示，响应点击事件，但是不处理
            }

            handleShowClick();
        } else if (v == singleBtn) {
            togglePlayback();
        }
    }

    public void stopPreview() {
        slideShowView.resetRenderer();
    }

    public void setPlayButtonVisible(boolean vis) {
        getPlayBtnBoxByMode().setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPreviewWithTail(boolean yes) {
        slideShowView.setPreviewWithTail(yes);
    }

    /**
     * Resuming wins over starting: after a pause the same button continues rather than restarting
     * the content.
     */
    public void togglePlayback() {
        if (isResumable()) {
            resumePlayback();
        } else if (playBtnMode == 0) {
            playDrama(drama);
        } else if (playBtnMode == 1) {
            playScenario(scenario);
        }
    }

    //可暂停时暂停，否则停止预览
    public void handleShowClick() {
        if (canPause) {
            pausePlayback();
        } else {
            resetPlayback();
            this.slideShowView.stop();
        }
    }

    public void playScenario(Scenario s) {
        playScenarioFrom(s, playFromStart, startProgress, false);
    }

    /**
     * A null scenario is ignored and keeps the stored one; the renderer is only started if the
     * listener allows it.
     */
    public void playScenarioFrom(Scenario s, boolean fromStart, float progress, boolean atTail) {
        if (s == null) return;
        this.scenario = s;

        if (tryStartPlayback()) {
            slideShowView.startScenario(scenario, fromStart, progress, atTail);
        }
    }

    public void playDrama(Drama d) {
        if (d == null) return;
        this.drama = d;

        if (tryStartPlayback()) {
            slideShowView.startDrama(d);
        }
    }

    /**
     * Full stop: playing ends false, so the next toggle starts from scratch instead of resuming.
     */
    public void resetPlayback() {
        playing = false;
        slideShowView.pausePreview();

        endPlayback();
    }

    public void resumePlayback() {
        if (tryResumePlayback()) {
            slideShowView.resumePreview();
        }
    }

    /**
     * Routes through suspendPlayback, which leaves playing true so the next togglePlayback
     * resumes.
     */
    public void pausePlayback() {
        slideShowView.resetState();

        suspendPlayback();
    }

    public Scenario getScenario() {
        return scenario;
    }

    public void setScenario(Scenario scenario) {
        this.scenario = scenario;
    }

    public Drama getDrama() {
        return drama;
    }

    public void setDrama(Drama drama) {
        this.drama = drama;
    }

    public int getPlayBtnMode() {
        return playBtnMode;
    }

    /**
     * Both boxes are hidden first so that exactly one, the one matching the new mode, ends up
     * visible.
     */
    public void setPlayBtnMode(int playBtnMode) {
        this.playBtnMode = playBtnMode;

        playBtnBoxOne.setVisibility(View.INVISIBLE);
        playBtnBoxNone.setVisibility(View.INVISIBLE);

        View playBox = getPlayBtnBoxByMode();
        playBox.setVisibility(View.VISIBLE);
    }

    /**
     * Any mode other than 2 (including unknown values) maps to the one-button box.
     */
    private View getPlayBtnBoxByMode() {
        return playBtnMode == 2 ? playBtnBoxNone : playBtnBoxOne;
    }

    public void setCanPause(boolean canPause) {
        this.canPause = canPause;
    }

    /**
     * Returns false with no side effects when the listener vetoes; otherwise prepares the UI and
     * returns true.
     */
    private boolean tryStartPlayback() {
        if (listener != null && !listener.canStart()) return false;

        if (getContext() instanceof Activity) {
            AppUtil.keepScreenOn((Activity) getContext());
        }

        setPlayButtonVisible(false);

        enableOrientation();

        // The overlay steps run only when overlayView is set; raiseOverlay then moves floatingView
        // to the top of its parent.
        if (overlayView != null) {
            showOverlay();
            raiseOverlay();
        }

        // Cleared so a fresh start is not taken for a paused session.
        playing = false;
        return true;
    }

    /**
     * Always returns true. It runs for a user stop and for renderer finish or error alike, so
     * onStopped fires in each case.
     */
    private boolean endPlayback() {
        if (getContext() instanceof Activity) {
            AppUtil.cancelKeepScreenOn((Activity) getContext());
        }

        setPlayButtonVisible(true);

        disableOrientation();

        if (listener != null) {
            listener.onStopped();
        }

        if (overlayView != null) {
            hideOverlay();
        }

        playing = false;
        return true;
    }

    private boolean tryResumePlayback() {
        if (listener != null && !listener.canResume()) return false;

        if (getContext() instanceof Activity) {
            AppUtil.keepScreenOn((Activity) getContext());
        }

        setPlayButtonVisible(false);

        enableOrientation();

        if (overlayView != null) {
            showOverlay();
            raiseOverlay();
        }

        playing = false;
        return true;
    }

    private boolean suspendPlayback() {
        if (getContext() instanceof Activity) {
            AppUtil.cancelKeepScreenOn((Activity) getContext());
        }

        setPlayButtonVisible(true);

        disableOrientation();

        if (listener != null) {
            listener.onStopped();
        }

        if (overlayView != null) {
            hideOverlay();
        }

        // Unlike endPlayback, this leaves playing true, which is the only way isResumable can
        // return true.
        playing = true;
        return true;
    }

    /**
     * A paused session counts as resumable unless a listener is set and refuses.
     */
    private boolean isResumable() {
        return playing && (listener == null || listener.canResume());
    }

    /**
     * The current index is saved before bringChildToFront so restoreOverlayOrder can put the view
     * back at the same place later.
     */
    private void raiseOverlay() {
        ViewGroup container = (ViewGroup) floatingView.getParent();

        for (int i = 0; i < container.getChildCount(); ++i) {
            if (container.getChildAt(i) == floatingView) {
                childIndex = i;
                break;
            }
        }

        container.bringChildToFront(floatingView);
    }

    /**
     * Called after the overlay fade-out ends; it re-adds floatingView at its saved index to undo
     * raiseOverlay.
     */
    private void restoreOverlayOrder() {
        if (childIndex < 0) return;
        ViewGroup container = (ViewGroup) floatingView.getParent();
        container.removeView(floatingView);
        container.addView(floatingView, childIndex);
    }

    public PreviewListener getListener() {
        return listener;
    }

    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    private void enableOrientation() {
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(getContext()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    int quadrant = orientationToQuadrant(orientation);

                    // Readings in the gaps between quadrants give -1 and are dropped, so the view
                    // keeps its last pose. For example, 45 degrees changes nothing.
                    if (quadrant < 0 || quadrant == FilmPreviewBoxView.this.orientation) return;
                    // Upside-down (151 to 210 degrees) is ignored and the current pose is kept.
                    if (quadrant == 2) return;

                    FilmPreviewBoxView.this.orientation = quadrant;
                    animateRotation(quadrant);
                }
            };
        }

        orientationListener.enable();
    }

    /**
     * Besides stopping the sensor, this always animates the view back to upright, unscaled and
     * untranslated.
     */
    private void disableOrientation() {
        if (orientationListener != null) {
            orientationListener.disable();
        }

        orientation = 0;
        animateRotation(0);
    }

    private void animateRotation(int quadrant) {
        // Rotation is skipped while previewContainer is null, because the offsets need its size.
        if (previewContainer == null) return;

        if (offsetX == Float.MAX_VALUE) {
            int containerWidth = previewContainer.getMeasuredWidth();
            int containerHeight = previewContainer.getMeasuredHeight();

            // The centre of this view is converted into previewContainer coordinates, and the
            // offsets are the moves that bring it onto the container centre.
            int coord[] = {getMeasuredWidth() / 2, getMeasuredHeight() / 2};
            AppUtil.getCoordRelative(this, previewContainer, coord);

            offsetX = containerWidth * 1.0f / 2 - coord[0];
            offsetY = containerHeight * 1.0f / 2 - coord[1];

            // Turned 90 degrees, the width lies along the container height and the height along
            // its width, so the smaller ratio fits both. Example: container 1080x1920 and view
            // 1080x608 give min(1920/1080, 1080/608), about 1.776.
            fitScale = Math.min(containerHeight * 1.0f / getMeasuredWidth(), containerWidth * 1.0f / getMeasuredHeight());
        }

        boolean willChange = quadrant == 1 || quadrant == 3;

        final float startRotation = getRotation();
        // Quadrant 1 (device turned about 90 degrees) turns the view -90; quadrant 3 turns it +90;
        // quadrant 0 returns to 0.
        final float endRotation = (quadrant == 1) ? -90.0f : (quadrant == 3) ? 90.0f : 0.0f;
        final float startX = getTranslationX();
        final float endX = willChange ? offsetX : 0;
        final float startY = getTranslationY();
        final float endY = willChange ? offsetY : 0;
        // Scale X alone is read as the start, since X and Y are always set together below.
        final float startScale = getScaleX();
        final float endScale = willChange ? fitScale : 1.0f;

        // Each animation starts from the current values, so cancelling a running one and starting
        // another continues smoothly from wherever it stopped.
        if (rotationAnimator != null && rotationAnimator.isRunning()) {
            rotationAnimator.cancel();
        }

        rotationAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        rotationAnimator.setTarget(this);
        rotationAnimator.setDuration(200);
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float step = (float) animation.getAnimatedValue();

                setRotation(startRotation + (endRotation - startRotation) * step);

                float scale = startScale + (endScale - startScale) * step;

                setScaleX(scale);
                setScaleY(scale);

                setTranslationY(startY + (endY - startY) * step);
                setTranslationX(startX + (endX - startX) * step);
            }
        });
        rotationAnimator.start();
    }

    private boolean overlayShown = false;

    private void showOverlay() {
        overlayShown = true;
        overlayView.setVisibility(View.VISIBLE);

        AlphaAnimation animation = new AlphaAnimation(0, 1);

        animation.setDuration(400);
        overlayView.startAnimation(animation);
    }

    private void hideOverlay() {
        // The flag makes repeated hides harmless: the fade and the order restore run once per
        // show.
        if (!overlayShown) return;
        overlayShown = false;

        AlphaAnimation animation = new AlphaAnimation(1, 0);

        animation.setDuration(100);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is hidden and its order restored only after the 100 ms fade, so the
                // fade stays visible.
                overlayView.setVisibility(View.INVISIBLE);
                restoreOverlayOrder();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        overlayView.startAnimation(animation);
    }

    /**
     * Maps a sensor angle to 0 (330 to 30), 1 (61 to 120), 2 (151 to 210) or 3 (241 to 300).
     * Angles in the gaps, and the unknown-orientation value -1, return -1.
     */
    private int orientationToQuadrant(int orientation) {
        if ((orientation >= 0 && orientation <= 30)
                || (orientation >= 330)) {
            return 0;
        }

        if (orientation > 60 && orientation <= 120) {
            return 1;
        }

        if (orientation > 150 && orientation <= 210) {
            return 2;
        }

        if (orientation > 240 && orientation <= 300) {
            return 3;
        }

        return -1;
    }
}
