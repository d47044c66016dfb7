/*
 * A video player view that inflates one of two layouts, wires up its controls and hands source
 * selection and sizing to a SlidePlayer, which calls back into it through overrides such as
 * onSourceReady, onLocalFile and onProgressTick. The IjkVideoView reports prepared, error and
 * completion here. onPrepared records the duration and starts playback, and each progress tick
 * refreshes the seek bar and time labels and checks for the end. The flags isPrepared,
 * isCompleted, pausedByLifecycle and resumeWhenVisible are shared by the play, pause, resume and
 * completion paths. Overlay controls are shown by taps and hidden by a delayed task, and only the
 * most recent of those tasks acts. The host hears about events through PlayCallback and
 * PlayStateListener.
 */
package cn.galvivo.modules.main.ui.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ui.presenter.SlidePlayer;
import cn.galvivo.ui.view.IjkVideoView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.ToastUtil;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class ColorvPlayView extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, SlidePlayer.PlayerCallback, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener {

    public IjkVideoView videoView;
    public ImageView coverImage;
    public ImageView backButton;
    public ImageView playPauseIcon;
    public SlidePlayer playerController;
    /**
     * Set in onPrepared and cleared at completion; start, seek and overlay toggling do nothing
     * while it is false.
     */
    public boolean isPrepared;
    /**
     * Set at completion and cleared in onPrepared. While it is true, a new source rebinds the
     * surface first, and the delayed hide leaves the play icon showing.
     */
    public boolean isCompleted;
    public boolean isFullScreen;
    /**
     * isFullScreen and isCompact are flipped by toggleFullScreen and toggleCompact and decide
     * which overlay buttons reappear.
     */
    public boolean isCompact;
    private Context context;
    private ViewGroup videoBox;
    private ImageView moreButton;
    private ChrysanthemumLoadingView loadingView;
    private View bottomBar;
    private SeekBar seekBar;
    private ProgressBar bottomProgress;
    private TextView timeLeft;
    private TextView timeRight;
    private ImageView fullScreenButton;
    /**
     * Token of the most recent delayed hide; replacing it makes older pending hides do nothing.
     */
    private String hideTaskId;
    /**
     * Playback position in ms, taken from the player on each tick or from a seek-bar drag, and
     * used as the target of seekAndPlay.
     */
    private int currentPosition;
    /**
     * Length in ms, set in onPrepared; it is 0 until then.
     */
    private int duration;
    /**
     * Furthest position reached, reported to the controller on release.
     */
    private int maxPosition;
    /**
     * Passed to the controller's layout step, so setWidth must be called before bindSlide or
     * setMaterial.
     */
    private int width;
    private PlayCallback callback;
    private Slide slide;
    /**
     * Set through setFullscreen; decides whether the back and full-screen buttons toggle
     * full-screen or compact mode.
     */
    private boolean isLandscape;
    private PlayStateListener playStateListener;
    private boolean isFillMode = false;
    /**
     * Set only when a lifecycle pause interrupted actual playback, so a resume restarts only what
     * was playing.
     */
    private boolean resumeWhenVisible;
    /**
     * Set by pauseForHost and pauseOnHidden; the next resume rebinds the surface and shows the
     * cover.
     */
    private boolean pausedByLifecycle;
    /**
     * Read in bindSlide, so setAutoPlay affects only later binds.
     */
    private boolean autoPlay = true;

    public ColorvPlayView(Context context) {
        this(context, null);
    }

    public ColorvPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorvPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, false);
    }

    /**
     * The only constructor that can select fill mode; the others pass false. The flag is set
     * before initView because it picks the layout.
     */
    public ColorvPlayView(Context context, AttributeSet attrs, int defStyleAttr, boolean isFillMode) {
        super(context, attrs, defStyleAttr);
        this.isFillMode = isFillMode;
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        if (isFillMode) {
            LayoutInflater.from(context).inflate(R.layout.view_play_colorv_fill, this, true);
        } else {
            LayoutInflater.from(context).inflate(R.layout.view_play_colorv, this, true);
        }
        videoBox = (ViewGroup) findViewById(R.id.video_box);
        videoBox.setOnClickListener(this);
        videoView = (IjkVideoView) findViewById(R.id.video_play_video_view);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        coverImage = (ImageView) findViewById(R.id.video_play_image);
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        moreButton = (ImageView) findViewById(R.id.land_more);
        moreButton.setOnClickListener(this);
        loadingView = (ChrysanthemumLoadingView) findViewById(R.id.video_play_progress);
        playPauseIcon = (ImageView) findViewById(R.id.play_pause_icon);
        playPauseIcon.setOnClickListener(this);
        bottomBar = findViewById(R.id.video_play_bottom_bar);
        seekBar = (SeekBar) findViewById(R.id.video_play_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        timeLeft = (TextView) findViewById(R.id.video_play_time_left);
        timeRight = (TextView) findViewById(R.id.video_play_time_right);
        fullScreenButton = (ImageView) findViewById(R.id.video_play_full_screen);
        fullScreenButton.setOnClickListener(this);

        playerController = new SlidePlayer(this.context, this);
        bottomProgress = (ProgressBar) findViewById(R.id.bottom_progress_view);
    }

    public void setColorvPlayViewStateListener(PlayStateListener listener) {
        this.playStateListener = listener;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * In fill mode the controller's size adjustment is skipped, so the layout keeps its own size.
     */
    public void bindSlide(Slide slide, PlayCallback callback) {
        this.slide = slide;
        this.callback = callback;
        ImageLoader.loadImageDirect(context, slide.getLogoUrl(), 0, coverImage);
        playerController.setSlide(slide);
        if (!isFillMode) {
            playerController.adjustLayout(width, videoBox, videoView);
        }
        playerController.autoPlay(autoPlay);
    }

    public void showCover(String url) {
        coverImage.setVisibility(View.VISIBLE);
        ImageLoader.loadImageDirect(context, url, 0, coverImage);
        playPauseIcon.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Same as showCover, except that the spinner is shown instead of hidden.
     */
    public void setLoading(String url) {
        coverImage.setVisibility(View.VISIBLE);
        ImageLoader.loadImageDirect(context, url, 0, coverImage);
        playPauseIcon.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void setCallBack(PlayCallback callBack) {
        this.callback = callBack;
    }

    /**
     * Hands the URL to the controller and also loads it at once through onSourceReady, so the
     * spinner shows until onPrepared starts playback.
     */
    public void playWithCover(String url, String mp4) {
        ImageLoader.loadImage(context, url, R.drawable.placeholder_160_90, coverImage);
        playerController.setUrl(mp4);
        onSourceReady(Uri.parse(mp4));
    }

    /**
     * Prepares a material without playing it: the cover is shown, the full-screen button is
     * hidden, and onPlayStop leaves the play icon for the user to tap.
     */
    public void setMaterial(Material material) {
        ImageLoader.loadImageDirect(context, material.logo_url, 0, coverImage);
        playerController.setMaterial(material);
        playerController.adjustLayout(width, videoBox, videoView);
        setShowLandIcon(false);
        onPlayStop();
    }

    /**
     * Leaves loading and the autoplay choice to the controller.
     */
    public void bindMaterial(Material material, boolean autoPlay) {
        playerController.setMaterial(material);
        playerController.playMaterial(autoPlay);
    }

    public Slide getSlide() {
        return slide;
    }

    public int getCurrentTime() {
        if (videoView != null) {
            return videoView.getCurrentPosition();
        }
        return 0;
    }

    public void setShowLandIcon(boolean isShow) {
        fullScreenButton.setVisibility(isShow ? VISIBLE : GONE);
    }

    @Override
    public void onPlayStop() {
        loadingView.setVisibility(View.GONE);
        playPauseIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLocalFile(String path) {
        // After a completion the surface is rebound before the new path loads. The spinner then
        // stays until onPrepared calls startPlayer, and the callback hears of the start before the
        // video is ready.
        if (isCompleted) {
            videoView.rebindSurface();
        }
        playPauseIcon.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(path);
        if (callback != null) {
            callback.onVideoStart();
        }
    }

    @Override
    public void onSourceReady(Uri path) {
        // Same sequence as onLocalFile, but for a URI source.
        if (isCompleted) {
            videoView.rebindSurface();
        }
        playPauseIcon.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        videoView.setVideoUri(context, path);
        if (callback != null) {
            callback.onVideoStart();
        }
    }

    @Override
    public void onProgressTick() {
        // The end check uses the position from the previous tick, before it is refreshed, so the
        // end is detected one tick after the player reaches it; the updates below still run
        // afterwards.
        if (currentPosition >= duration) {
            onPlaybackComplete();
        }
        currentPosition = videoView.getCurrentPosition();
        if (currentPosition > maxPosition) {
            maxPosition = currentPosition;
        }
        updateTimeLabels();
        // Integer percentage: 30000 of 60000 ms gives 50. onPrepared replaces a non-positive
        // duration with 1000000, so the divisor is nonzero after preparation.
        int progress = currentPosition * 100 / duration;
        seekBar.setProgress(progress);
        bottomProgress.setProgress(progress);
    }

    public int getMaxTime() {
        return maxPosition;
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        // Only records landscape state and shows or hides the full-screen button; layout changes
        // happen in toggleFullScreen.
        isLandscape = fullscreen;
        fullScreenButton.setVisibility(isLandscape ? VISIBLE : GONE);

    }

    @Override
    public void onClick(View v) {
        // Every click, whatever its target, restarts the three-second timer that hides the overlay
        // controls.
        scheduleHideControls(3000);
        switch (v.getId()) {
            case R.id.back:
            case R.id.video_play_full_screen:
                // In landscape the back and full-screen buttons toggle full-screen mode; otherwise
                // they toggle compact mode.
                if (isLandscape) {
                    toggleFullScreen();
                } else {
                    toggleCompact();
                }
                break;
            case R.id.land_more:
                if (callback != null) {
                    callback.onMoreClick();
                }
                break;
            case R.id.play_pause_icon:
                if (videoView.isPlaying()) {
                    pausePlayer();
                } else {
                    startPlayback();
                }
                break;
            case R.id.video_box:
                // Tapping the video toggles the overlay only after preparation. The full bar and
                // the play icon swap with the thin bottom progress line, and back or more come
                // back only in compact or full-screen mode.
                if (isPrepared) {
                    if (bottomBar.getVisibility() == View.VISIBLE) {
                        bottomBar.setVisibility(View.GONE);
                        playPauseIcon.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                        moreButton.setVisibility(View.GONE);
                        bottomProgress.setVisibility(View.VISIBLE);
                    } else {
                        bottomBar.setVisibility(View.VISIBLE);
                        bottomProgress.setVisibility(View.GONE);
                        playPauseIcon.setVisibility(View.VISIBLE);
                        if (isCompact) {
                            backButton.setVisibility(View.VISIBLE);
                            moreButton.setVisibility(View.VISIBLE);
                        }
                        if (isFullScreen) {
                            backButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public void resumePlayback() {
        // Undoes pauseForHost or pauseOnHidden. After a lifecycle pause the surface is rebound and
        // the cover shown, and playback restarts only if it was running when paused; startPlayer
        // then hides the cover.
        if (pausedByLifecycle) {
            videoView.rebindSurface();
            pausedByLifecycle = false;
            coverImage.setVisibility(VISIBLE);
        }
        if (resumeWhenVisible) {
            resumeWhenVisible = false;
            startPlayer();
        }
    }

    public void resumeOrPlay() {
        // Like resumePlayback, but when nothing was interrupted it calls startPlayback, which may
        // load the source from scratch.
        if (pausedByLifecycle) {
            videoView.rebindSurface();
            pausedByLifecycle = false;
            coverImage.setVisibility(VISIBLE);
        }
        if (resumeWhenVisible) {
            resumeWhenVisible = false;
            startPlayer();
        } else {
            startPlayback();
        }
    }

    public void pauseForHost() {
        // Marks a lifecycle pause. resumeWhenVisible is set only if playback was running, so a
        // video the user had paused stays paused after the resume.
        pausedByLifecycle = true;
        if (videoView.isPlaying()) {
            pausePlayer();
            resumeWhenVisible = true;
            playPauseIcon.setImageResource(R.drawable.v4_play);
        }
    }

    /**
     * Unlike pauseForHost, a player that is not playing is stopped.
     */
    public void pauseOnHidden() {
        pausedByLifecycle = true;
        if (videoView.isPlaying()) {
            pausePlayer();
            resumeWhenVisible = true;
            playPauseIcon.setImageResource(R.drawable.v4_play);
        } else {
            videoView.stop();
        }
    }

    public void releasePlayer() {
        if (videoView != null) {
            videoView.stop();
            videoView.release();
        }
        // Stats are reported from the duration and the furthest position reached, before the
        // controller is released.
        playerController.reportStat(duration, maxPosition);
        playerController.release();
    }

    public void onNetworkChanged(String networkType) {
        // resume from the last position once a network is available again
        if (!networkType.equals("none") && currentPosition > 0 && isPrepared && !isCompleted) {
            seekAndPlay();
        }
    }

    public void startPlayback() {
        // Shows a toast and does nothing when there is no network. A prepared player resumes where
        // it is; otherwise the position is reset to 0 and the controller is asked to play, and
        // playback then starts from onPrepared.
        if (NetworkUtils.isNoNetwork()) {
            ToastUtil.showToast(context, MyApplication.getAppString(R.string.no_net));
            return;
        }
        if (isPrepared) {
            startPlayer();
        } else {
            currentPosition = 0;
            playerController.play();
        }
    }

    private void onPlaybackComplete() {
        // A looping player returns here with no teardown and no listener call.
        if (videoView.mediaPlayer.isLooping()) {
            return;
        }
        // Teardown runs once per completion, but listeners still get onPlayPause on every call.
        if (!isCompleted) {
            videoView.stop();
            // Clearing isPrepared sends the next startPlayback through the controller again
            // instead of resuming.
            isPrepared = false;
            isCompleted = true;
            playerController.stopProgressTimer();
            playPauseIcon.setImageResource(R.drawable.v4_play);
            playPauseIcon.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            if (callback != null) {
                callback.onVideoEnd();
            }
        }
        if (playStateListener != null) {
            playStateListener.onPlayPause();
        }
    }

    public void seekAndPlay() {
        // Seeks to currentPosition, which a seek-bar drag may have set, then starts; does nothing
        // before preparation.
        if (isPrepared) {
            videoView.seekTo(currentPosition);
            startPlayer();
        }
    }

    public void startPlayer() {
        if (isPrepared) {
            // Hides the cover, spinner and play icon and switches the icon image to stop, so it
            // shows stop when the overlay reappears; the progress timer restarts.
            videoView.start();
            coverImage.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            playPauseIcon.setVisibility(View.GONE);
            playPauseIcon.setImageResource(R.drawable.v4_stop);
            playerController.startProgressTimer();
            if (playStateListener != null) {
                playStateListener.onPlay();
            }
        }
    }

    public void restartPlayer() {
        // Same as startPlayer, but rebinds the surface first.
        if (isPrepared) {
            videoView.rebindSurface();
            videoView.start();
            coverImage.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            playPauseIcon.setVisibility(View.GONE);
            playPauseIcon.setImageResource(R.drawable.v4_stop);
            playerController.startProgressTimer();
            if (playStateListener != null) {
                playStateListener.onPlay();
            }
        }
    }

    public void pausePlayer() {
        // Does nothing unless the player is playing, so calls from onError or a drag start while
        // paused change nothing.
        if (videoView.isPlaying()) {
            videoView.pause();
            playPauseIcon.setImageResource(R.drawable.v4_play);
            playerController.stopProgressTimer();
            playPauseIcon.setVisibility(View.VISIBLE);
            if (playStateListener != null) {
                playStateListener.onPlayPause();
            }
        }
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    private void scheduleHideControls(final int delayMs) {
        // Each call issues a fresh UUID token and posts a delayed task on the main handler; the
        // task compares tokens when it runs.
        hideTaskId = AppUtil.getUUID();
        final String taskId = hideTaskId;
        MyApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // only the most recently scheduled hide takes effect
                if (taskId.equals(hideTaskId)) {
                    bottomBar.setVisibility(View.GONE);
                    // After completion the play icon stays so the video can be replayed, and the
                    // thin progress line appears only in compact or full-screen mode.
                    if (!isCompleted) {
                        playPauseIcon.setVisibility(View.GONE);
                    }
                    backButton.setVisibility(View.GONE);
                    moreButton.setVisibility(View.GONE);
                    if (isCompact || isFullScreen) {
                        bottomProgress.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, delayMs);
    }

    private void updateTimeLabels() {
        timeLeft.setText(formatTime(currentPosition));
        timeRight.setText(formatTime(duration));
    }

    private String formatTime(int rawTime) {
        // Milliseconds to mm:ss, truncating; 125000 gives 02:05. Minutes are not wrapped into
        // hours, so 3725000 gives 62:05.
        int seconds = rawTime / 1000;
        String m = "" + seconds / 60;
        if (m.length() == 1) m = "0" + m;
        String s = "" + (seconds % 60);
        if (s.length() == 1) s = "0" + s;
        return m + ":" + s;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags change the position; progress set by onProgressTick is ignored here. The
        // percentage maps to ms, so 25 on a 60000 ms video gives 15000.
        if (fromUser) {
            currentPosition = duration * progress / 100;
            updateTimeLabels();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // A new token cancels any pending hide while the finger is down, and playback pauses
        // during the drag.
        hideTaskId = AppUtil.getUUID();
        pausePlayer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // On release the hide timer restarts and playback resumes from the dragged position.
        scheduleHideControls(3000);
        seekAndPlay();
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        isPrepared = true;
        // isCompleted is cleared here so that a later completion runs its teardown again.
        isCompleted = false;
        duration = videoView.getDuration();
        // A non-positive duration is replaced with 1000000 ms so the progress percentage has a
        // nonzero divisor, and the seek bar and time labels are hidden.
        if (duration <= 0) {
            duration = 1000000;
            seekBar.setVisibility(View.GONE);
            timeLeft.setVisibility(View.GONE);
            timeRight.setVisibility(View.GONE);
        }
        startPlayer();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // fall back to the mp4 source when the m3u8 stream fails
        if (!videoView.isPlaying() && slide != null && EmptyCheckUtil.hasText(slide.getM3u8Url())) {
            onSourceReady(Uri.parse(slide.getMp4Url()));
            // The server removal call runs on a new thread, off the main thread.
            new Thread() {
                @Override
                public void run() {
                    ServerApi.removeVideo(slide.getIdInServer());
                }
            }.start();
        }
        // Reached for every error, fallback or not; pausePlayer does nothing unless the player is
        // playing, and the error is then reported as handled.
        pausePlayer();
        return true;
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        onPlaybackComplete();
    }


    public void toggleCompact() {
        // Compact mode uses the controller's full-screen layout and shows back and more. The host
        // is told before the layout changes, and orientation is always applied with false here.
        isCompact = !isCompact;
        if (callback != null) {
            callback.onCompactChanged(isCompact);
        }

        if (isCompact) {
            playerController.layoutFullScreen(videoBox, videoView);
            backButton.setVisibility(VISIBLE);
            moreButton.setVisibility(VISIBLE);
            fullScreenButton.setSelected(true);
        } else {
            playerController.layoutForVideo(videoBox, videoView);
            backButton.setVisibility(GONE);
            moreButton.setVisibility(GONE);
            fullScreenButton.setSelected(false);
        }

        playerController.applyOrientation(coverImage, false);
    }

    public void toggleFullScreen() {
        isFullScreen = !isFullScreen;
        if (callback != null) {
            callback.onFullScreenChanged(isFullScreen);
        }
        if (isFullScreen) {
            // The box takes the screen height as its width and the screen width as its height, so
            // it is sized for landscape against the screen rect.
            ViewGroup.LayoutParams params = videoBox.getLayoutParams();
            params.width = MyApplication.getScreenRect().height();
            params.height = MyApplication.getScreenRect().width();
            videoBox.setLayoutParams(params);

            backButton.setVisibility(VISIBLE);

            fullScreenButton.setSelected(true);
        } else {
            playerController.layoutForVideo(videoBox, videoView);
            backButton.setVisibility(GONE);
            fullScreenButton.setSelected(false);
        }

        // The new full-screen state is passed to the controller, which applies it to the cover.
        playerController.applyOrientation(coverImage, isFullScreen);
    }

    /**
     * onPlayPause fires on both a user pause and on completion.
     */
    public interface PlayStateListener {

        void onPlay();

        void onPlayPause();

    }

    /**
     * Host notifications: onVideoStart fires when a source is handed to the video view, before it
     * is prepared, and onVideoEnd fires once per completion.
     */
    public interface PlayCallback {

        void onFullScreenChanged(boolean fullscreen);

        void onCompactChanged(boolean compact);

        void onVideoStart();

        void onVideoEnd();

        void onMoreClick();

    }
}
