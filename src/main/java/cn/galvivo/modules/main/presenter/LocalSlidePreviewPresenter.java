/*
 * Drives an IjkVideoView from a SeekBar and reports playback state to a PlaybackListener. Play and
 * pause start and stop a Timer that reports progress as a percentage every 100 ms on the
 * application's main handler. Dragging the bar pauses playback and records a pending position,
 * which is sought to and resumed when the drag ends. Completion resets the listener to paused at
 * 0. release ends the player and drops both the view and the listener.
 */
package cn.galvivo.modules.main.presenter;

import android.content.Context;
import android.net.Uri;
import android.widget.SeekBar;

import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ui.view.IjkVideoView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class LocalSlidePreviewPresenter extends Base implements SeekBar.OnSeekBarChangeListener,IMediaPlayer.OnCompletionListener{
    private Timer progressTimer;
    private IjkVideoView videoView;
    /**
     * Target position in milliseconds, set while the user drags the SeekBar and applied when the
     * drag ends.
     */
    private int             seekPosition;
    private PlaybackListener listener;

    public interface PlaybackListener {
        void onProgress(int progress);

        void onPlaybackStopped();

        void onPaused();

        void onPlaying();
    }

    /**
     * 本地mp4资源
     */
    public LocalSlidePreviewPresenter(Context context, String mp4Src, IjkVideoView ijkVideoView, SeekBar seekBar, PlaybackListener listener) {
        this.videoView = ijkVideoView;
        this.listener = listener;

        // A file at AppConfig.rootDir plus mp4Src plays from its path; otherwise the same relative
        // name is appended to the user root directory and parsed as a URI.
        String localFilename = AppConfig.rootDir + mp4Src;
        if (new File(localFilename).exists()) {
            videoView.setVideoPath(localFilename);
        } else {
            videoView.setVideoUri(context, Uri.parse(AppConfig.getUserRootDir() + mp4Src));
        }

        videoView.setOnCompletionListener(this);

        seekBar.setOnSeekBarChangeListener(this);
    }

    public LocalSlidePreviewPresenter(Context context, Slide slide, IjkVideoView ijkVideoView, SeekBar seekBar, PlaybackListener listener) {
        this.videoView = ijkVideoView;
        this.listener = listener;

        videoView.setVideoUri(context, Uri.parse(slide.getMp4Url()));

        videoView.setOnCompletionListener(this);

        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * needRebind reattaches the rendering surface before starting, as onCompletion does when
     * playback ends.
     */
    public void playVideo(boolean needRebind) {
        if (needRebind) {
            videoView.rebindSurface();
        }
        videoView.start();
        startProgressTimer();
        if (listener != null) {
            listener.onPlaying();
        }
    }

    public void pauseVideo() {
        videoView.pause();
        stopProgressTimer();
        if (listener != null) {
            listener.onPaused();
        }
    }

    public void togglePlayPause() {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                pauseVideo();
            } else {
                playVideo(false);
            }
        }
    }

    public void seekToPendingPosition() {
        if (videoView != null) {
            videoView.seekTo(seekPosition);
            playVideo(false);
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        // At the end of playback the listener hears stopped, paused and a progress of 0, in that
        // order, and then the surface is rebound.
        stopProgressTimer();
        if (listener != null) {
            listener.onPlaybackStopped();
            listener.onPaused();
            listener.onProgress(0);
        }
        videoView.rebindSurface();
    }

    public String getDurationText() {
        int duration = videoView.getDuration();
        return formatTime(duration);
    }

    public String getCurrentPositionText() {
        int currentPosition = videoView.getCurrentPosition();
        // The position is clamped to the duration so the text never shows more than the total.
        currentPosition = currentPosition > videoView.getDuration() ? videoView.getDuration() : currentPosition;
        return formatTime(currentPosition);
    }

    /**
     * Whole seconds are split into minutes and seconds, each padded to two digits: 125000 ms gives
     * 125 s and "02:05". Minutes are not capped, so 6000000 ms gives "100:00".
     */
    private String formatTime(int millisecond) {// 格式化为 分:秒
        int second = millisecond / 1000;
        String fen = second / 60 + "";
        if (fen.length() == 1) fen = "0" + fen;
        String miao = second % 60 + "";
        if (miao.length() == 1) miao = "0" + miao;

        return fen + ":" + miao;
    }

    public void startProgressTimer() {
        // Ticks start at once and repeat every 100 ms on the Timer's own thread. Each tick posts
        // to the main handler, where the position is reported as a percentage of the duration:
        // 30000 of 120000 ms gives 25.
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProgress((int) (videoView.getCurrentPosition() * 100f / videoView.getDuration()));
                        }
                    }
                });
            }
        }, 0, 100);
    }

    public void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Stops and releases the player, then nulls the view and the listener. After this,
     * togglePlayPause and seekToPendingPosition do nothing, since both check for a null view.
     */
    public void release() {
        if (videoView != null) {
            videoView.stop();
            videoView.release();
            videoView = null;
        }
        stopProgressTimer();
        listener = null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Progress is a 0 to 100 percentage. Progress 25 on a 120000 ms video gives
            // seekPosition 30000, and the listener gets the same percentage back.
            seekPosition = videoView.getDuration() * progress / 100;
            if (listener != null) {
                listener.onProgress((int) (seekPosition * 100f / videoView.getDuration()));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing also stops the timer, so timer ticks don't overwrite the dragged progress.
        pauseVideo();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A pending position of 0 neither seeks nor resumes playback.
        if (seekPosition > 0) {
            seekToPendingPosition();
        }
    }
}
