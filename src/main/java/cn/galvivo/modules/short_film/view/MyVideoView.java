/*
 * Plays one video file path through a MediaPlayer on this TextureView and positions the frame with
 * a transform matrix instead of resizing the view. When the surface becomes available, a player is
 * created for the stored path, prepared asynchronously and started as soon as it is ready. Each
 * video size report fixes the orientation and applies a center-inside or center-crop matrix. In
 * crop mode, scroll gestures pan the frame along its overflowing axis. Single taps go to the
 * listener. The path must be set before the surface appears, because it is only read in
 * onSurfaceTextureAvailable.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.blankj.utilcode.util.ScreenUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.io.IOException;

public class MyVideoView extends TextureView implements TextureView.SurfaceTextureListener, View.OnTouchListener {

    private MediaPlayer mediaPlayer;
    private String videoPath;
    private VideoType videoType;
    private int videoWidth, videoHeight;
    private float volume = 1f;
    private VideoListener videoListener;
    /**
     * Accumulated pan in pixels, added after the base crop matrix. It is kept between scrolls and
     * bounded by the overflow limit.
     */
    private float scrollOffsetX = 0;
    private float scrollOffsetY = 0;
    private GestureDetector gestureDetector;
    private float pendingOffset = 0;
    /**
     * Screen width read once at construction. Both matrix builders divide by this value on both
     * axes, so their math treats the view as a square of this side.
     */
    private int viewSize = ScreenUtils.getScreenWidth();
    private ScaleType scaleType = ScaleType.CENTER_INSIDE;

    public interface VideoListener {
        void onSingleTap();
    }

    public enum VideoType {
        PORTRAIT,
        LANDSCAPE
    }

    public enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP
    }

    public MyVideoView(Context context) {
        this(context, null);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
        // Fed every touch from onTouch, so taps and scrolls are recognised from the raw event
        // stream.
        gestureDetector = new GestureDetector(context, new GestureListener());
        this.setOnTouchListener(this);
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (videoListener != null) {
                videoListener.onSingleTap();
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // In center-inside mode the whole frame is already visible, so there is nothing to
            // pan.
            if (scaleType == ScaleType.CENTER_INSIDE) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            // Example for a tall video: 720x1280 with viewSize 1080 gives h = 1280 * 1.5 = 1920
            // and maxOffsetDistance = (1920 - 1080) / 2 = 420. A step that would push the offset
            // beyond ±420 is dropped whole rather than clamped.
            if (videoType == VideoType.PORTRAIT) {
                //长图 上下移动
                int h = (int) (videoHeight * (viewSize * 1.0f / videoWidth));
                //最大允许移动的位移
                int maxOffsetDistance = Math.abs(h - viewSize) / 2;
                //不能移动
                if (Math.abs(scrollOffsetY - distanceY) > maxOffsetDistance) {
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
                // distanceY is the previous minus the current finger position, so subtracting it
                // moves the picture with the finger.
                scrollOffsetY = scrollOffsetY - distanceY;
                // The crop matrix is rebuilt from scratch and shifted by the total offset, so
                // repeated scrolls never compound translations.
                Matrix matrix = getCenterCropMatrix();
                matrix.postTranslate(0, scrollOffsetY);
                setTransform(matrix);
                postInvalidate();
            } else {
                //宽图 左右移动
                int w = (int) (videoWidth * (viewSize * 1.0f / videoHeight));
                //最大允许移动的位移
                int maxOffsetDistance = Math.abs(w - viewSize) / 2;
                //不能移动
                if (Math.abs(scrollOffsetX - distanceX) > maxOffsetDistance) {
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
                scrollOffsetX = scrollOffsetX - distanceX;
                Matrix matrix = getCenterCropMatrix();
                matrix.postTranslate(scrollOffsetX, 0);
                setTransform(matrix);
                postInvalidate();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    public void setOnVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /**
     * Only stores the mode. It takes effect at the next video size report or scroll; the current
     * transform is not rebuilt.
     */
    public void setVideoType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Consuming every event keeps the whole gesture sequence flowing here, and the detector
        // needs the down event to report taps and scrolls.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // With no path, no player is made and no surface is attached. A path set later plays only
        // when a new surface becomes available.
        if (CollectionUtil.isEmpty(videoPath)) {
            return;
        }
        // The player and its listeners are made when none exists. The player is released when its
        // surface is destroyed, so each new surface gets a new player.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts automatically as soon as async preparation finishes.
                    mp.start();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                }
            });

            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();
                    // A square video counts as PORTRAIT.
                    videoType = videoHeight >= videoWidth ? VideoType.PORTRAIT : VideoType.LANDSCAPE;
                    Matrix matrix;
                    if (scaleType == ScaleType.CENTER_INSIDE) {
                        matrix = getCenterInsideMatrix();
                    } else if (scaleType == ScaleType.CENTER_CROP) {
                        matrix = getCenterCropMatrix();
                    } else {
                        matrix = getCenterInsideMatrix();
                    }
                    setTransform(matrix);
                    postInvalidate();
                }
            });
            // The stored volume is applied before preparing, so a setVolume call made before any
            // player existed still takes effect.
            mediaPlayer.setVolume(volume, volume);
            try {
                mediaPlayer.setDataSource(videoPath);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // On failure prepareAsync is never reached, and the player stays idle with nothing
                // shown.
                e.printStackTrace();
            }
        }
        // Runs on every surface callback, including when a player already exists, so the player
        // always draws to the current texture.
        mediaPlayer.setSurface(new Surface(surface));
    }

    private Matrix getCenterInsideMatrix() {
        Matrix matrix;
        // Example: 1920x1080 gives ratio 1.78. With viewSize 1080, h = 607 and the scale is (1,
        // 0.562). The frame is shifted down by (getHeight() - 607) / 2 to center it vertically.
        // This needs a known, nonzero videoHeight, so it is only called after a size report.
        float ratio = videoWidth * 1.0f / videoHeight;
        //宽视频
        if (ratio > 1) {
            int w = viewSize;
            int h = (int) (viewSize / ratio);
            matrix = new Matrix();
            matrix.postScale(w * 1.0f / viewSize, h * 1.0f / viewSize);
            matrix.postTranslate(0, (getHeight() - h) / 2);
        } else {
            //长视频
            int w = (int) (viewSize * ratio);
            int h = viewSize;
            matrix = new Matrix();
            matrix.postScale(w * 1.0f / viewSize, h * 1.0f / viewSize);
            matrix.postTranslate((getWidth() - w) / 2, 0);
        }
        return matrix;
    }

    private Matrix getCenterCropMatrix() {
        Matrix matrix;
        // Example: 720x1280 gives ratio 1.78, h = 1920 and scale (1, 1.78). The shift (getHeight()
        // - 1920) / 2 is negative and trims the overflow equally top and bottom. Wide videos take
        // the other branch, where the height fills the view and the width overflows.
        float ratio = videoHeight * 1.0f / videoWidth;
        //长视频
        if (ratio > 1) {
            int w = viewSize;
            int h = (int) (viewSize * ratio);
            matrix = new Matrix();
            matrix.postScale(w * 1.0f / viewSize, h * 1.0f / viewSize);
            matrix.postTranslate(0, (getHeight() - h) / 2);
        } else {
            //宽视频
            int w = (int) (viewSize / ratio);
            int h = viewSize;
            matrix = new Matrix();
            matrix.postScale(w * 1.0f / viewSize, h * 1.0f / viewSize);
            matrix.postTranslate((getWidth() - w) / 2, 0);
        }
        return matrix;
    }


    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Kept for any player created later and also applied to the live player, if one exists.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mediaPlayer != null) {
            // Nulling after release makes the next available surface create a fresh player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Returning true lets the view release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

}
