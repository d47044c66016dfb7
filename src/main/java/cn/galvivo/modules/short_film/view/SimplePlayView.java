/*
 * An inline video player around an IjkVideoView, with a cover image, a loading spinner, a
 * play/pause icon, a seek bar, a thin bottom progress bar, time labels and a full-screen button.
 * setVideoPath or setVideoUri shows the spinner and loads the source. onPrepared records the
 * duration and calls play(), which starts the video and a 100 ms timer. On the main thread, the
 * timer copies the position into the labels and bars and detects the end. The prepared and stopped
 * flags track the lifecycle: completion or error clears prepared, so the next play() reloads the
 * source instead of resuming. Each click schedules an auto-hide after 3 s, and a token makes sure
 * only the latest one acts.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.content.Intent;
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
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.views.ChrysanthemumLoadingView;
import cn.galvivo.ui.activity.LandscapeVideoPlayActivity;
import cn.galvivo.ui.view.IjkVideoView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.helper.ImageLoader;

import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class SimplePlayView extends LinearLayout
        implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnPreparedListener {
    public ImageView backButton;
    public boolean allowBack;
    public boolean allowMore;
    public IjkVideoView videoView;
    public ImageView coverImage;
    /**
     * True from onPrepared until completion or error. play() uses it to choose between starting
     * and reloading.
     */
    public boolean prepared;
    /**
     * Set when playback completes. The next load rebinds the video surface first.
     */
    public boolean stopped;
    public ImageView playPauseIcon;
    private ViewGroup controlBox;
    private ImageView moreButton;
    private ChrysanthemumLoadingView loadingView;
    private View bottomBar;
    private SeekBar seekBar;
    private ProgressBar bottomProgress;
    private TextView timeLeft;
    private TextView timeRight;
    private ImageView fullScreenButton;

    private String videoPath, videoUri;
    /**
     * Tells play() whether to reload videoPath or videoUri.
     */
    private boolean usingPath;

    /**
     * Playback position in ms. It is also the seek target after the seek bar is dragged.
     */
    private int currentPosition;
    private int duration;

    private Context context;
    private Timer timer;
    private int maxPosition;
    /**
     * Only the delayed hide whose token still matches this value may run. Replacing it cancels any
     * pending hide.
     */
    private String hideToken;

    public SimplePlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimplePlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_simple_play_colorv, this, true);

        controlBox = (ViewGroup) findViewById(R.id.video_box);
        controlBox.setOnClickListener(this);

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
        fullScreenButton.setVisibility(View.VISIBLE);

        bottomProgress = (ProgressBar) findViewById(R.id.bottom_progress_view);
    }

    /**
     * 设置预览图
     * @param path
     */
    public void setCoverPath(String path) {
        ImageLoader.loadLocalImage(coverImage, path, null);
    }

    /**
     * 传递视频地址
     * @param path
     */
    public void setVideoPath(String path) {
        // The source is remembered even when blank, so a later play() retries with the same value.
        // A blank path stops here without loading.
        usingPath = true;
        this.videoPath = path;
        if (EmptyCheckUtil.isBlankText(path)) {
            return;
        }

        if (stopped) {
            // After completion the view was stopped, so its surface is rebound before the new
            // source loads.
            videoView.rebindSurface();
        }

        playPauseIcon.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        videoView.setVideoPath(path);
    }
    /**
     * 传递视频地址
     * @param uri
     */
    public void setVideoUri(Uri uri) {
        usingPath = false;
        this.videoUri = uri != null ? uri.toString() : null;
        if (stopped) {
            videoView.rebindSurface();
        }

        playPauseIcon.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        videoView.setVideoUri(context, uri);
    }

    public int getCurrentTime() {
        if (videoView != null) {
            return videoView.getCurrentPosition();
        }
        return 0;
    }

    /**
     * 每隔一段时间更新当前控件的状态
     * 100ms 更新一次
     */
    public void startTimer() {
        // Any running timer is cancelled first, so only one timer updates the controls.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so all view work is posted to the main
                // handler.
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The end check uses the position from the previous tick, so completion is
                        // noticed one tick after the position reaches the duration.
                        if (currentPosition >= duration) {
                            onPlaybackComplete();
                        }
                        currentPosition = videoView.getCurrentPosition();
                        if (currentPosition > maxPosition) {
                            maxPosition = currentPosition;
                        }
                        updateTimeLabels();
                        // Percent of the duration: 45000 of 90000 ms gives 50. duration is
                        // positive here, because the timer only starts once prepared and
                        // onPrepared replaces a duration of zero or less. The int product
                        // overflows when positions pass about 21.4 million ms.
                        int pos = currentPosition * 100 / duration;
                        seekBar.setProgress(pos);
                        bottomProgress.setProgress(pos);
                    }
                });

            }
        }, 0, 100);
    }

    /**
     * 处理相应事件
     * @param view
     */
    @Override
    public void onClick(View view) {

        // Every click re-arms the 3 s auto-hide, which pushes back any earlier one.
        hideControlsDelayed(3000);
        
        switch (view.getId()) {
            // Back falls through, so it opens the full-screen player just as the full-screen
            // button does.
            case R.id.back:
            case R.id.video_play_full_screen:
                openFullScreen();
                break;
            case R.id.play_pause_icon:
                if (videoView.isPlaying()) {
                    pause();
                } else {
                    play();
                }
                StatUtils.recordEvent(20231);
                break;
            case R.id.video_box:
                // Taps on the video area are ignored until the source is prepared.
                if (!prepared) {
                    return;
                }
                // Hiding swaps the controls for the thin progress bar, and showing swaps them
                // back. Back appears with either allowMore or allowBack, while more appears only
                // with allowMore.
                if (bottomBar.getVisibility() == VISIBLE) {
                    bottomBar.setVisibility(GONE);
                    playPauseIcon.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    moreButton.setVisibility(View.GONE);
                    bottomProgress.setVisibility(View.VISIBLE);
                } else {
                    bottomBar.setVisibility(VISIBLE);
                    bottomProgress.setVisibility(View.GONE);
                    playPauseIcon.setVisibility(View.VISIBLE);
                    if (allowMore) {
                        backButton.setVisibility(View.VISIBLE);
                        moreButton.setVisibility(View.VISIBLE);
                    }
                    if (allowBack) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    private void openFullScreen() {
        // Only a path source can go full screen, so after setVideoUri, which leaves videoPath as
        // it was, this depends on any earlier path.
        if (videoPath == null){
            return;
        }
        Intent intent = new Intent(context, LandscapeVideoPlayActivity.class);
        intent.putExtra("position", 0);
        // Every occurrence of the root directory text is removed, so the activity receives the
        // path relative to that root.
        intent.putExtra("videoPath", videoPath.replace(AppConfig.rootDir, ""));

        intent.putExtra("iscould", false);
        intent.putExtra("place", "preview");
        intent.putExtra("show_btn_un_full_screen", false);
        context.startActivity(intent);
    }

    public void play() {
        // When prepared it starts at once. Otherwise it reloads the remembered source, and the
        // resulting onPrepared calls play() again to start.
        if (prepared) {
            videoView.start();
            coverImage.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            playPauseIcon.setVisibility(View.GONE);
            playPauseIcon.setImageResource(R.drawable.v4_stop);
            startTimer();
        } else {
            if (usingPath) {
                setVideoPath(videoPath);
            } else {
                setVideoUri(Uri.parse(videoUri));
            }
        }
    }

    private void hideControlsDelayed(int delay) {
        // A fresh token marks this request as the newest. Any earlier pending hide sees a mismatch
        // and does nothing.
        hideToken = AppUtil.getUUID();
        final String token = hideToken;
        MyApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token.equals(hideToken)) {
                    bottomBar.setVisibility(GONE);
                    // After completion the play icon stays visible, so the user can restart.
                    if (!stopped) {
                        playPauseIcon.setVisibility(View.GONE);
                    }
                    backButton.setVisibility(View.GONE);
                    moreButton.setVisibility(View.GONE);
                    // The thin progress bar replaces the controls only in modes that show back or
                    // more buttons.
                    if (allowMore || allowBack) {
                        bottomProgress.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, delay);
    }

    private void updateTimeLabels() {
        timeLeft.setText(formatTime(currentPosition));
        timeRight.setText(formatTime(duration));
    }

    private String formatTime(int milliseconds) {
        // Example: 125000 ms is 125 s, which gives "02:05". Minutes are not folded into hours, so
        // 3700 s shows as "61:40".
        int ctSeconds = milliseconds / 1000;
        String currentMinute = "" + ctSeconds / 60;
        if (currentMinute.length() == 1) {
            currentMinute = "0" + currentMinute;
        }
        String currentSecond = "" + ctSeconds % 60;
        if (currentSecond.length() == 1) {
            currentSecond = "0" + currentSecond;
        }

        return currentMinute + ":" + currentSecond;
    }

    private void onPlaybackComplete() {
        // A looping player never finishes, so neither the timer nor the completion callback stops
        // it.
        if(videoView.mediaPlayer.isLooping()){
            return;
        }
        // The guard lets both the timer and onCompletion call this while the stop takes effect
        // only once.
        if (!stopped) {
            videoView.stop();
            prepared = false;
            stopped = true;
            stopTimer();
            playPauseIcon.setImageResource(R.drawable.v4_play);
            playPauseIcon.setVisibility(VISIBLE);
            loadingView.setVisibility(GONE);
            bottomBar.setVisibility(GONE);
        }
    }

    /**
     * Seeks to the position chosen on the seek bar. After completion prepared is false, so this
     * does nothing.
     */
    public void resumeAtPosition() {
        if (prepared) {
            videoView.seekTo(currentPosition);
            play();
        }
    }

    public void pause() {
        stopTimer();
        if (videoView.isPlaying()) {
            videoView.pause();
            playPauseIcon.setImageResource(R.drawable.v4_play);
            playPauseIcon.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Maps the percentage back to ms, so 50 of 90000 gives 45000. The timer's own
            // setProgress calls are not from the user, so they do not feed back here.
            currentPosition = duration * progress / 100;
            updateTimeLabels();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Replacing the token cancels any pending auto-hide, so the controls stay visible while
        // dragging.
        hideToken = AppUtil.getUUID();
        pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        hideControlsDelayed(3000);
        resumeAtPosition();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The timer is stopped on detach, so it restarts on reattach only if the video is still
        // playing.
        if (prepared && videoView.isPlaying()) {
            startTimer();
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTimer();
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        onPlaybackComplete();
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        // Returning true marks the error as handled; playback is paused and the play icon offers a
        // reload.
        pause();
        // Clearing prepared makes the next play() reload the source.
        prepared = false;
        loadingView.setVisibility(GONE);
        playPauseIcon.setImageResource(R.drawable.v4_play);
        playPauseIcon.setVisibility(VISIBLE);
        return true;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        prepared = true;
        stopped = false;

        duration = videoView.getDuration();

        //duration 无效时使用默认值，并隐藏进度条和时间
        if (duration <= 0) {
            // The placeholder duration keeps the timer's percent division valid. The controls that
            // would show a meaningless time are hidden.
            duration = 1000000;
            seekBar.setVisibility(GONE);
            timeLeft.setVisibility(GONE);
            timeRight.setVisibility(GONE);
        }

        // Playback starts automatically once the source is ready.
        play();
    }
}
