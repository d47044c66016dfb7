/*
 * Plays one video full screen, picks its source from intent extras, and can hand the current
 * position back to the caller. onCreate reads the extras and binds the views, then posts
 * prepareVideo after 500 ms. The prepared callback seeks to the start position, starts playback
 * and launches a background loop that posts updateProgress to the main thread every 200 ms. The
 * seek bar callbacks, the lifecycle methods and that loop share the pause flag, currentPosition
 * and the furthest position reached. onStop reports the duration and furthest position to the
 * server, and onDestroy clears running to end the loop.
 */
package cn.galvivo.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.ServerApi;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.ToastUtil;

import java.io.File;

public class VideoPlayActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private View backButton;
    private View videoBox;
    private View bottomBar;
    private ImageView playButton;
    private SeekBar seekBar;
    private VideoView videoView;

    private String videoPath;
    /**
     * Player duration in milliseconds, read in onPrepared; the progress loop replaces a value of
     * zero or less with 1000000, so the division in updateProgress never divides by zero.
     */
    protected int duration = 0;
    /**
     * Set only by pausePlayback and cleared only by resumePlayback, so repeated pause or resume
     * calls from lifecycle, button and seek bar each take effect once.
     */
    private boolean paused = false;
    /**
     * True while the finger is on the seek bar; updateProgress then stops reading the player so it
     * does not pull the thumb back under the finger.
     */
    private boolean tracking = false;
    private int currentPosition = 0;
    /**
     * Polled by the progress thread on each pass; cleared in onDestroy to end that thread.
     */
    private boolean running = true;
    private View background;

    /**
     * Furthest position updateProgress has seen, in milliseconds; a backward seek never lowers it.
     */
    private int maxPosition = 0;

    private Dialog loadingDialog;
    private Handler handler;
    private TextView timeText;

    protected ImageView unFullScreenBtn;
    /**
     * Holds the UUID of the latest hide request; pending hide runnables compare against it.
     */
    private String controlToken;
    private String catId;
    private Integer slideId;
    private String place;
    private boolean fromCloud;
    private String mp4Url;

    private String videoEtag;

    private boolean hls;

    /**
     * Start offset in milliseconds from the "position" extra, 0 when absent.
     */
    private int startPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_play);

        videoPath = getIntent().getStringExtra("videoPath");
        videoEtag = getIntent().getStringExtra("videoEtag");

        startPosition = getIntent().getIntExtra("position", 0);
        hls = getIntent().getBooleanExtra("hls", false);
        catId = getIntent().getStringExtra("catId");
        place = getIntent().getStringExtra("place");
        // -1 when the extra is absent; that value is passed unchanged to reportPlay.
        slideId = getIntent().getIntExtra("slideId", -1);
        fromCloud = getIntent().getBooleanExtra("iscould", false);
        mp4Url = getIntent().getStringExtra("mp4url");
        videoView = (VideoView) this.findViewById(R.id.videoview);

        background = this.findViewById(R.id.background);
        background.setOnClickListener(this);
        videoBox = this.findViewById(R.id.video_box);
        videoBox.setOnClickListener(this);
        backButton = (ImageView) this.findViewById(R.id.back);
        backButton.setOnClickListener(this);
        bottomBar = this.findViewById(R.id.bottom_bar);
        bottomBar.setOnClickListener(this);
        playButton = (ImageView) this.findViewById(R.id.play);
        playButton.setOnClickListener(this);
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        unFullScreenBtn = (ImageView) this.findViewById(R.id.un_full_screen);
        unFullScreenBtn.setOnClickListener(this);
        unFullScreenBtn.setVisibility(View.GONE);

        timeText = (TextView) this.findViewById(R.id.time);

        handler = new Handler();

        // The dialog stays up until onPrepared or onError dismisses it.
        loadingDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.load_video));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                prepareVideo();
            }
        }, 500);

        // Sets the back button for the starting orientation; later rotations go through
        // onConfigurationChanged.
        updateBackButton(getResources().getConfiguration().orientation);
    }

    private void updateBackButton(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            backButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call stores a new token, so a runnable from an earlier call finds a different token and
     * does nothing. Only the last request in a burst hides the bar. onProgressChanged also
     * replaces the token, which cancels any pending hide while the user drags.
     */
    private void hideBottomBarDelayed(long milliseconds) {
        controlToken = AppUtil.getUUID();
        final String token = controlToken;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token.equals(controlToken)) {
                    bottomBar.setVisibility(View.INVISIBLE);
                }
            }
        }, milliseconds);
    }


    /**
     * Listeners are attached before the source is set, so they are in place before preparation can
     * finish or fail.
     */
    private void prepareVideo() {
        if (videoView != null) {
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    AppUtil.safeDismiss(loadingDialog);
                    hideBottomBarDelayed(3000);
                    videoView.seekTo(startPosition);
                    mp.start();
                    // Read after start; the progress thread started next relies on this value.
                    duration = mp.getDuration();
                    startProgressThread();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    VideoPlayActivity.this.finish();
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    ToastUtil.showToast(VideoPlayActivity.this, MyApplication.getResString(R.string.video_not_play));
                    AppUtil.safeDismiss(loadingDialog);
                    VideoPlayActivity.this.finish();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });

            // 本地文件存在且校验一致时优先播放本地文件
            if(new File(AppConfig.rootDir + videoPath).exists() &&  Md5Util.fileMd5(AppConfig.rootDir + videoPath).equals(videoEtag)){
                videoView.setVideoPath(AppConfig.rootDir + videoPath);
            }else if (fromCloud && EmptyCheckUtil.isNotEmptyString(mp4Url)) {
                // Second choice: a cloud stream, used only when the local file is missing or its
                // MD5 does not match videoEtag.
                videoView.setVideoURI(Uri.parse(mp4Url));
            } else if (hls) {
                // HLS variant: every ".mp4" in the path becomes ".m3u8" and the result is appended
                // to the user root, e.g. "a/b.mp4" becomes root + "a/b.m3u8".
                videoView.setVideoURI(Uri.parse(AppConfig.getUserRootDir() + videoPath.replace(".mp4", ".m3u8")));
            } else {
                // Last choice is the local path even if the file is missing or its MD5 differs;
                // any playback failure then reaches the error listener.
                videoView.setVideoPath(AppConfig.rootDir + videoPath);
            }
        }
    }

    private void startProgressThread() {
        new Thread() {
            @Override
            public void run() {
                while (running) {

                    // A non-positive duration hides the seek bar and time text and leaves the
                    // loop, so no progress updates are posted after that.
                    if (duration <= 0) {
                        duration = 1000000;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                seekBar.setVisibility(View.INVISIBLE);
                                timeText.setVisibility(View.INVISIBLE);
                            }
                        });
                        break;
                    }

                    try {
                        // Ticks every 200 ms; an interrupt is only logged and the loop keeps
                        // going.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // View and player reads are posted to the main thread through the handler
                    // instead of running on this worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateProgress();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // The loop stops at its next check; a tick that was already posted can still run once.
        running = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // On the first onResume paused is still false, so resumePlayback only shows the bar; after
        // this pause, resume seeks back to currentPosition.
        pausePlayback();
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumePlayback();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Runs on every onStop, on a new thread, so the network call stays off the main thread.
        reportPlayRecord();
        super.onStop();
    }

    private void reportPlayRecord() {
        new Thread() {
            @Override
            public void run() {
                ServerApi.reportPlay(slideId, catId, place, duration, maxPosition, null);
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        // Any click restarts the 3-second auto-hide timer, including clicks that finish the
        // activity.
        hideBottomBarDelayed(3000);
        if (v == videoBox) {
            if (bottomBar.getVisibility() == View.VISIBLE) {
                bottomBar.setVisibility(View.INVISIBLE);
            } else {
                bottomBar.setVisibility(View.VISIBLE);
            }
        } else if (v == backButton) {
            finish();
        } else if (v == playButton) {
            togglePlayPause();
        } else if (v == unFullScreenBtn) {
            Intent intent = new Intent();
            // The current position in milliseconds goes back to the caller, which can continue
            // playback from it.
            intent.putExtra("position", currentPosition);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (v == background) {
            finish();
        }
    }

    /**
     * Decides from the player's isPlaying state rather than the paused flag.
     */
    private void togglePlayPause() {
        if (videoView.isPlaying()) {
            pausePlayback();
        } else {
            resumePlayback();
        }
    }

    private void pausePlayback() {
        if (!paused) {
            videoView.pause();
            paused = true;
            playButton.setImageResource(R.drawable.dm_video_play);
        }
    }

    private void resumePlayback() {
        bottomBar.setVisibility(View.VISIBLE);
        if (paused) {
            // Seeking first makes playback resume at currentPosition, which after a drag is the
            // position the user chose.
            videoView.seekTo(currentPosition);
            videoView.start();
            paused = false;
            playButton.setImageResource(R.drawable.dm_video_pause);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            controlToken = AppUtil.getUUID();
            // Progress is a percentage; e.g. duration 200000 and progress 25 give 200000*25/100 =
            // 50000 ms.
            currentPosition = duration * progress / 100;
            videoView.seekTo(currentPosition);
            updateTimeText();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Playback pauses during the drag and resumes in onStopTrackingTouch, which also restarts
        // the hide timer.
        pausePlayback();
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        hideBottomBarDelayed(3000);
        tracking = false;
        resumePlayback();
    }

    private void updateProgress() {
        if (!tracking) {
            currentPosition = videoView.getCurrentPosition();
            if (currentPosition > maxPosition) {
                maxPosition = currentPosition;
            }
            updateTimeText();
            // Integer percentage; e.g. position 50000 of 200000 gives 25.
            int progress = currentPosition * 100 / duration;
            seekBar.setProgress(progress);
        }
    }

    private void updateTimeText() {
        // The total shows duration plus one second; e.g. 59500 becomes 60500 and displays as
        // "01:00".
        String text = formatTime(currentPosition) + "/" + formatTime(duration + 1000);
        timeText.setText(text);
    }

    /**
     * Truncates to whole seconds and pads minutes and seconds to at least two digits; minutes are
     * not capped at 59, so 3725000 ms gives "62:05".
     */
    private String formatTime(int millisecond) {
        int second = millisecond / 1000;
        String minute = "" + (second / 60);
        if (minute.length() == 1) {
            minute = "0" + minute;
        }
        String scnd = "" + (second % 60);
        if (scnd.length() == 1) {
            scnd = "0" + scnd;
        }
        return minute + ":" + scnd;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateBackButton(newConfig.orientation);
    }
}
