package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import cn.galvivo.util.DebugLog;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * TextureView backed by one reused IjkMediaPlayer, released when the view is detached; the
 * texture is rescaled whenever the video size is reported.
 */
public class IjkTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    // Use the class name to tag the log
    /**
     * The Constant TAG.
     */
    private static final String TAG = TextureVideoView.class.getName();

    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private IMediaPlayer.OnCompletionListener completionListener;

    // Media player and its state variables
    /**
     * The media player.
     */
    private IjkMediaPlayer mediaPlayer;

    /**
     * The prepared.
     */
    private boolean prepared;

    /**
     * The play requested.
     */
    private boolean playRequested;

    /**
     * The data source set.
     */
    private boolean dataSourceSet;

    /**
     * The surface available.
     */
    private boolean surfaceAvailable;

    /**
     * The surface handed to the player.
     */
    private Surface surface;

    // Video width and height
    /**
     * The video width.
     */
    private float videoWidth;

    /**
     * The video height.
     */
    private float videoHeight;

    /**
     * The scale type.
     */
    private ScaleType scaleType;

    /**
     * The state.
     */
    private State state;

    /**
     * The Enum ScaleType.
     */
    public static enum ScaleType {

        /**
         * The center crop.
         */
        CENTER_CROP,
        /**
         * The top.
         */
        TOP,
        /**
         * The bottom.
         */
        BOTTOM
    }

    /**
     * The Enum State.
     */
    public static enum State {

        /**
         * The uninitialized.
         */
        UNINITIALIZED,
        /**
         * The play.
         */
        PLAY,
        /**
         * The stop.
         */
        STOP,
        /**
         * The pause.
         */
        PAUSE,
        /**
         * The end.
         */
        END
    }

    /**
     * Instantiates a new texture video view.
     *
     * @param context    the context
     * @param attributes the attributes
     */
    public IjkTextureVideoView(Context context, AttributeSet attributes) {
        super(context, attributes);
        init();
    }

    /**
     * Instantiates a new texture video view.
     *
     * @param context         the context
     * @param attributes      the attributes
     * @param defaultStyle the default style
     */
    public IjkTextureVideoView(Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);
        init();
    }

    /**
     * Inits the video view.
     */
    private void init() {
        // Creates the player in the constructor, so setLooping, getDuration and getCurrentPosition
        // have a player until the view is detached.
        resetPlayer();
        // Set the default scale type, center crop
        setScaleType(ScaleType.CENTER_CROP);
        // Listen to the surface texture events
        setSurfaceTextureListener(this);
    }

    /**
     * Sets the scale type.
     *
     * @param scaleType the new scale type
     */
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Updates the transform of the view based on the scale type and video and
     * view sizes.
     */
    private void updateTransform() {

        // Runs only from the video size callback, so the transform changes only once the video
        // size is known.
        Matrix matrix = new Matrix();
        float viewWidth = this.getWidth();
        float viewHeight = this.getHeight();

        float sx = 1;
        float sy = 1;

        // Scale the texture
        if (videoWidth > viewWidth && videoHeight > viewHeight) {
            // Both video sides are larger than the view. Example: video 2000x1000 in a 1000x500
            // view gives sx = 2, sy = 2.
            sx = videoWidth / viewWidth;
            sy = videoHeight / viewHeight;
        } else if (videoWidth < viewWidth && videoHeight < viewHeight) {
            sy = viewWidth / videoWidth;
            sx = viewHeight / videoHeight;
        } else if (viewWidth > videoWidth) {
            // Example: view 1000x500, video 800x600 gives sy = (1000/800) / (500/600) = 1.5 and sx
            // = 1, so the height overflows and is cropped.
            sy = (viewWidth / videoWidth) / (viewHeight / videoHeight);
        } else if (viewHeight > videoHeight) {
            sx = (viewHeight / videoHeight) / (viewWidth / videoWidth);
        }

        // Calculate pivot points from the scale type
        int pivotPointX;
        int pivotPointY;

        // The pivot is the point that stays fixed while scaling. TOP pins the top-left corner,
        // BOTTOM pins the bottom-right corner, and the other types pin the centre.
        switch (scaleType) {
            case TOP:
                pivotPointX = 0;
                pivotPointY = 0;
                break;
            case BOTTOM:
                pivotPointX = (int) viewWidth;
                pivotPointY = (int) viewHeight;
                break;
            case CENTER_CROP:
                pivotPointX = (int) (viewWidth / 2);
                pivotPointY = (int) (viewHeight / 2);
                break;
            default:
                pivotPointX = (int) (viewWidth / 2);
                pivotPointY = (int) (viewHeight / 2);
                break;
        }

        matrix.setScale(sx, sy, pivotPointX, pivotPointY);
        setTransform(matrix);
    }

    /**
     * Resets the media player.
     */
    private void resetPlayer() {
        // The player is created once (again after a detach released it) and then only reset, so the
        // same instance serves every path.
        if (mediaPlayer == null) {
            mediaPlayer = new IjkMediaPlayer();
            mediaPlayer.setScreenOnWhilePlaying(true);
        } else {
            mediaPlayer.reset();
        }
        prepared = false;
        playRequested = false;
        state = State.UNINITIALIZED;
    }

    /**
     * Sets the video path.
     *
     * @param path the new video path
     */
    public void setVideoPath(String path) {
        resetPlayer();
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        try {
            // On IOException the error is only logged; preparation never starts and no listener is
            // told.
            mediaPlayer.setDataSource(path);
            dataSourceSet = true;
            startPreparing();
        } catch (IOException e) {
            DebugLog.debugTagged(TAG, e.getMessage());
        }
    }

    /**
     * Starts preparing the media player.
     */
    private void startPreparing() {
        try {
            // The listeners are installed again on each new path, replacing the previous ones.
            mediaPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
                    videoWidth = width;
                    videoHeight = height;
                    updateTransform();
                }
            });

            // Prepare the player and add a listener to call the onPrepared
            // method
            mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer player) {
                    state = State.END;
                    logMessage("Video has ended.");
                    if (completionListener != null) {
                        completionListener.onCompletion(player);
                    }

                }
            });
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    // This only records readiness and logs; the outer listener receives the
                    // player.
                    prepared = true;
                    if (playRequested && surfaceAvailable) {
                        logMessage("Player is prepared and play() was called.");
                    }
                    if (preparedListener != null) {
                        preparedListener.onPrepared(mediaPlayer);
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer player, int what, int extra) {
                    if (errorListener != null) {
                        return errorListener.onError(player, what, extra);
                    }
                    // Returning false reports the error as unhandled when no outer listener is
                    // set.
                    return false;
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
     * Sets the looping.
     *
     * @param looping the new looping
     */
    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    /**
     * Gets the duration.
     *
     * @return the duration
     */
    public int getDuration() {
        // The player's long duration is narrowed to int.
        return (int) mediaPlayer.getDuration();
    }

    /**
     * Logs the specified message.
     *
     * @param message the message
     */
    static void logMessage(String message) {
        Log.d(TAG, message);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Sets a flag and hands the surface to the player.
        surfaceAvailable = true;
        surface = new Surface(surfaceTexture);
        mediaPlayer.setSurface(surface);
        if (dataSourceSet && playRequested && prepared) {
            logMessage("View is available and play() was called.");
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public int getCurrentPosition() {
        return (int) mediaPlayer.getCurrentPosition();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again after a detach gets a new player.
        if (mediaPlayer == null) {
            resetPlayer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The player, with its decoder and threads, goes with the view.
        mediaPlayer.release();
        mediaPlayer = null;
    }
}
