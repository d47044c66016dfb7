/*
 * Draws a row of six video thumbnails across the view's width and dims the parts before the left
 * cursor time and after the right cursor time. onDraw computes the slot width and end time from
 * videoParams, then asks the memory cache for each slot's bitmap. A cache miss queues a load on a
 * single worker thread, which first tries a JPEG cached on disk and otherwise decodes a frame from
 * videoParams.reader. The worker stores the result in memory and on disk, then calls
 * postInvalidate so the next draw shows it. setVideoParams must run before drawing, and release
 * closes the reader and empties the cache.
 */
package cn.galvivo.modules.album_new.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.View;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.short_film.event.ThumbLoadFinishEvent;
import cn.galvivo.util.ImageUtil;

import com.blankj.utilcode.util.ImageUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.galmelix.zhang.videothumbbar.VideoInfo2;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class VideoCropThumbBarView extends View {
    private VideoInfo2 videoParams;

    //缩略图
    private int frameCount = 6;

    private int viewWidth;
    private int viewHeight;
    private int frameWidth;

    /**
     * Gap between slot start times, set in setVideoParams as duration / frameCount; with a
     * duration of 12 and 6 frames, slots start at 0, 2, 4, 6, 8 and 10.
     */
    private float frameInterval;

    //视频起止时间点
    private float leftBorderTime = 0f;
    /**
     * Recomputed on every draw as leftBorderTime plus videoParams.height; it is also the divisor
     * when times are mapped to x positions.
     */
    private float rightBorderTime;
    //cursor位置
    private float leftCursorTime;
    private float rightCursorTime;
    private int maskColor;

    private Paint maskPaint;
    private Paint bmPaint;

    /**
     * Keyed by slot time in the same units as frameInterval; filled from the worker thread and
     * read on the UI thread.
     */
    private LruCache<Float, Bitmap> bmCache;
    /**
     * One worker thread, so thumbnail loads run one after another in the order they were queued.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Times whose load has already been queued, so repeated draws during a load do not queue
     * duplicates.
     */
    private Set<Float> loadingTimes = new HashSet<>();

    public VideoCropThumbBarView(Context context) {
        super(context);
    }

    public VideoCropThumbBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoCropThumbBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public float getLeftCursorTime() {
        return leftCursorTime;
    }

    public float getRightCursorTime() {
        return rightCursorTime;
    }

    public float getLeftBorderTime() {
        return leftBorderTime;
    }

    public float getRightBorderTime() {
        return rightBorderTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size is read again on each draw; until layout gives a positive size nothing is drawn.
        // Example: a width of 600 gives frameWidth 100.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        //绘制缩略图
        if (videoParams != null && viewWidth > 0 && viewHeight > 0) {
            frameWidth = viewWidth / frameCount;
            rightBorderTime = leftBorderTime + videoParams.height;

            drawThumbs(canvas);
        }
    }

    private void drawThumbs(Canvas canvas) {
        //绘制缩略图
        for (int i = 0; i < frameCount; i++) {
            float t = i * frameInterval;
            // Slots outside [leftBorderTime, rightBorderTime) are skipped; a slot whose bitmap is
            // not loaded yet stays empty until the worker's postInvalidate triggers another draw.
            if (t >= leftBorderTime && t < rightBorderTime) {
                Bitmap bm = getThumb(t);
                if (bm != null) {
                    canvas.drawBitmap(bm, i * frameWidth, 0, getBmPaint());
                    // Posted on every draw in which the last slot has its bitmap, so subscribers
                    // can receive it more than once.
                    if (i == frameCount - 1) {
                        EventBus.getDefault().post(new ThumbLoadFinishEvent(""));
                    }
                }
            }
        }
        //绘制遮罩
        drawMask(canvas, 0, leftCursorTime - leftBorderTime, maskColor);
        // This mask runs from the right cursor to the end; the one above runs from the start to
        // the left cursor, both measured relative to leftBorderTime.
        drawMask(canvas, rightCursorTime - leftBorderTime, rightBorderTime - leftBorderTime, maskColor);
    }

    private void drawMask(Canvas canvas, float start, float end, int color) {
        // Times map to x as viewWidth * time / rightBorderTime: with width 600, end time 10 and
        // left cursor 2, the left mask spans x 0 to 120; intValue drops the fractions.
        Float leftX = viewWidth * start / rightBorderTime;
        Float rightX = viewWidth * end / rightBorderTime;
        canvas.drawRect(new Rect(leftX.intValue(), 0, rightX.intValue(), viewHeight), getMaskPaint(color));
    }

    private Paint getMaskPaint(int color) {
        if (maskPaint == null) {
            maskPaint = new Paint();
        }
        maskPaint.setColor(color);
        return maskPaint;
    }

    private Paint getBmPaint() {
        if (bmPaint == null) {
            bmPaint = new Paint();
        }
        return bmPaint;
    }

    private Bitmap getThumb(float time) {
        // On a miss this queues the load and returns null, so callers must cope with a missing
        // bitmap on this pass.
        Bitmap bitmap = getBmCache().get(time);
        if (bitmap == null) {
            loadThumb(time);
        }
        return bitmap;
    }

    private String getThumbPath(String videoPath, float time) {
        // The dot in the time becomes %, so time 2.0 gives a name ending in _2%0.jpg under the
        // video_thumb folder.
        return AppConfig.tmpDir + "video_thumb/" + videoPath + "_" + String.valueOf(time).replace(".", "%") + ".jpg";
    }

    private File getCachedThumbFile(String videoPath, float time) {
        String imagePath = getThumbPath(videoPath, time);
        if (CollectionUtil.isNotEmpty(imagePath) && new File(imagePath).exists()) {
            return new File(imagePath);
        }
        return null;
    }

    private void saveThumb(Bitmap bitmap, String videoPath, float time) {
        String imagePath = getThumbPath(videoPath, time);
        ImageUtil.INS.saveBitmapToFile(bitmap, imagePath, 80);
    }


    private void loadThumb(final float time) {
        // Times below 0 or past the duration are never loaded.
        if (time < 0 || time > videoParams.height) {
            return;
        }
        //说明正在加载则跳过
        if (loadingTimes.contains(time)) {
            return;
        }
        loadingTimes.add(time);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Disk cache comes first: a JPEG saved by an earlier decode for the same thumbPath
                // and time is put into memory and the view redrawn without touching the reader.
                if (CollectionUtil.isNotEmpty(videoParams.thumbPath)) {
                    File cachedThumbFile = getCachedThumbFile(videoParams.thumbPath, time);
                    if (cachedThumbFile != null && getContext() != null) {
                        if (cachedThumbFile.exists()) {
                            Bitmap fileBmp = ImageUtils.getBitmap(cachedThumbFile);
                            getBmCache().put(time, fileBmp);
                            postInvalidate();
                            return;
                        }
                    }
                }

                if (videoParams.reader == null) {
                    return;
                }

                // Decoding holds the reader's lock, the same one closePlayer takes, and the null
                // check is repeated inside because closePlayer nulls the field while holding it.
                synchronized (videoParams.reader) {
                    if (videoParams.reader != null) {
                        videoParams.reader.seekToCloset(time);
                        Bitmap bmp = videoParams.reader.nextFrame();
                        if (bmp != null) {
                            // Scaled to the slot width and view height from the last onDraw, with
                            // videoParams.width as an extra argument.
                            Bitmap fulledBmp = ImageUtil.INS.getfitXYImage(bmp, frameWidth, viewHeight, videoParams.width);
                            getBmCache().put(time, fulledBmp);
                            if (CollectionUtil.isNotEmpty(videoParams.thumbPath)) {
                                saveThumb(fulledBmp, videoParams.thumbPath, time);
                            }
                            postInvalidate();
                        }
                    }
                }
            }
        });
    }


    /**
     * 设置左cursor位置
     */
    public void setLeftCursorTimeByPercent(float percent) {
        // percent is a fraction of rightBorderTime: with an end time of 10, 0.25 puts the cursor
        // at 2.5.
        leftCursorTime = leftBorderTime + rightBorderTime * percent;
        invalidate();
    }

    /**
     * 设置右cursor位置
     */
    public void setRightCursorTimeByPercent(float percent) {
        rightCursorTime = leftBorderTime + rightBorderTime * percent;
        invalidate();
    }

    private LruCache<Float, Bitmap> getBmCache() {
        if (bmCache == null) {
            bmCache = new LruCache<>(10 * 1024 * 1024);
        }
        return bmCache;
    }

    private void clearCache() {
        if (bmCache != null) {
            bmCache.evictAll();
        }
    }

    /**
     * 获取当前帧截图
     */
    public String captureFrame(int rotation) {
        String imagePath = null;
        Bitmap bitmap = null;
        // Picks the first slot whose start time is strictly after the left cursor: interval 2 and
        // cursor 3 pick the slot at 4. If no slot qualifies or its bitmap is missing, it falls
        // back to the slot at 0.
        for (int i = 0; i < frameCount; i++) {
            float t = i * frameInterval;
            if (t > leftCursorTime) {
                bitmap = getThumb(t);
                break;
            }
        }
        if (bitmap == null) {
            bitmap = getThumb(0 * frameInterval);
        }
        // getThumb only reads memory, so if neither bitmap is loaded yet nothing is saved and null
        // is returned.
        if (bitmap != null) {
            File file = new File(AppConfig.shortFilmDir);
            if(!file.exists()){
                file.mkdirs();
            }
            // File name is the current time in milliseconds; a non-zero rotation saves a rotated
            // copy instead of the cached bitmap, and a failed save also returns null.
            imagePath = AppConfig.shortFilmDir + System.currentTimeMillis() + ".jpg";
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            boolean suc = ImageUtil.INS.saveBitmapToFile(bitmap, imagePath, 80);
            if (!suc) {
                imagePath = null;
            }
        }
        return imagePath;
    }

    /**
     * 释放资源
     */
    public void release() {
        // Closes the reader before clearing the cache; a load already queued on the worker then
        // finds reader null and stops, though it can still fill the cache from a disk file.
        closePlayer();
        clearCache();
    }


    public void setVideoParams(VideoInfo2 videoParams) {
        this.videoParams = videoParams;
        clearCache();
        // Clears bitmaps from a previous video and sets the slot spacing; this must run first,
        // because loadThumb and getDuration use videoParams without a null check.
        frameInterval = videoParams.height/ frameCount;
    }

    private void closePlayer() {
        if (videoParams != null) {
            if (videoParams.reader != null) {
                synchronized (videoParams.reader) {
                    if (videoParams.reader != null) {
                        videoParams.reader.close();
                        videoParams.reader = null;
                    }
                }
            }
        }
    }

    /**
     * Sets the cursor as an absolute time, unlike the ByPercent setters.
     */
    public void setLeftCursorTime(float leftCursorTime) {
        this.leftCursorTime = leftCursorTime;
        invalidate();
    }

    public void setRightCursorTime(float rightCursorTime) {
        this.rightCursorTime = rightCursorTime;
        invalidate();
    }

    public float getDuration() {
        return videoParams.height;
    }
}
