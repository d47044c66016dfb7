/*
 * Video panel for a DisplayActivity: it plays one video inside a VideoView, with a loading
 * indicator, a cover image and an auto-hiding controller (play/pause, seek bar, time,
 * full-screen). startPlayback picks the source: it streams directly, plays a local file whose MD5
 * matches, or downloads the file first. In that case a background thread polls the DownloadTask
 * and posts its states to PlayerHandler, which calls setVideoSource once the download completes.
 * When the VideoView is first prepared, PlayerListener starts playback and a progress thread that
 * posts updateProgress to the UI every 200 ms. Controller hiding is keyed on hideToken, so only
 * the newest delayed hide takes effect.
 */
package cn.galvivo.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cn.galvivo.R;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.download.DownloadManager2;
import cn.galvivo.net.download.DownloadTask;
import cn.galvivo.ui.activity.DisplayActivity;
import cn.galvivo.ui.activity.LandscapeVideoPlayActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Md5Util;

import java.io.File;
import java.lang.ref.WeakReference;

public class VideoBoxView extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private ImageView logoView;
    private TextView nickNameView;
    private ProgressView loadingView;
    private ImageView hdView;
    private PlayerHandler playerHandler;
    /**
     * Bound to the thread that constructs the view; background threads post their UI work through
     * it.
     */
    private Handler uiHandler = new Handler();
    /**
     * Keeps the download poll loop running; cleared by cancelDownload or when a finished or failed
     * state is seen.
     */
    private boolean downloading = false;
    private DownloadTask downloadTask;
    /**
     * Checked when a download finishes and when returning from full screen; false after
     * suspendPlayback stops playback from starting again.
     */
    private boolean resumeEnabled = true;
    private VideoView videoView;
    private View userInfoView;
    private ImageView firstPageView;

    /**
     * Video length in ms from MediaPlayer; the progress loop replaces values of zero or less with
     * 1000000.
     */
    private int duration;
    /**
     * Last playback position in ms; also passed to and received back from the full-screen
     * activity.
     */
    private int position;

    private TextView timeView;
    /**
     * Furthest position reached so far, updated only upward in updateProgress.
     */
    private int maxTime;
    /**
     * False until the first onPrepared, which starts playback; later prepares only seek to
     * position.
     */
    private boolean prepared = false;

    private DisplayActivity activity;
    private View controllerView;
    private ImageView playPauseView;
    private SeekBar seekBar;
    private RelativeLayout playBox;
    private TextView playTimeView;
    private View fullScreenView;
    /**
     * Loop condition of the progress thread; false makes it exit after its current 200 ms cycle.
     */
    private boolean progressEnabled = true;
    /**
     * True while the user drags the seek bar, so updateProgress does not overwrite the thumb.
     */
    private boolean userSeeking = false;
    /**
     * Identifies the newest hide request; replacing it cancels any pending hide posted with an
     * older token.
     */
    private String hideToken;
    /**
     * Prevents startProgressLoop from starting a second loop while one is active.
     */
    private boolean progressThreadRunning = false;

    public VideoBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public VideoBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public int getDuration() {
        return duration;
    }

    public int getMaxTime() {
        return maxTime;
    }

    private void initViews(Context context) {
        // The view must be inflated with a DisplayActivity context, otherwise this cast throws
        // ClassCastException.
        activity = (DisplayActivity) context;
        initPlayerHandler();

        LayoutInflater.from(context).inflate(R.layout.view_video_box, this, true);
        userInfoView = findViewById(R.id.user_info);
        logoView = (ImageView) findViewById(R.id.logo);
        logoView.setOnClickListener(this);
        nickNameView = (TextView) findViewById(R.id.nick_name);
        firstPageView = (ImageView) findViewById(R.id.first_page);

        loadingView = (ProgressView) findViewById(R.id.squre_loading);
        loadingView.setProgressStyle(3);
        hdView = (ImageView) findViewById(R.id.hd);
        timeView = (TextView) findViewById(R.id.time);

        videoView = (VideoView) findViewById(R.id.video_view);
        PlayerListener listener = new PlayerListener();
        videoView.setOnPreparedListener(listener);
        videoView.setOnCompletionListener(listener);

        playBox = (RelativeLayout) findViewById(R.id.play_box);
        playBox.setOnClickListener(this);
        controllerView = findViewById(R.id.controller);
        playPauseView = (ImageView) findViewById(R.id.play_pause);
        playPauseView.setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        fullScreenView = findViewById(R.id.full_screen);
        fullScreenView.setOnClickListener(this);
        playTimeView = (TextView) findViewById(R.id.play_time);
        // Controls stay disabled until the progress loop enables them after playback starts.
        seekBar.setEnabled(false);
        playPauseView.setEnabled(false);
        fullScreenView.setEnabled(false);
    }

    public void setShowHd(boolean show){
        if(show){
            hdView.setVisibility(VISIBLE);
        }else {
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            hdView.setVisibility(INVISIBLE);
        }
    }

    private void initPlayerHandler() {
        playerHandler = new PlayerHandler(this);
    }

    public void setUserInfoHeight(int height) {
        ViewGroup.LayoutParams params = userInfoView.getLayoutParams();
        params.height = height;
        userInfoView.setLayoutParams(params);
    }

    /**
     * Makes the loading view visible and clamps negative values to 0, e.g. -5 shows as 0.
     */
    public void setProgress(int progress) {
        loadingView.setVisibility(VISIBLE);
        if (progress < 0) {
            progress = 0;
        }

        loadingView.setProgress(progress);
    }

    public void hideLoading() {
        loadingView.setVisibility(INVISIBLE);
    }

    /**
     * Calls activity.loadData() first. A local file at rootDir plus getSubtitleText() whose MD5
     * equals getFooterText() is played from disk. Otherwise hasToolbar() decides: true streams
     * getUserRootDir() plus the path with ".mp4" replaced by ".m3u8" (e.g. "v/a.mp4" becomes
     * "v/a.m3u8"); false plays the local path.
     */
    public void setVideoSource() {
        activity.loadData();
        if (new File(AppConfig.rootDir + activity.getSubtitleText()).exists()) {
            if (Md5Util.fileMd5(AppConfig.rootDir + activity.getSubtitleText()).equals(activity.getFooterText())) {
                videoView.setVideoPath(AppConfig.rootDir + activity.getSubtitleText());
            } else {
                if(activity.hasToolbar()){
                    videoView.setVideoURI(Uri.parse(AppConfig.getUserRootDir() + activity.getSubtitleText().replace(".mp4", ".m3u8")));
                }else {
                    videoView.setVideoPath(AppConfig.rootDir + activity.getSubtitleText());
                }
            }
        } else {
            if(activity.hasToolbar()){
                videoView.setVideoURI(Uri.parse(AppConfig.getUserRootDir() + activity.getSubtitleText().replace(".mp4", ".m3u8")));
            }else {
                videoView.setVideoPath(AppConfig.rootDir + activity.getSubtitleText());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each click, including one that shows the controller, restarts the 3 s hide timer.
        hideControllerDelayed(3000);
        if (v == logoView) {
            activity.onReset();
        } else if (v == playBox) {
            toggleController();
        } else if (v == fullScreenView) {
            // Pauses and shows the cover, then hands the current position and source details to
            // the landscape player. Its result comes back through onActivityResult, which the host
            // must forward.
            pauseVideo(true);
            Intent intent = new Intent(activity, LandscapeVideoPlayActivity.class);
            intent.putExtra("hls", activity.hasToolbar());
            intent.putExtra("slideId", activity.getRequestId());
            intent.putExtra("place", activity.getTitleText());
            intent.putExtra("position", position);
            intent.putExtra("videoPath", activity.getSubtitleText());
            intent.putExtra("videoEtag", activity.getFooterText());
            activity.startActivityForResult(intent, 1006);
        } else if (v == playPauseView) {
            if (videoView.isPlaying()) {
                pauseVideo(false);
            } else {
                playVideo();
            }
        }
    }

    private void toggleController() {
        if (prepared) {
            controllerView.setVisibility(controllerView.getVisibility() == VISIBLE ? GONE : VISIBLE);
        }
    }

    /**
     * For non-HLS sources the file is played when it exists and either getFooterText() is empty or
     * its MD5 matches. A missing file or an MD5 mismatch triggers a download to the same local
     * path.
     */
    public void startPlayback() {
        loadingView.setVisibility(VISIBLE);
        videoView.setVisibility(VISIBLE);

        if (activity.hasToolbar()) { //HLS 流,直接播放
            setVideoSource();
        } else {
            final String path = AppConfig.rootDir + activity.getSubtitleText();
            if (new File(path).exists()) {
                if (EmptyCheckUtil.hasText(activity.getFooterText())) {
                    if (Md5Util.fileMd5(path).equals(activity.getFooterText())) {
                        setVideoSource();
                    } else {
                        startDownload(path);
                    }
                } else {
                    setVideoSource();
                }
            } else {
                startDownload(path);
            }
        }
    }

    /**
     * Shows 0% and starts a poll thread. Every 200 ms it reads the task state and sends it to
     * PlayerHandler. While the state is 2 it adds a percentage, e.g. 3000000 of 12000000 bytes
     * gives 25. The flag is cleared before the message is sent, so the final state 3 or -1 still
     * reaches the handler.
     */
    private void startDownload(final String path) {
        setProgress(0);
        downloading = true;
        new Thread() {
            @Override
            public void run() {
                String videoUrl = AppConfig.getUserRootDir() + activity.getSubtitleText();
                downloadTask = new DownloadTask(videoUrl, path);
                // The task returned by DownloadManager2 replaces the one created here, and that
                // returned instance is the one polled.
                downloadTask = DownloadManager2.getInstance().startTask(downloadTask);
                while (downloading) {
                    DebugLog.print("check progress");
                    int state = downloadTask.getState();
                    if (state == 3 || state == -1) {
                        downloading = false;
                    }
                    Message msg = new Message();
                    msg.what = state;
                    if (state == 2) {
                        // The downloaded size is multiplied by 100 before dividing, so integer
                        // division still yields a whole percent.
                        int progress = Long.valueOf(downloadTask.getDownloadedSize() * 100 / downloadTask.getTotalSize()).intValue();
                        msg.obj = progress;
                    }
                    playerHandler.sendMessage(msg);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * True only while the task reports state 2; it is false before the poll thread assigns a task,
     * and after the task finishes or fails.
     */
    public boolean isDownloading() {
        return downloadTask != null && downloadTask.getState() == 2;
    }

    /**
     * Requires downloadTask to have been assigned by the download thread; it marks the task
     * cancelled and ends the poll loop.
     */
    public void cancelDownload() {
        downloadTask.setCancelled(true);
        downloading = false;
    }

    public void startPlaybackDelayed() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startPlayback();
            }
        }, 1000);
    }

    /**
     * Pauses with the cover shown, blocks automatic resume and lets the progress thread exit.
     * enableResume restores both flags, but the loop only restarts on the next playVideo or first
     * prepare.
     */
    public void suspendPlayback() {
        pauseVideo(true);
        resumeEnabled = false;
        progressEnabled = false;
    }

    public void enableResume() {
        resumeEnabled = true;
        progressEnabled = true;
    }

    public boolean isResumeEnabled() {
        return resumeEnabled;
    }

    /**
     * With firstPage set, the cover appears after 400 ms and the controller is shown. When a video
     * is playing, replacing hideToken cancels any pending hide, so the controller stays up while
     * paused.
     */
    private void pauseVideo(boolean firstPage) {
        if (firstPage) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstPageView.setVisibility(VISIBLE);
                }
            }, 400);
            controllerView.setVisibility(VISIBLE);
        }
        if (videoView.isPlaying()) {
            hideToken = AppUtil.getUUID();
            videoView.pause();
            playPauseView.setImageResource(R.drawable.dm_video_play);
        }
    }

    private void playVideo() {
        videoView.start();
        startProgressLoop();
        playPauseView.setImageResource(R.drawable.dm_video_pause);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; the thumb updates made by updateProgress are ignored here. For
        // example, with a duration of 200000 ms, progress 25 seeks to 50000 ms.
        if (fromUser) {
            hideToken = AppUtil.getUUID();
            videoView.seekTo(duration * progress / 100);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        userSeeking = true;
        pauseVideo(false);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        hideControllerDelayed(3000);
        userSeeking = false;
        playVideo();
    }

    private void updateTimeText() {
        // Formats position before updateProgress refreshes it, so the text shows the previous
        // tick's value.
        String text = formatTime(position);
        playTimeView.setText(text);
    }

    /**
     * Converts ms to zero-padded mm:ss, e.g. 75000 gives "01:15"; 100 minutes or more gives three
     * minute digits, e.g. "100:00".
     */
    private String formatTime(int time) {
        time = time / 1000;
        String min = time / 60 + "";
        min = min.length() == 1 ? "0" + min : min;
        String sec = time % 60 + "";
        sec = sec.length() == 1 ? "0" + sec : sec;
        return min + ":" + sec;
    }

    /**
     * -1 means no reading yet; it is reset on re-prepare, so the cover is hidden only after two
     * fresh readings differ.
     */
    private int lastPosition = -1;

    /**
     * Each cycle checks the duration. An unknown one (zero or less) becomes 1000000, which keeps
     * the division in updateProgress nonzero and hides the seek bar and time text. A known
     * duration enables the seek bar. The loop then enables play/pause and full-screen, sleeps 200
     * ms and posts updateProgress.
     */
    private void startProgressLoop() {
        if (progressThreadRunning) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                progressThreadRunning = true;
                while (progressEnabled) {
                    if (duration <= 0) {
                        duration = 1000000;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                seekBar.setVisibility(INVISIBLE);
                                playTimeView.setVisibility(INVISIBLE);
                            }
                        });
                    } else {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                seekBar.setEnabled(true);
                            }
                        });
                    }

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            playPauseView.setEnabled(true);
                            fullScreenView.setEnabled(true);
                        }
                    });
                    try {
                        sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateProgress();
                        }
                    });
                }
                progressThreadRunning = false;
            }
        }.start();
    }

    /**
     * Skipped while the user is dragging the thumb. Once playback moves between two readings (e.g.
     * 1200 then 1400 ms), the cover is hidden 200 ms later. The thumb is set to a percentage of
     * the duration, e.g. 50000 of 200000 gives 25.
     */
    private void updateProgress() {
        if (!userSeeking) {
            updateTimeText();
            position = videoView.getCurrentPosition();//获取当前进度
            if (position > maxTime) {
                maxTime = position;
            }
            if (lastPosition > 0 && position != lastPosition && firstPageView.getVisibility() == VISIBLE) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        firstPageView.setVisibility(INVISIBLE);
                    }
                }, 200);
            }
            lastPosition = position;
            int progress = position * 100 / duration;
            seekBar.setProgress(progress);//记录进度
        }
    }

    /**
     * Each call issues a new token; the delayed runnable hides the controller only if no later
     * call, pause or seek has replaced it.
     */
    private void hideControllerDelayed(long delay) {
        hideToken = AppUtil.getUUID();
        final String token = hideToken;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token.equals(hideToken)) {
                    controllerView.setVisibility(INVISIBLE);
                }
            }
        }, delay);
    }

    /**
     * Runs on the looper of the thread that created it and turns download state messages into
     * loading-indicator updates.
     */
    static class PlayerHandler extends Handler {
        private WeakReference<VideoBoxView> viewRef;
        private VideoBoxView view;

        PlayerHandler(VideoBoxView view) {
            this.viewRef = new WeakReference<>(view);
            this.view = viewRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            // download state: 3 finished, -1 failed, 2 in progress
            if (msg.what == 3) {
                view.hideLoading();
                // A download that finishes after suspendPlayback does not load the source.
                if (view.isResumeEnabled())
                    view.setVideoSource();
            } else if (msg.what == -1) {
                view.hideLoading();
            } else if (msg.what == 2) {
                int progress = (int) msg.obj;
                view.setProgress(progress);
            } else {
                // Any other state value resets the indicator to 0%.
                view.setProgress(0);
            }
        }
    }

    /**
     * Must be forwarded by the host activity. RESULT_OK stores the landscape player's position and
     * resumes 1 s later if resumption is still allowed; any other result resets position to 0. A
     * later re-prepare in onPrepared seeks to the stored position.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1006) {
            if (resultCode == Activity.RESULT_OK) {
                position = data.getIntExtra("position", 0);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (resumeEnabled) {
                            playVideo();
                        }
                    }
                }, 1000);
            } else {
                position = 0;
            }
        }
    }

    public class PlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener{

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Marks the first prepare only. It hides loading, reads the duration, starts the
            // player, schedules the controller hide and starts the progress loop.
            if (!prepared) {
                prepared = true;
                playPauseView.setImageResource(R.drawable.dm_video_pause);
                loadingView.setVisibility(INVISIBLE);
                duration = mp.getDuration();
                mp.start();
                hideControllerDelayed(3000);
                startProgressLoop();
            } else {
                // Later prepares restore the saved position instead of restarting from the
                // beginning.
                videoView.seekTo(position);
                lastPosition = -1;
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Rewinds to the start, shows the play icon and lets the activity call setupListeners.
            videoView.seekTo(0);
            playPauseView.setImageResource(R.drawable.dm_video_play);
            activity.setupListeners();
        }
    }
}
