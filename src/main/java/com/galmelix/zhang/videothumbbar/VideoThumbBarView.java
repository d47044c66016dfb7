/*
 * Horizontal strip of video thumbnails that shades the ranges outside a left and right cursor and
 * scrolls with horizontal drags. onDraw splits the view into thumbCount slots of thumbDuration
 * each and draws the thumbnails overlapping the visible time window. Missing thumbnails load on
 * one background thread from videoParams.reader, go into a byte-limited LruCache keyed by start
 * time, and trigger a redraw. Touch moves shift the border and both cursors by one time delta and
 * report the new left border to the listener. Touch moves read videoParams, so setVideoParams must
 * run before the user drags.
 */
package com.galmelix.zhang.videothumbbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;

import cn.galvivo.renderer.VideoReader;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>
 * 横向视频选取进度条
 * <p>
 */
public class VideoThumbBarView extends View {
    private OnThumbBarListener listener;
    private VideoInfo2 videoParams;
    /**
     * One thread, so thumbnail loads run one at a time in request order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Start times already queued; a time is queued again only once refresh clears the set or its
     * thumbnail leaves the cache.
     */
    private Set<Float> pendingLoads = new HashSet<Float>();

    private Paint maskPaint;
    private Paint bitmapPaint;
    private int maskColor;
    private int leftCursorColor;
    private int rightCursorColor;

    /**
     * Number of thumbnail slots across the view width; setVideoParams splits duration across them.
     */
    private int thumbCount = 6;
    private float thumbDuration;
    /**
     * Time at the view's left edge; rightBorderTime is recomputed in onDraw as thumbCount slots of
     * time later.
     */
    private float leftBorderTime;
    private float rightBorderTime;
    /**
     * Cursor times are absolute; drawMask receives them as offsets from leftBorderTime.
     */
    private float leftCursorTime;
    private float rightCursorTime;
    private LruCache<Float, Bitmap> bitmapCache;

    private int viewWidth;
    private int viewHeight;
    private int thumbWidth;

    /**
     * Created in init on the constructing thread; cache evictions post their pendingLoads removals
     * to it.
     */
    private Handler handler;
    private String videoPath;

    public VideoThumbBarView(Context context) {
        super(context);
        init(context);
    }

    public VideoThumbBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoThumbBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * refresh runs first so the previous video's thumbnails are dropped; a duration of 60 with 6
     * slots gives thumbDuration 10.
     */
    public void setVideoParams(VideoInfo2 videoParams) {
        this.videoParams = videoParams;
        refresh();
        thumbDuration = videoParams.duration / thumbCount;
    }

    public void setLeftCursorColor(int leftCursorColor) {
        this.leftCursorColor = leftCursorColor;
    }

    public void setRightCursorColor(int rightCursorColor) {
        this.rightCursorColor = rightCursorColor;
    }

    public void setRightCursorTime(float rightCursorTime) {
        this.rightCursorTime = rightCursorTime;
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

    private void init(Context context) {
        handler = new Handler();
        setOnTouchListener(new TouchHandler());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size is read on each draw; nothing is drawn until the view is measured and video params
        // are set.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        if (videoParams == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        // Integer division: a 1000 px view with 6 slots gives 166 px slots, leaving 4 px unused on
        // the right.
        thumbWidth = viewWidth / thumbCount;
        rightBorderTime = leftBorderTime + thumbDuration * thumbCount;
        drawThumbs(canvas);
    }

    private void drawThumbs(Canvas canvas) {
        // Slot count is ceil(videoParams.height / thumbDuration); slot i covers i * thumbDuration
        // up to (i + 1) * thumbDuration.
        Double thumbCounts = Math.ceil(videoParams.height / thumbDuration);
        for (int i = 0; i < thumbCounts.intValue(); i++) {
            float thumbBegin = i * thumbDuration;
            float thumbEnd = (i + 1) * thumbDuration;
            // Only slots overlapping the window are fetched. With thumbDuration 10, borders 15 and
            // 75 and 166 px slots, slot 1 (10 to 20) is drawn at (10 - 15) / 10 * 166 = -83 px,
            // partly off the left edge.
            if (thumbBegin < rightBorderTime && thumbEnd > leftBorderTime) {
                Bitmap thumbBm = getThumbBitmap(thumbBegin);
                // A missing bitmap leaves its slot blank until the background load calls
                // postInvalidate.
                if (thumbBm != null) {
                    float thumbPosition = (thumbBegin - leftBorderTime) / thumbDuration * thumbWidth;
                    canvas.drawBitmap(thumbBm, thumbPosition, 0, getBmPaint());
                }
            }
        }
        // Shades from the left edge to the left cursor and from the right cursor to the right
        // border.
        drawMask(canvas, 0, leftCursorTime - leftBorderTime, maskColor);
        drawMask(canvas, rightCursorTime - leftBorderTime, rightBorderTime - leftBorderTime, maskColor);
    }

    private void drawMask(Canvas canvas, float begin, float end, int color) {
        // Offsets map to pixels by viewWidth / duration, so an offset equal to duration spans the
        // whole view.
        Float left = viewWidth * begin / videoParams.duration;
        Float right = viewWidth * end / videoParams.duration;
        Rect rectMask = new Rect(left.intValue(), 0, right.intValue(), viewHeight);
        canvas.drawRect(rectMask, getMaskPaint(color));
    }

    /**
     * One Paint is reused and recoloured on each call.
     */
    private Paint getMaskPaint(int color) {
        if (maskPaint == null) {
            maskPaint = new Paint();
        }
        maskPaint.setColor(color);
        return maskPaint;
    }

    private Paint getBmPaint() {
        if (bitmapPaint == null) {
            bitmapPaint = new Paint();
        }
        return bitmapPaint;
    }

    private Bitmap getThumbBitmap(float thumbTime) {
        // A miss returns null at once and queues a load; nothing is drawn for that slot this
        // frame.
        Bitmap thumbBm = getBmCache().get(thumbTime);
        if (thumbBm == null) {
            requestThumb(thumbTime);
        }
        return thumbBm;
    }

    private void requestThumb(final float thumbTime) {
        // Times below 0, above videoParams.height, or already pending are not queued.
        if (thumbTime >= 0 && thumbTime <= videoParams.height && !pendingLoads.contains(thumbTime)) {
            pendingLoads.add(thumbTime);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The frame at the thumbnail's start time, scaled to one thumbnail slot.
                    VideoReader reader = videoParams.reader;
                    if (reader == null) {
                        return;
                    }
                    Bitmap frame;
                    // Seek and read happen under the reader's lock so the two calls stay paired
                    // against other code locking the same reader.
                    synchronized (reader) {
                        reader.seekToCloset(thumbTime);
                        frame = reader.nextFrame();
                    }
                    if (frame == null) {
                        return;
                    }
                    // Scales to one slot once the view is measured; before that the frame is
                    // cached at its own size.
                    if (thumbWidth > 0 && viewHeight > 0) {
                        frame = Bitmap.createScaledBitmap(frame, thumbWidth, viewHeight, true);
                    }
                    // This runs on the loader thread, so the redraw is requested with
                    // postInvalidate.
                    getBmCache().put(thumbTime, frame);
                    postInvalidate();
                }
            });
        }
    }

    private LruCache<Float, Bitmap> getBmCache() {
        if (bitmapCache == null) {
            // sizeOf is overridden to return each bitmap's byte count, so this limit counts
            // bytes.
            bitmapCache = new LruCache<Float, Bitmap>(1024 * 1024 * 10) {
                @Override
                protected int sizeOf(Float key, Bitmap value) {
                    return value.getByteCount();
                }

                @Override
                protected void entryRemoved(boolean evicted, final Float key, Bitmap oldValue, Bitmap newValue) {
                    // A thumbnail that leaves the cache is requested again when next drawn.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingLoads.remove(key);
                        }
                    });
                }
            };
        }
        return bitmapCache;
    }

    private void clearCache() {
        if (bitmapCache != null) {
            bitmapCache.evictAll();
        }
    }

    /**
     * Clears cached bitmaps and pending times, then deletes the directory at videoPath if one is
     * set.
     */
    public void refresh() {
        clearCache();
        pendingLoads.clear();
        deleteDir(videoPath);
    }

    /**
     * Deletes files and subdirectories recursively, then the directory itself; a blank path does
     * nothing, and a path that cannot be listed is deleted directly. Failed deletions are not
     * reported.
     */
    private void deleteDir(String dir) {
        if (EmptyCheckUtil.isBlankText(dir)) {
            return;
        }
        File dirFile = new File(dir);
        File[] files = dirFile.listFiles();
        if (files == null) {
            dirFile.delete();
            return;
        }
        try {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDir(dir + File.separator + file.getName());
                } else {
                    file.delete();
                }
            }
            dirFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Percent is a fraction of duration measured from leftBorderTime: with leftBorderTime 15,
     * duration 60 and 0.5, the cursor goes to 45.
     */
    public void setLeftCursorTimeByPercent(float percent) {
        leftCursorTime = leftBorderTime + videoParams.duration * percent;
        invalidate();
    }

    public void setRightCursorTimeByPercent(float percent) {
        rightCursorTime = leftBorderTime + videoParams.duration * percent;
        invalidate();
    }

    public float getDuration() {
        return videoParams.height;
    }

    /**
     * Adds time to the left cursor, then gives its offset from leftBorderTime as a fraction of
     * duration.
     */
    public float toPercent(float time) {
        return (leftCursorTime + time - leftBorderTime) / videoParams.duration;
    }

    public void setListener(OnThumbBarListener listener) {
        this.listener = listener;
    }

    public interface OnThumbBarListener {
        void onTouchDown(View view, float leftBorderTime);

        void onTouchMove(View view, float leftBorderTime);

        void onTouchUp(View view, float leftBorderTime);
    }

    /**
     * Moves are measured from the down point against values saved at ACTION_DOWN, so they do not
     * build on earlier moves.
     */
    class TouchHandler implements OnTouchListener {
        private float downLeftBorder;
        private float downRightBorder;
        private float downLeftCursor;
        private float downRightCursor;
        private float downX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downLeftBorder = leftBorderTime;
                    downRightBorder = rightBorderTime;
                    downLeftCursor = leftCursorTime;
                    downRightCursor = rightCursorTime;
                    if (listener != null) {
                        listener.onTouchDown(v, leftBorderTime);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (listener != null) {
                        listener.onTouchUp(v, leftBorderTime);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging right moves the window earlier: a 100 px drag on a 600 px view with
                    // 6 slots of 10 shifts time by 100 / 600 * 60 = 10.
                    float radio = (event.getX() - downX) / viewWidth;
                    float offset = radio * (thumbDuration * thumbCount);
                    leftBorderTime = downLeftBorder - offset;
                    // Clamped to 0, then to videoParams.height - videoParams.duration; the second
                    // clamp wins when that bound is negative.
                    if (leftBorderTime < 0) {
                        leftBorderTime = 0;
                    }
                    if (leftBorderTime > videoParams.height - videoParams.duration) {
                        leftBorderTime = videoParams.height - videoParams.duration;
                    }
                    // The clamped delta, not the raw offset, moves the right border and both
                    // cursors so they stay in step with the left border.
                    float deltaBorder = leftBorderTime - downLeftBorder;
                    rightBorderTime = downRightBorder + deltaBorder;
                    leftCursorTime = downLeftCursor + deltaBorder;
                    rightCursorTime = downRightCursor + deltaBorder;
                    invalidate();
                    if (listener != null) {
                        listener.onTouchMove(v, leftBorderTime);
                    }
                    break;
            }
            // Consuming every event, ACTION_DOWN included, keeps MOVE and UP events coming to this
            // listener.
            return true;
        }
    }
}
