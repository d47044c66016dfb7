/*
 * Plays a media source through a MediaPlayer onto this view's SurfaceTexture. Play and seek calls
 * are held back until the player has finished asynchronous preparation and the surface texture is
 * available. setDataSource resets the player, sets the source, registers listeners and starts
 * preparation. Whichever of onPrepared or onSurfaceTextureAvailable arrives last replays the
 * pending play() or seekTo() from the request flags. Detaching releases the player, and after
 * reattaching a new setDataSource call is needed before play or seek take effect.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;

import cn.galvivo.util.DebugLog;

import java.io.IOException;

public class TextureVideoView extends android.view.TextureView implements android.view.TextureView.SurfaceTextureListener {

    private final static String TAG = TextureVideoView.class.getName();

    public enum State {
        UNINITIALIZED, PLAY, STOP, PAUSE, END
    }

    private PlaybackListener listener;

    private MediaPlayer mediaPlayer;
    /**
     * Last requested seek target in milliseconds, replayed when seekTo() was called before the
     * player and surface were both ready.
     */
    private int seekPosition = 10;
    private State state;
    /**
     * True only after a setDataSource call succeeded, and cleared when the player is released on
     * detach. resetState leaves it alone, so a failed setDataSource keeps the previous value.
     */
    private boolean sourceSet;
    private boolean prepared;
    private boolean surfaceReady;
    /**
     * These record that play() or seekTo() came too early. They stay set after the deferred call
     * runs and are cleared only by resetState.
     */
    private boolean playRequested;
    private boolean seekRequested;

    public interface PlaybackListener {
        void onCompletion();

        void onPrepared();
    }

    public TextureVideoView(Context context) {
        super(context);
        init();
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * In the layout editor no player is created and no surface listener is registered.
     */
    private void init() {
        if (isInEditMode()) {
            return;
        }

        resetState();
        setSurfaceTextureListener(this);
    }

    /**
     * reset() returns an existing player to the idle state so a new source can be set without
     * allocating another native player. Pending requests and prepared are cleared, while sourceSet
     * and surfaceReady are kept.
     */
    private void resetState() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }

        prepared = false;
        playRequested = false;
        seekRequested = false;
        state = State.UNINITIALIZED;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again after onDetachedFromWindow gets a new player.
        if (mediaPlayer == null && !isInEditMode()) {
            resetState();
        }
    }

    /**
     * The player holds native decoder resources until release(), so it is released with the view.
     * A play or seek afterwards is dropped until a new source is set.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            sourceSet = false;
        }
    }

    /**
     * On IOException the error is only logged. No listeners are attached and preparation never
     * starts, so prepared stays false and later play() calls only record the request.
     */
    public void setDataSource(String source) {
        resetState();
        try {
            mediaPlayer.setDataSource(source);
            sourceSet = true;
            attachPlayerListeners();
        } catch (IOException e) {
            DebugLog.debugTagged(TAG, e.getMessage());
        }
    }

    /**
     * The listed runtime exceptions from registering callbacks or starting preparation are logged,
     * not passed to the caller.
     */
    private void attachPlayerListeners() {
        try {
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    handleVideoSizeChanged();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // END makes the next play() seek back to 0 before starting.
                    state = State.END;
                    log("Video has ended.");
                    if (listener != null) {
                        listener.onCompletion();
                    }
                }
            });

            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    // Play wins over seek here. Because play() from UNINITIALIZED starts without
                    // seeking, a stored seekPosition is not applied when both were requested.
                    if (playRequested && surfaceReady) {
                        log("Player is prepared and play() was called.");
                        play();
                    } else if (seekRequested && surfaceReady) {
                        log("Player is prepared and seekTo() was called.");
                        seekTo(seekPosition);
                    }
                    if (listener != null) {
                        listener.onPrepared();
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            DebugLog.debugTagged(TAG, e.getMessage());
        } catch (SecurityException e) {
            DebugLog.debugTagged(TAG, e.getMessage());
        } catch (IllegalStateException e) {
            DebugLog.debugTagged(TAG, e.toString());
        }
    }

    /**
     * Without a source the call is dropped and not remembered. Otherwise the request is recorded
     * before the readiness checks so the deferred callbacks can replay it. Once everything is
     * ready, state picks the action: PLAY ignores the call, PAUSE resumes, END or STOP rewinds to
     * 0 then starts, and UNINITIALIZED simply starts.
     */
    public void play() {
        if (!sourceSet) {
            log("play() was called but data source was not set.");
            return;
        }

        playRequested = true;

        if (!prepared) {
            log("play() was called but video is not prepared yet, waiting.");
            return;
        }

        if (!surfaceReady) {
            log("play() was called but view is not available yet, waiting.");
            return;
        }

        if (state == State.PLAY) {
            log("play() was called but video is already playing.");
            return;
        }

        if (state == State.PAUSE) {
            log("play() was called but video is paused, resuming.");
            state = State.PLAY;
            mediaPlayer.start();
            return;
        }

        if (state == State.END || state == State.STOP) {
            log("play() was called but video already ended, starting over.");
            state = State.PLAY;
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            return;
        }

        state = State.PLAY;
        mediaPlayer.start();
    }

    public void setLooping(boolean yes) {
        mediaPlayer.setLooping(yes);
    }

    /**
     * Stores the target and the request before checking readiness, like play(); the seek itself
     * leaves state unchanged.
     */
    public void seekTo(int milliseconds) {
        if (!sourceSet) {
            log("seekTo() was called but data source was not set.");
            return;
        }

        seekPosition = milliseconds;
        seekRequested = true;

        if (!prepared) {
            log("seekTo() was called but video is not prepared yet, waiting.");
            return;
        }

        if (!surfaceReady) {
            log("seekTo() was called but view is not available yet, waiting.");
            return;
        }

        mediaPlayer.seekTo(milliseconds);
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public int getCurrentPosition(){
        return mediaPlayer.getCurrentPosition();
    }

    static void log(String message) {
        DebugLog.debugTagged(TAG, message);
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The texture is wrapped in a new Surface for the player to render into. A pending play is
        // then replayed, or failing that a pending seek, with the same precedence as onPrepared.
        mediaPlayer.setSurface(new Surface(surface));
        surfaceReady = true;
        if (sourceSet && playRequested && prepared) {
            log("View is available and play() was called.");
            play();
        } else if (sourceSet && seekRequested && prepared) {
            log("View is available and seekTo() was called.");
            seekTo(seekPosition);
        }
    }

    private void handleVideoSizeChanged() {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false asks the framework not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
