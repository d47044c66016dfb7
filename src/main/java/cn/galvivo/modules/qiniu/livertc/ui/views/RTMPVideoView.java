package cn.galvivo.modules.qiniu.livertc.ui.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import cn.galvivo.util.DebugLog;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays a Qiniu room's merged RTMP stream for a viewer who is not linked: setVideoPath prepares the
 * player, the prepared listener starts it; pause/stop halt it while the viewer links or leaves,
 * and resetSurface hands the current texture to the player again when the view comes back.
 */
public class RTMPVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "RTMPVideoView";

    private IjkMediaPlayer player;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private String path;
    private Surface surface;

    public RTMPVideoView(Context context) {
        this(context, null);
    }

    public RTMPVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setVideoPath(String path) {
        this.path = path;
        releasePlayer();
        player = new IjkMediaPlayer();
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });
        if (surface != null) {
            player.setSurface(surface);
        }
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            DebugLog.debugTagged(TAG, "cannot play " + path + ": " + e.getMessage());
        }
    }

    public void start() {
        if (player == null && path != null) {
            setVideoPath(path);
        } else if (player != null) {
            player.start();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /** Stops and releases the player; start plays the path again from the beginning. */
    public void stop() {
        if (player != null) {
            player.stop();
        }
        releasePlayer();
    }

    public void resetSurface() {
        if (player != null && surface != null) {
            player.setSurface(surface);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        resetSurface();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            player.setSurface(null);
        }
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
