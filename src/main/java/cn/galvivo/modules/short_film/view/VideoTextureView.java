/*
 * Hosts a TextureView inflated from a layout and drives either an Android MediaPlayer (when isMp4
 * is true) or an IjkMediaPlayer, sending each playback call to whichever one isMp4 selects. The
 * picture is placed only through TextureView transform matrices. Once the player reports the video
 * size, the size callback applies a stored TransformState, or in header-crop mode the current
 * rotation, and tells the status listener whether the picture is portrait or landscape.
 * CENTER_INSIDE and CENTER_CROP use a screen-wide square, and CENTER_16_9 uses a screen-wide 16:9
 * box, with 90-degree rotation steps and vertical dragging of cropped portrait video. A workable
 * order is setIsMp4, then the listeners and setPreTransform, then setVideoPath, then start, which
 * attaches a Surface once the SurfaceTexture exists.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.galvivo.R;

import com.blankj.utilcode.util.ScreenUtils;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 全屏播放拥有3种变换模式
 * Scroll 在CENTER_INSIDE模式下不允许滑动
 */
public class VideoTextureView extends RelativeLayout implements View.OnTouchListener {
    public TextureView textureView;
    private Context context;
    private MediaPlayer mediaPlayer;
    private IjkMediaPlayer ijkPlayer;
    /**
     * Width over height of the CENTER_16_9 box; at 1080 px wide the box is (int)(1080 / 1.777…) =
     * 607 px high.
     */
    private float aspectRatio = 16 / 9f;
    /**
     * Picks the backend for every playback call: true uses mediaPlayer, false uses ijkPlayer;
     * prepareMediaPlayer creates only the one matching isMp4 at the time it runs.
     */
    private boolean isMp4;
    private ScaleType scaleType;
    private VideoType videoType;
    /**
     * Wraps the TextureView's SurfaceTexture; built by attachSurface and released by stop and
     * refreshSurface.
     */
    private Surface surface;
    private ImageView coverView;
    public VideoTextureView(Context context) {
        super(context);
        init(context);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Creates the selected player, or resets an existing one, so this must run before the listener
     * setters and playback calls, which dereference that player without a null check.
     */
    public void setIsMp4(boolean isMp4) {
        this.isMp4 = isMp4;
        prepareMediaPlayer();
    }

    private GestureDetector gestureDetector;
    private Handler handler;
    private VideoStatusListener statusListener;
    /**
     * Screen width read in init; used as the view width and, in CENTER_INSIDE and CENTER_CROP, as
     * the side of the square the matrices are computed for.
     */
    private int viewSize;
    private int videoHeight;
    private int videoWidth;
    private float zoom = 1;
    /**
     * Accumulated vertical drag added after the crop matrix; each apply method resets it to 0.
     */
    private float scrollX = 0;
    private float scrollY = 0;
    private int videoTop = -1;  // y 轴上偏移的距离
    private TransformState preTransform;  // 视频尺寸确定后应用该变换
    /**
     * When true, size changes and rotate() use the 16:9 header-crop matrices from
     * getRotatedMatrix, leave scaleType alone and skip the videoType transpose.
     */
    private boolean headerCropMode = false;
    /**
     * Playback state kept by this class; start attaches a Surface only from idle or stop.
     */
    private STATUS playbackStatus = STATUS.idle;

    /**
     * Read once when the class loads; the centering shifts use it, while sizes use viewSize, which
     * init reads from the same call.
     */
    private static int screenWidth = ScreenUtils.getScreenWidth();
    /**
     * Grows by 90 on each rotate() without wrapping; the matrices reduce it modulo 360.
     */
    private float rotation = 0;  // 总共的旋转角度

    public void setHeaderCropMode(boolean headerCropMode) {
        this.headerCropMode = headerCropMode;
    }

    /**
     * Inflates the layout into this view, finds the TextureView, starts in CENTER_INSIDE and sends
     * every touch on this view to the gesture detector; the Handler uses the constructing thread's
     * looper and serves only the surface retry.
     */
    private void init(Context context) {
        this.context = context;
        handler = new Handler();
        LayoutInflater.from(context).inflate(R.layout.view_video_textureview, this, true);
        textureView = (TextureView) findViewById(R.id.display_view);
        viewSize = ScreenUtils.getScreenWidth();
        scaleType = ScaleType.CENTER_INSIDE;
        gestureDetector = new GestureDetector(context, new GestureHandler());
        setOnTouchListener(this);
    }

    /**
     * Creates the player chosen by isMp4 and installs its size-changed listener only on first
     * creation; later calls just reset that player so a new data source can be set. The two
     * listener bodies apply the same logic through the two player APIs.
     */
    private void prepareMediaPlayer() {
        if (isMp4) {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        // Runs once the decoder knows the frame size, the first point where the
                        // matrices can be built, since they all divide by videoWidth and
                        // videoHeight; a square video counts as PORTRAIT.
                        videoWidth = mp.getVideoWidth();
                        videoHeight = mp.getVideoHeight();
                        videoType = videoHeight >= videoWidth ? VideoType.PORTRAIT : VideoType.LANDSCAPE;
                        // Without a preTransform nothing is applied here and the TextureView keeps
                        // stretching the frame over the whole view; only the video type is
                        // reported.
                        if (preTransform != null) {
                            // Header-crop mode keeps the current rotation and only redraws the
                            // 16:9 crop.
                            if (VideoTextureView.this.headerCropMode) {
                                Matrix matrix = getRotatedMatrix((int)rotation);
                                textureView.setTransform(matrix);
                                textureView.postInvalidate();
                            } else {
                                // The rotation comes from preTransform.mode and the layout case
                                // from preTransform.angle; any angle other than the three
                                // constants falls back to center inside.
                                rotation = preTransform.mode;
                                switch (preTransform.angle) {
                                    case TransformState.CENTER_16_9:
                                        scaleType = ScaleType.CENTER_16_9;
                                        applyCenter16x9();
                                        break;
                                    case TransformState.CENTER_CROP:
                                        applyCenterCrop();
                                        break;
                                    case TransformState.CENTER_INSIDE:
                                        applyCenterInside();
                                        break;
                                    default:
                                        applyCenterInside();
                                }
                                // rotation is a float, so 90 gives 1.0 % 2 = 1 and transposes,
                                // while 180 gives 0 and does not.
                                if (rotation / 90 % 2 != 0) {  // 旋转 90 或 270 度，宽高转置
                                    // 转置videoType
                                    if (videoType == VideoType.LANDSCAPE) videoType = VideoType.PORTRAIT;
                                    else videoType = VideoType.LANDSCAPE;
                                }
                            }
                        }
                        // Reported after any transpose, so listeners see the orientation as
                        // displayed.
                        if (statusListener != null) statusListener.onVideoTypeChanged(videoType);
                    }
                });
            } else {
                // Returning an existing player to its idle state lets setVideoPath call
                // setDataSource again.
                mediaPlayer.reset();
            }
        } else {
            if (ijkPlayer == null) {
                ijkPlayer = new IjkMediaPlayer();
                ijkPlayer.setScreenOnWhilePlaying(true);
                ijkPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
                        // Same flow as the MediaPlayer callback above, written against the
                        // IjkMediaPlayer listener signature; the two bodies have to be edited
                        // together to stay alike.
                        videoWidth = iMediaPlayer.getVideoWidth();
                        videoHeight = iMediaPlayer.getVideoHeight();
                        videoType = videoHeight >= videoWidth ? VideoType.PORTRAIT : VideoType.LANDSCAPE;
                        if (preTransform != null) {
                            if (VideoTextureView.this.headerCropMode) {
                                Matrix matrix = getRotatedMatrix((int)rotation);
                                textureView.setTransform(matrix);
                                textureView.postInvalidate();
                            } else {
                                rotation = preTransform.mode;
                                switch (preTransform.angle) {
                                    case TransformState.CENTER_16_9:
                                        scaleType = ScaleType.CENTER_16_9;
                                        applyCenter16x9();
                                        break;
                                    case TransformState.CENTER_CROP:
                                        applyCenterCrop();
                                        break;
                                    case TransformState.CENTER_INSIDE:
                                        applyCenterInside();
                                        break;
                                    default:
                                        applyCenterInside();
                                }
                                if (rotation / 90 % 2 != 0) {  // 旋转 90 或 270 度，宽高转置
                                    // 转置videoType
                                    if (videoType == VideoType.LANDSCAPE) videoType = VideoType.PORTRAIT;
                                    else videoType = VideoType.LANDSCAPE;
                                }
                            }
                        }
                        if (statusListener != null) statusListener.onVideoTypeChanged(videoType);
                    }
                });
            } else {
                ijkPlayer.reset();
            }
        }
    }


    /**
     * Builds the 16:9 header-crop matrix for a total rotation. 0 and 180 reuse the upright fill,
     * and 90 and 270 reuse the quarter-turn fill. The 180 and 270 cases add a half turn about the
     * box center, whose halves are integer divisions. Any remainder other than 0, 90, 180 or 270,
     * negative ones included, returns null.
     */
    private Matrix getRotatedMatrix(int degree) {
        // degree may exceed 360deg
        Matrix matrix;
        int viewSize = VideoTextureView.this.viewSize;
        int trueHeight = (int)(viewSize * 1f / aspectRatio);
        switch (degree % 360) {
            case 0:
                matrix =  getHeaderCropMatrixDegree0();
                break;
            case 90:
                matrix =  getHeaderCropMatrixDegree90();
                break;
            case 180:
                matrix =  getHeaderCropMatrixDegree0();
                matrix.postRotate(180f, viewSize / 2, trueHeight / 2);
                break;
            case 270:
                matrix =  getHeaderCropMatrixDegree90();
                matrix.postRotate(180f, viewSize / 2, trueHeight / 2);
                break;
            default:
                matrix =  null;
        }
        return matrix;
    }

    /**
     * Fills the box width and crops vertically, or fills the height and crops horizontally,
     * relative to the frame that TextureView stretches over the whole view. Example with viewSize
     * 1080 and a 720x1280 video: videoRatio 0.5625 < 1.777, box height 607, full height (int)(1080
     * / 0.5625) = 1920, y scale ≈ 3.16, videoTop (1920 − 607) / 2 = 656, so the picture shifts up
     * 656 px to centre it.
     */
    private Matrix getHeaderCropMatrixDegree0() {
        Matrix matrix = new Matrix();
        float videoRatio = videoWidth * 1f / videoHeight;
        if (videoRatio < aspectRatio) {
            int baseLength = (int) (viewSize / aspectRatio);  // view's height
            int finalLength = (int) (viewSize / videoRatio);
            matrix.postScale(1f, finalLength * 1f / baseLength);
            videoTop = (finalLength - baseLength) / 2;  // 这是转换到具体的像素后的平移，不再是基于view大小而言
            matrix.postTranslate(0, -videoTop);
        } else {  // center crop,one scale,one translate to center
            // Video wider than 16:9, e.g. 1920x960 (ratio 2): width (int)(607 · 2) = 1214, x scale
            // ≈ 1.12. Here videoTop holds the horizontal overflow (1214 − 1080) / 2 = 67, and the
            // picture shifts left by it.
            int baseLength = viewSize;
            int finalLength = (int) ((int) (viewSize / aspectRatio) * videoRatio);
            matrix.postScale(finalLength * 1f / baseLength, 1f);
            videoTop = (finalLength - baseLength) / 2;
            matrix.postTranslate(-videoTop, 0);
        }
        return matrix;
    }

    /**
     * Sizes the frame so that after a quarter turn about the box centre it spans the box width:
     * before turning it is viewSize · videoRatio wide and viewSize tall. Example 720x1280 on 1080:
     * x scale 607/1080 and y scale 1080/607. After the turn the picture is 1080 by 607, exactly
     * the box, so videoTop = (int)((607 − 607.5) / 2) = 0.
     */
    private Matrix getHeaderCropMatrixDegree90() {
        Matrix matrix = new Matrix();
        float videoRatio = videoWidth * 1f / videoHeight;
        if (videoRatio < aspectRatio) {
            int baseLengthX = viewSize;
            int baseLengthY = (int) (viewSize / aspectRatio);
            int finalLengthX = (int) (viewSize * videoRatio);
            int finalLengthY = viewSize;
            matrix.postScale(finalLengthX * 1f / baseLengthX, finalLengthY * 1f / baseLengthY);
            matrix.postTranslate((baseLengthX - finalLengthX) / 2, -(finalLengthY - baseLengthY) / 2);
            // The turn comes last, so scale and shift are expressed in the unrotated box and the
            // rotation pivots on its centre.
            matrix.postRotate(90f, baseLengthX / 2, baseLengthY / 2);
            videoTop = (int) (((finalLengthX * 1f - viewSize / aspectRatio) / 2));
        } else {  // center crop,one scale,one translate to center
            int baseLengthX = viewSize;
            int baseLengthY = (int) (viewSize / aspectRatio);
            int finalLengthX = (int) (viewSize * videoRatio);
            int finalLengthY = viewSize;
            matrix.postScale(finalLengthX * 1f / baseLengthX, finalLengthY * 1f / baseLengthY);
            matrix.postTranslate(-(finalLengthX - baseLengthX) / 2, -(finalLengthY - baseLengthY) / 2);
            matrix.postRotate(90f, baseLengthX / 2, baseLengthY / 2);
            videoTop = (int) (((finalLengthX * 1f - viewSize / aspectRatio) / 2));
        }
        return matrix;
    }
    /**
     * Keeps the cover so start hides it and pause shows it again; a click on it starts playback.
     */
    public void setImageViewCover(ImageView coverView) {
        this.coverView = coverView;
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // click cover to start playing
                VideoTextureView.this.start();
            }
        });
    }
    /**
     * Returns true for every event so the detector gets the full down-move-up sequence it needs to
     * recognise scrolls and taps.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 通过 Scroll 滑动
        gestureDetector.onTouchEvent(event);
        return true;
    }


    /**
     * 获取居中适应窗口的变换关系
     *
     * @return
     */
    private Matrix getCenterInsideMatrix() {
        // Scales the stretched frame back to the video's own aspect inside the square and centres
        // it along the short side. Example 1920x1080 on 1080: height (int)(1080 / 1.777) = 607,
        // scale (1, 0.562), shift down (1080 − 607) / 2 = 236. A square video takes the else
        // branch with scale 1 and no shift.
        Matrix matrix;
        float videoRatio = videoWidth * 1f / videoHeight;
        int finalVideoWidth, finalVideoHeight;
        if (videoRatio > 1) {  // 视频更宽
            finalVideoWidth = viewSize;
            finalVideoHeight = (int) (viewSize / videoRatio);
            matrix = new Matrix();
            matrix.postScale(finalVideoWidth * 1f / viewSize, finalVideoHeight * 1f / viewSize);
            matrix.postTranslate(0, (screenWidth - finalVideoHeight) / 2);
        } else {  // 视频更长
            finalVideoWidth = (int) (viewSize * videoRatio);
            finalVideoHeight = viewSize;  // 占满屏幕高度
            matrix = new Matrix();
            matrix.postScale(finalVideoWidth * 1f / viewSize, finalVideoHeight * 1f / viewSize);
            matrix.postTranslate((screenWidth - finalVideoWidth) / 2, 0);
        }
        return matrix;
    }

    /**
     * 获取居中裁剪时的变换
     *
     * @return
     */
    private Matrix getCenterCropMatrix() {
        // Fills the square on the short side and lets the long side overflow, centred; videoRatio
        // here is height over width. Example 720x1280 on 1080: height (int)(1080 · 1.777) = 1920,
        // videoTop (1920 − 1080) / 2 = 420, shifted up 420. For 1920x1080 the same 420 is the
        // horizontal overflow and the shift is to the left.
        Matrix matrix;
        float videoRatio = videoHeight * 1f / videoWidth;
        int finalVideoWidth, finalVideoHeight;
        if (videoRatio > 1) {  // 视频更长
            finalVideoWidth = viewSize;
            finalVideoHeight = (int) (viewSize * videoRatio);
            matrix = new Matrix();
            matrix.postScale(finalVideoWidth * 1f / viewSize, finalVideoHeight * 1f / viewSize);
            videoTop = (finalVideoHeight - screenWidth) / 2;  // 视频框高出屏幕部分
            matrix.postTranslate(0, -videoTop);
        } else {  // 视频更宽
            finalVideoWidth = (int) (viewSize / videoRatio);
            finalVideoHeight = viewSize;
            matrix = new Matrix();
            matrix.postScale(finalVideoWidth * 1f / viewSize, finalVideoHeight * 1f / viewSize);
            videoTop = (finalVideoWidth - screenWidth) / 2;
            matrix.postTranslate((screenWidth - finalVideoWidth) / 2, 0);
        }
        return matrix;
    }

    public void setVideoStatusListener(VideoStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public VideoType getVideoType() {
        return videoType;
    }

    /**
     * −1 after applyCenterInside; otherwise the overflow in px from the last crop matrix
     * (horizontal for wide video), minus any vertical drag.
     */
    public int getVideoTop() {
        return videoTop;
    }

    /**
     * The cast binds before %, so the int total is reduced to 0–359, e.g. 450 gives 90.
     */
    public int getDegree() {
        return (int) rotation % 360;
    }

    public void applyCenterInside() {
        // 重新设置 layout 以重置滚动
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Makes the view a screen-wide square, the size the inside and crop matrices assume.
        lp.width = lp.height = screenWidth;
        setLayoutParams(lp);

        scaleType = ScaleType.CENTER_INSIDE;
        Matrix matrix = getCenterInsideMatrix();
        // Rotation is applied after the fit, about the square's centre.
        matrix.postRotate(rotation, viewSize * 1f / 2, viewSize * 1f / 2);
        textureView.setTransform(matrix);
        textureView.postInvalidate();
        scrollY = 0;
        scrollX = 0;
        // −1 marks that nothing overflows in this mode.
        videoTop = -1;
    }

    public void applyCenterCrop() {
        // 重新设置 layout 以重置滚动
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = lp.height = screenWidth;
        setLayoutParams(lp);

        scaleType = ScaleType.CENTER_CROP;
        Matrix matrix = getCenterCropMatrix();
        matrix.postRotate(rotation, viewSize * 1f / 2, viewSize * 1f / 2);
        textureView.setTransform(matrix);
        textureView.postInvalidate();
        // videoTop keeps the overflow set by getCenterCropMatrix, and dragging restarts from the
        // centred position.
        scrollY = 0;
        scrollX = 0;
    }

    public void applyCenter16x9() {
        // 重新设置 layout 以重置滚动
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = screenWidth;
        // For 1080 px this is (int)(1080 / 1.777…) = 607 px, the box height the header-crop
        // matrices assume.
        lp.height = (int) (lp.width / aspectRatio);
        setLayoutParams(lp);
        scaleType = ScaleType.CENTER_16_9;
        Matrix matrix = getRotatedMatrix((int)rotation);
        textureView.setTransform(matrix);
        textureView.postInvalidate();
        scrollY = 0;
        scrollX = 0;
    }

    /**
     * Adds a quarter turn. In header-crop mode only the matrix is rebuilt and no listener is
     * called. Otherwise the orientation flips and the layout falls back to CENTER_INSIDE, whatever
     * scale type was active, before onLayoutChanged reports the new pair.
     */
    public void rotate() {
        if (headerCropMode) {
            rotation += 90;
            Matrix matrix = getRotatedMatrix((int)rotation);
            textureView.setTransform(matrix);
            textureView.postInvalidate();
            return;
        }
        if (videoType == VideoType.LANDSCAPE) videoType = VideoType.PORTRAIT;
        else videoType = VideoType.LANDSCAPE;
        rotation += 90;
        applyCenterInside();
        if (statusListener != null) {
            statusListener.onLayoutChanged(videoType, scaleType);
        }
    }

    /**
     * The same value goes to the left and right channels of the selected player.
     */
    public void setVolume(float video) {
        if (isMp4) mediaPlayer.setVolume(video, video);
        else ijkPlayer.setVolume(video, video);
    }

    /**
     * Resets or creates the player first, because setDataSource is only allowed in the idle state.
     * Preparation is asynchronous: readiness arrives through the listener given to
     * setOnPreparedListener, and the layout follows in the size callback. IO and state errors are
     * printed and swallowed, so a bad path leaves the player unprepared.
     */
    public void setVideoPath(String videoPath) {
        prepareMediaPlayer();
        if (isMp4) {
            try {
                mediaPlayer.setDataSource(videoPath);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            try {
                ijkPlayer.setDataSource(videoPath);
                ijkPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }


    public boolean isPlaying() {
        if (isMp4) {
            return mediaPlayer.isPlaying();
        }
        return ijkPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        if (isMp4) {
            return mediaPlayer.getCurrentPosition();
        } else {
            // IjkMediaPlayer returns a long; it is narrowed to int here and in getDuration.
            return (int) ijkPlayer.getCurrentPosition();
        }
    }

    public int getDuration() {
        if (isMp4) {
            return mediaPlayer.getDuration();
        } else {
            return (int) ijkPlayer.getDuration();
        }
    }

    /**
     * A Surface is attached only when coming from idle or stop; after pause the existing one is
     * reused.
     */
    public void start() {
        prepareSurfaceIfIdle();
        playbackStatus = STATUS.playing;
        if (isMp4) mediaPlayer.start();
        else ijkPlayer.start();
        if (coverView != null) coverView.setVisibility(GONE);
    }

    private void prepareSurfaceIfIdle() {
        if (playbackStatus == STATUS.idle || playbackStatus == STATUS.stop) {
            attachSurface();
        }
    }

    /**
     * The SurfaceTexture is null until the TextureView is attached and laid out, so this retries
     * every 50 ms on the handler for as long as it stays null; the player may already be started
     * by then.
     */
    private void attachSurface() {
        if (textureView.getSurfaceTexture() != null) {
            surface = new Surface(textureView.getSurfaceTexture());
            if (isMp4) mediaPlayer.setSurface(surface);
            else ijkPlayer.setSurface(surface);
        } else {
            // SurfaceTexture 尚未就绪，稍后重试
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    attachSurface();
                }
            }, 50);
        }
    }

    /**
     * Shows the cover again so a click on it resumes playback.
     */
    public void pause() {
        playbackStatus = STATUS.pause;
        if (isMp4) mediaPlayer.pause();
        else ijkPlayer.pause();
        if (coverView != null) coverView.setVisibility(VISIBLE);
    }

    public void seekTo(int i) {
        if (isMp4) mediaPlayer.seekTo(i);
        else ijkPlayer.seekTo(i);
    }

    /**
     * After stop the player has to be prepared again through setVideoPath before start; because
     * the status is stop, the next start attaches a fresh Surface in place of the released one.
     */
    public void stop() {
        playbackStatus = STATUS.stop;
        try {
            if (isMp4) mediaPlayer.stop();
            else ijkPlayer.stop();
            releaseSurface();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void releaseSurface() {
        if (surface != null) surface.release();
    }

    /**
     * Replaces the Surface with one built from the current SurfaceTexture, using the same 50 ms
     * retry.
     */
    public void refreshSurface() {
        releaseSurface();
        attachSurface();
    }

    /**
     * Stop and release sit in separate try blocks, so a stop that fails on state still lets the
     * player be released.
     */
    public void release() {
        try {
            if (isMp4) mediaPlayer.stop();
            else ijkPlayer.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        try {
            if (isMp4) mediaPlayer.release();
            else ijkPlayer.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener o) {
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {

    }


    /**
     * Takes effect only when isMp4 is true and mediaPlayer exists, so call it after setIsMp4.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener preparedListener) {
        if (isMp4) mediaPlayer.setOnPreparedListener(preparedListener);
    }

    /**
     * Ijk counterpart; ignored when isMp4 is true.
     */
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener preparedListener) {
        if (!isMp4) ijkPlayer.setOnPreparedListener(preparedListener);
    }

    /**
     * Read by the size callback, so it must be set before the video size arrives to shape the
     * first layout.
     */
    public void setPreTransform(TransformState de) {
        this.preTransform = de;
    }

    /**
     * When the video size arrives, mode becomes the rotation and angle selects the layout through
     * one of the three constants; setAngle stores into mode and setMode stores into angle.
     */
    public static class TransformState {
        public int angle;
        private int mode;
        public final static int CENTER_CROP = -2;
        public final static int CENTER_16_9 = -1;
        public final static int CENTER_INSIDE = -3;

        public void setAngle(int mode) {
            this.mode = mode;
        }

        public void setMode(int angle) {
            this.angle = angle;
        }
    }

    public enum VideoType {
        PORTRAIT, LANDSCAPE
    }

    public enum ScaleType {
        CENTER_INSIDE, CENTER_CROP, CENTER_16_9
    }

    /**
     * A single tap pauses only while playing; a drag moves cropped portrait video vertically.
     */
    class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (playbackStatus == STATUS.playing) {
                pause();
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        // view 变换后滚动
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // No dragging in CENTER_INSIDE, and only video that displays as PORTRAIT moves;
            // landscape passes through unchanged.
            if (scaleType == ScaleType.CENTER_INSIDE) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
            if (videoType == VideoType.PORTRAIT) {
                int scaledLength;  // 视频缩放至 view 宽度后纵向的长度
                float maxScrollY;
                float firstScale;  // 某个方向第一次缩放后
                switch (scaleType) {
                    case CENTER_CROP:
                        // At 0 or 180 degrees the width fits the view, at 90 or 270 the height
                        // does. Example 720x1280 upright: scale 1.5, scaledLength 1920, maxScrollY
                        // (1920 − 1080) / 2 = 420, matching the crop overflow.
                        if ((int)rotation / 90 % 2 == 0) {  // 横置
                            firstScale = viewSize * 1f / videoWidth;
                            scaledLength = (int) (videoHeight * firstScale);
                        } else {  // 竖置
                            firstScale = viewSize * 1f / videoHeight;
                            scaledLength = (int) (videoWidth * firstScale);
                        }
                        maxScrollY = Math.abs((scaledLength - viewSize) / 2);
                        // The integer halving happens before abs. A drag that would push the total
                        // past the overflow is dropped whole rather than clamped.
                        if (Math.abs(scrollY - distanceY) > maxScrollY) return super.onScroll(e1, e2, distanceX, distanceY);
                        // GestureDetector gives distanceY as previous minus current y, so
                        // subtracting it moves the picture with the finger.
                        scrollY -= distanceY;
                        // The base matrix is rebuilt on each event, which also resets videoTop to
                        // the centred overflow before the drag is subtracted.
                        Matrix matrixCrop = getCenterCropMatrix();
                        videoTop -= scrollY;
                        matrixCrop.postRotate(rotation, viewSize * 1f / 2, viewSize * 1f / 2);
                        // Translating after the rotation keeps the drag vertical on screen at any
                        // angle.
                        matrixCrop.postTranslate(0, scrollY);
                        textureView.setTransform(matrixCrop);
                        textureView.postInvalidate();
                        break;
                    case CENTER_16_9:
                        if ((int) rotation / 90 % 2 == 0) {
                            // 竖直
                            firstScale = viewSize * 1f / videoWidth;
                            scaledLength = (int) (videoHeight * firstScale);
                        } else {
                            firstScale = viewSize * 1f / videoHeight;
                            scaledLength = (int) (videoWidth * firstScale);
                        }
                        // Limit is half the scaled height minus the 16:9 box height; 720x1280 on
                        // 1080 gives (1920 − 607.5) / 2 = 656.25.
                        maxScrollY = Math.abs((scaledLength - viewSize / aspectRatio) / 2f);
                        if (Math.abs(scrollY - distanceY) > maxScrollY) return super.onScroll(e1, e2, distanceX, distanceY);
                        scrollY -= distanceY;
                        Matrix matrixCropTop = getRotatedMatrix((int)rotation);
                        videoTop -= scrollY;
                        // Added after getRotatedMatrix, whose rotation is already included, so the
                        // shift is in screen space.
                        matrixCropTop.postTranslate(0, scrollY);
                        textureView.setTransform(matrixCropTop);
                        textureView.postInvalidate();
                        break;
                    default:
                        break;
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Playback states kept by this class only; they are never read back from the player.
     */
    private enum STATUS {
        idle, playing, pause, stop;
    }

    /**
     * onVideoTypeChanged is called on every video size change; onLayoutChanged is called only from
     * rotate outside header-crop mode.
     */
    public interface VideoStatusListener {
        /**
         * 横竖屏变换
         */
        void onVideoTypeChanged(VideoType type);

        /**
         * 旋转后视频方向与缩放模式
         */
        void onLayoutChanged(VideoType videoType, ScaleType scaleType);
    }

}
