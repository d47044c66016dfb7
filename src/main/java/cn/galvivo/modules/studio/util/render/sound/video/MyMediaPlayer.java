/*
 * Wraps either Android's MediaPlayer or an IjkMediaPlayer behind one set of calls, chosen by
 * playerType. Every operation switches on that type and forwards to the matching backend; the none
 * type makes each switch fall through without effect. Callers call initIjkPlayer first, then set
 * the source and listeners and prepare. The prepared and error listeners receive this wrapper, not
 * the raw player.
 */
package cn.galvivo.modules.studio.util.render.sound.video;

import android.media.MediaPlayer;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class MyMediaPlayer {

    /**
     * Stays none until initIjkPlayer runs. release leaves it unchanged, so a released wrapper
     * keeps routing to a null backend.
     */
    private PLAYER_TYPE playerType = PLAYER_TYPE.none;
    private MediaPlayer mediaPlayer;
    private IjkMediaPlayer ijkPlayer;

    private enum PLAYER_TYPE {
        none,
        ijk,
        normal
    }
    public void initIjkPlayer(String path) {
        // Switching to ijk tears down any Android player held before, and reuses an ijk player
        // kept from earlier.
        playerType = PLAYER_TYPE.ijk;
        if (ijkPlayer == null) {
            ijkPlayer = new IjkMediaPlayer();
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isPlaying() {
        // Returns false for the none type and whenever the backend throws, including when the
        // backend is null after release.
        boolean isPlaying = false;
        try {
            switch (playerType) {
                case normal:
                    isPlaying = mediaPlayer.isPlaying();
                    break;
                case ijk:
                    isPlaying = ijkPlayer.isPlaying();
                    break;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPlaying;
    }

    public void stop() {
        try {
            switch (playerType) {
                case normal:
                    mediaPlayer.stop();
                    break;
                case ijk:
                    ijkPlayer.stop();
                    // Unlike the Android branch, the ijk branch also resets the player after
                    // stopping it.
                    ijkPlayer.reset();
                    break;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The released player reference is cleared here. Exceptions from either backend are logged
     * and swallowed.
     */
    public void release() {
        try {
            // After release the type still points at the cleared backend. isPlaying, stop and
            // release catch the resulting exception and setVolume checks for null. setDataSource,
            // prepareAsync, pause, start and seekTo throw it to the caller.
            switch (playerType) {
                case normal:
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    break;
                case ijk:
                    ijkPlayer.release();
                    ijkPlayer = null;
                    break;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        try {
            switch (playerType) {
                case normal:
                    if (mediaPlayer != null)
                        mediaPlayer.setVolume(leftVolume, rightVolume);
                    break;
                case ijk:
                    if (ijkPlayer != null)
                        ijkPlayer.setVolume(leftVolume, rightVolume);
                    break;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method and the ones below it have no try block, so backend exceptions, including
     * IOException here, reach the caller.
     */
    public void setDataSource(String path) throws IOException {
        switch (playerType) {
            case normal:
                mediaPlayer.setDataSource(path);
                break;
            case ijk:
                ijkPlayer.setDataSource(path);
                break;
        }
    }

    public void prepareAsync() {
        switch (playerType) {
            case normal:
                mediaPlayer.prepareAsync();
                break;
            case ijk:
                ijkPlayer.prepareAsync();
                break;
        }
    }

    public void pause() {
        switch (playerType) {
            case normal:
                mediaPlayer.pause();
                break;
            case ijk:
                ijkPlayer.pause();
                break;
        }
    }

    public void start() {
        switch (playerType) {
            case normal:
                mediaPlayer.start();
                break;
            case ijk:
                ijkPlayer.start();
                break;
        }
    }

    public void seekTo(final int msec) {
        switch (playerType) {
            case normal:
                mediaPlayer.seekTo(msec);
                break;
            case ijk:
                // The ijk accurate-seek player option is set before every seek, not once at setup.
                ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
                ijkPlayer.seekTo(msec);
                break;
        }
    }

    public void setOnPreparedListener(final PreparedListener listener) {
        // Binds to whichever backend is current at call time, so it must come after initIjkPlayer;
        // under none, nothing is registered. SectionAudioPlayer uses the wrapper passed to the
        // listener to mute and pause from inside the callback.
        switch (playerType) {
            case normal:
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        if (listener != null) {
                            listener.onPlayerReady(MyMediaPlayer.this);
                        }
                    }
                });
                break;
            case ijk:
                ijkPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(IMediaPlayer iMediaPlayer) {
                        if (listener != null) {
                            listener.onPlayerReady(MyMediaPlayer.this);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Binds like setOnPreparedListener, to whichever backend is current when called. The error is
     * reported as handled.
     */
    public void setOnErrorListener(final ErrorListener listener) {
        switch (playerType) {
            case normal:
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        if (listener != null) {
                            listener.onPlayerError(MyMediaPlayer.this);
                        }
                        // Returning true tells Android's MediaPlayer the error is handled, so it
                        // does not go on to call its completion listener.
                        return true;
                    }
                });
                break;
            case ijk:
                ijkPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                        if (listener != null) {
                            listener.onPlayerError(MyMediaPlayer.this);
                        }
                        return true;
                    }
                });
                break;
        }
    }

    /**
     * Called when the backend finishes prepareAsync, with the wrapper as its argument.
     */
    public interface PreparedListener {
        void onPlayerReady(MyMediaPlayer mediaPlayer);
    }

    /**
     * Called when the backend reports an error; the what and extra codes are not passed on.
     */
    public interface ErrorListener {
        void onPlayerError(MyMediaPlayer mediaPlayer);
    }
}
