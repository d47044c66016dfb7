/*
 * Hosts an ijk media player inside an inflated layout and draws its video onto the layout's
 * TextureView. Callers set flags and listeners, call setVideoPath or setVideoUri (which resets the
 * player and starts async preparation), then start, pause, seek, stop or release. The status field
 * decides whether start must attach a Surface: only from idle or stop is a new Surface built from
 * the TextureView's SurfaceTexture. If that texture does not exist yet, binding is retried on the
 * main-thread handler every 100 ms until it does. The surface-texture callbacks only log; they
 * never bind or unbind the surface themselves.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.util.DebugLog;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 显示IJK播放器里的视频
 */
public class IjkVideoView extends RelativeLayout implements android.view.TextureView.SurfaceTextureListener {

    private Context context;
    /**
     * Handler created in init on the constructing thread; used only to retry bindSurface later.
     */
    private Handler handler;
    public IjkMediaPlayer mediaPlayer;
    public android.view.TextureView textureView;
    /**
     * Read by setVideoPath only, so it must be set before the path is given; setVideoUri ignores
     * it.
     */
    public boolean useMediaCodec;

    /**
     * Starts idle, so the first start binds a surface; stop puts it back to a state that forces a
     * rebind.
     */
    private STATUS status = STATUS.idle;
    /**
     * Must be set before setVideoPath or setVideoUri to take effect, because the options are
     * applied while loading the source.
     */
    public boolean dropFrames;
    private Surface surface;
    private boolean canSpeed;

    private enum STATUS {
        idle, playing, pause, stop;
    }

    public IjkVideoView(Context context) {
        super(context);
        init(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        handler = new Handler();
        LayoutInflater.from(context).inflate(R.layout.view_ijk_video_view, this, true);
        textureView = (android.view.TextureView) findViewById(R.id.display_view);
        textureView.setSurfaceTextureListener(this);
        prepareMediaPlayer();
    }

    /**
     * One player object is reused for the view's lifetime: created on the first call, and on later
     * calls reset back to its idle state so a new data source can be set.
     */
    private void prepareMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new IjkMediaPlayer();
            mediaPlayer.setScreenOnWhilePlaying(true);
        } else {
            mediaPlayer.reset();
        }
    }

    public void setCanSpeed(boolean canSpeed) {
        this.canSpeed = canSpeed;
    }

    public void setVideoPath(String path) {
        prepareMediaPlayer();
        try {
            // When both dropFrames and useMediaCodec are set, "mediacodec" is first set to 0 here
            // and then to 1 below.
            if (dropFrames) {
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
            }

            mediaPlayer.setDataSource(path);

            if (useMediaCodec) {
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);// 自动旋转
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);// 处理解析度改变
            }

            // Accurate seek plus soundtouch let setSpeed change playback rate.
            if (canSpeed) {
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
            }

            // Preparation finishes in the background; playback should begin from the prepared
            // listener, not right after this call.
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void setSpeed(float speed) {
        if (mediaPlayer != null) {
            mediaPlayer.setSpeed(speed);

        }
    }

    public void setVideoUri(Context context, Uri uri) {
        prepareMediaPlayer();
        try {
            if (dropFrames) {
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
            }
            // Only the frame-drop options apply on this path; the codec and speed options are not
            // set here.
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Position and duration come back as long milliseconds and are cast down to int.
     */
    public int getCurrentPosition() {
        return (int) mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return (int) mediaPlayer.getDuration();
    }

    /**
     * Binding comes before the status change, because bindSurfaceIfNeeded reads the old status to
     * decide whether to bind.
     */
    public void start() {
        bindSurfaceIfNeeded();
        status = STATUS.playing;
        mediaPlayer.start();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        DebugLog.debugTagged("ijkVideoView", "onSurfaceTextureAvailable");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        DebugLog.debugTagged("ijkVideoView", "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        DebugLog.debugTagged("ijkVideoView", "onSurfaceTextureDestroyed");
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private void bindSurfaceIfNeeded() {
        if (status == STATUS.idle || status == STATUS.stop) {
            bindSurface();
        }
    }

    /**
     * If the texture is not ready, the retry runs again after 100 ms and repeats until it is; in
     * that case start has already called the player's start before the surface is attached.
     */
    private void bindSurface() {
        if (textureView.getSurfaceTexture() != null) {
            DebugLog.debugTagged("ijkVideoView", "bindSurface");
            surface = new Surface(textureView.getSurfaceTexture());
            mediaPlayer.setSurface(surface);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bindSurface();
                }
            }, 100);
        }
    }

    public void pause() {
        status = STATUS.pause;
        mediaPlayer.pause();
    }

    public void seekTo(int position) {
        // Playback is always resumed after seeking, even if the player was paused, and status is
        // left unchanged.
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    public long getCurrentPlayTime() {
        // Unlike getCurrentPosition, this returns 0 instead of touching the player when it is
        // null.
        return mediaPlayer != null? mediaPlayer.getCurrentPosition() : 0;
    }

    public void stop() {
        this.status = STATUS.stop;
        try {
            mediaPlayer.stop();
            // Skipped when stop throws IllegalStateException, so the surface then stays bound.
            releaseSurface();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Releases the current Surface and builds a new one from the TextureView's present
     * SurfaceTexture, without checking status.
     */
    public void rebindSurface() {
        releaseSurface();
        bindSurface();
    }

    public void release() {
        try {
            // Stop and release are caught separately so release still runs if stop throws.
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        try {
            mediaPlayer.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener onPreparedListener) {
        mediaPlayer.setOnPreparedListener(onPreparedListener);
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener onErrorListener) {
        mediaPlayer.setOnErrorListener(onErrorListener);
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
    }

}
