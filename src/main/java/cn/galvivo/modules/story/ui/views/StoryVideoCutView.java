/*
 * Draws a horizontal strip of video thumbnails, one per 5-unit span, over a timeline padded by
 * borderOffset before and after the video. A horizontal drag slides a fixed-width window
 * (leftBorderTime to rightBorderTime) along that timeline. onDraw recomputes the geometry from the
 * measured size, and drawFrames asks getFrame for each span's bitmap. A cache miss queues a decode
 * on one background thread, which seeks videoSource.reader, crops the frame, caches it and calls
 * postInvalidate to redraw. pendingTimes and the LruCache together keep a frame time from being
 * queued twice until its bitmap is evicted, and release closes the reader under its lock so that
 * later decodes return without caching.
 */
package cn.galvivo.modules.story.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;

import cn.galvivo.util.DebugLog;
import cn.galvivo.util.ImageUtil;

import com.galmelix.zhang.videothumbbar.VideoInfo2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StoryVideoCutView extends View {
    /**
     * Timeline units covered by one thumbnail; with visibleFrames at 6 the view spans 5 * 6 = 30
     * units, the same as windowDuration.
     */
    private final float frameSpan = 5.0f;
    /**
     * Visible window on the padded timeline; a drag moves both ends by the same amount, so right
     * minus left keeps its starting value of 30.
     */
    private float leftBorderTime = 0 ;
    private float rightBorderTime = 30;
    /**
     * Pixel width of one thumbnail, set in onDraw as viewWidth / visibleFrames; loadFrame crops
     * decoded frames to it.
     */
    private int frameWidth;
    private int visibleFrames = 6;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Paint bmPaint;
    private LruCache<Float, Bitmap> bitmapCache;
    /**
     * Frame times that are queued or already cached; loadFrame reads the set on the view's thread,
     * and a time is removed only when its bitmap leaves the cache.
     */
    private Set<Float> pendingTimes = new HashSet<>();
    private int viewWidth;
    private int viewHeight;
    private BorderListener listener;
    /**
     * Padding in timeline units before and after the video, recomputed on each draw from
     * getBorderTime.
     */
    private float borderOffset;
    private float timelineEnd;
    private int windowDuration = 30;
    private float selectDuration = 5;
    public VideoInfo2 videoSource;

    /**
     * With the defaults, (30 - 5) * 0.5 = 12.5, which is half of the window that the selected span
     * does not fill.
     */
    private float getBorderTime() {
        return (windowDuration - selectDuration) * 0.5f;
    }

    public TouchHandler touchHandler = new TouchHandler();

    /**
     * Takes effect on the next onDraw, which derives borderOffset from it.
     */
    public void setSelectDuration(float selectDuration) {
        this.selectDuration = selectDuration ;
    }

    public StoryVideoCutView(Context context) {
        super(context);
        setOnTouchListener(touchHandler);
    }

    public StoryVideoCutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(touchHandler);
    }

    public StoryVideoCutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(touchHandler);
    }

    public void setListener(BorderListener listener) {
        this.listener = listener;
    }

    /**
     * Records the window at ACTION_DOWN and places it relative to that start on every move, rather
     * than relative to the previous move.
     */
    class TouchHandler implements OnTouchListener {
        private float startX;
        private float startLeft;
        private float startRight;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    startLeft = leftBorderTime;
                    startRight = rightBorderTime;
                    if (listener != null) {
                        listener.onBorderPressed(leftBorderTime);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float currentX = event.getX();
                    // Converts pixels to timeline units: on a 600 px view, dragging 100 px right
                    // gives 100 / 600 * 30 = 5, which moves the window 5 units earlier.
                    float deltaTime = (currentX - startX) / viewWidth * (frameSpan * visibleFrames);
                    leftBorderTime = startLeft - deltaTime;

                    // Clamps the left end to the range 0 to videoSource.height + 2 * borderOffset
                    // - windowDuration; a height of 60 with a borderOffset of 12.5 gives a maximum
                    // of 55.
                    if (leftBorderTime < 0) leftBorderTime = 0;
                    if (leftBorderTime > videoSource.height + borderOffset * 2 - windowDuration)
                        leftBorderTime = videoSource.height + borderOffset * 2 - windowDuration;
                    if (listener != null) {
                        listener.onBorderDragged(leftBorderTime);
                    }
                    // Derived from the clamped left end, so the window keeps its width even when a
                    // clamp stopped the drag.
                    rightBorderTime = startRight + (leftBorderTime - startLeft);

                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    if (listener != null){
                        listener.onBorderReleased(leftBorderTime);
                        DebugLog.debugTagged("tag", "  leftBorderTime  " + leftBorderTime + "  rightBorderTime " + rightBorderTime);
                    }
                    break;
            }
            // Returning true consumes each event, so the view keeps receiving the MOVE and UP
            // events of the gesture.
            return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // These sizes and borderOffset are refreshed only here, so the touch handler uses the
        // values from the last draw.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        if (videoSource == null || viewWidth <= 0 || viewHeight <= 0) return;

        frameWidth = viewWidth / visibleFrames;
        borderOffset = getBorderTime();
        timelineEnd = videoSource.height + borderOffset;

        drawFrames(canvas);
    }

    private void drawFrames(Canvas canvas) {
        // One slot per 5-unit span of the video plus a leading and a trailing padding slot: a
        // height of 12 gives ceil(2.4) + 2 = 5 slots.
        int frameCount = (int) Math.ceil(videoSource.height / frameSpan) + 2;
        for (int i = 0; i < frameCount; i++) {
            float startTime, endTime;
            if (i == 0) {
                startTime = 0;
                endTime = borderOffset;
            } else if (i == frameCount - 1) {
                startTime = timelineEnd;
                endTime = timelineEnd + borderOffset;
            } else {
                startTime = borderOffset + (i - 1) * frameSpan;
                endTime = borderOffset + i * frameSpan;
            }
            if (startTime >= rightBorderTime || endTime <= leftBorderTime) continue;

            // Subtracting the padding makes the time relative to the video start; the leading slot
            // maps below zero, so getFrame returns null and nothing is drawn there.
            Bitmap bitmap = getFrame(startTime - borderOffset);
            if (bitmap == null) continue;

            float x = (startTime - leftBorderTime) / frameSpan * frameWidth; // 屏幕坐标
            // The last video slot can run past timelineEnd and is cut at that point: with a height
            // of 12 it starts at 22.5 and timelineEnd is 24.5, so 2 / 5 = 0.4 of the bitmap width
            // is drawn. The width is kept at no less than 1 because createBitmap rejects zero
            // widths.
            if (startTime + frameSpan > (float) timelineEnd) {
                float portion = ((float) timelineEnd - startTime) / frameSpan;
                int sw = (int) (bitmap.getWidth() * portion);
                if (sw < 0 || sw == 0) sw = 1;
                Bitmap frame = Bitmap.createBitmap(bitmap, 0, 0, sw, bitmap.getHeight());
                canvas.drawBitmap(frame, x, 0, getBmPaint());
            } else {
                canvas.drawBitmap(bitmap, x, 0, getBmPaint());
            }
        }
    }



    // Replays a drag from (startX, startY) toward (offsetX, offsetY) in up to 30 steps through the touch handler.
    public void simulateSwipe(float startX, float startY, float offsetX, float offsetY) {
        long time = SystemClock.uptimeMillis();
        List<MotionEvent> events = new ArrayList<>();
        MotionEvent downEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, startX, startY, 0);
        touchHandler.onTouch(this, downEvent);

        boolean reachedMaxDistance = false;
        // Splits the distance into 30 equal steps; going from x 100 to 400 gives 10 px per step,
        // and each move event comes 20 ms after the previous one.
        float stepX = (offsetX - startX) / 30.0f;
        float stepY = (offsetY - startY) / 30.0f;
        boolean decelerate = stepX < 0 || stepY < 0;
        boolean horizontal = Math.abs(stepY) > Math.abs(stepX);
        long eventTime = time;

        for (int i = 0; i < 30; i++) {
            float x = startX + stepX + (decelerate ? -0 : 0);
            float y = startY + stepY + (decelerate ? -0 : 0);

            // A coordinate that would pass its target is held at the target; reachedMaxDistance
            // takes its value from whichever of the two clamps ran last, and a true value ends the
            // loop early.
            if ((decelerate && x < offsetX) || (!decelerate && x > offsetX)) {
                x = offsetX;
                reachedMaxDistance = !horizontal;
            }
            if ((decelerate && y < offsetY) || (!decelerate && y > offsetY)) {
                y = offsetY;
                reachedMaxDistance = horizontal;
            }

            // Each step builds on the previous position by overwriting the parameters.
            startX = x;
            startY = y;
            eventTime += 20.0f;
            MotionEvent moveEvent = MotionEvent.obtain(time, eventTime, MotionEvent.ACTION_MOVE, startX, startY, 0);
            events.add(moveEvent);
            touchHandler.onTouch(this, moveEvent);
            if (reachedMaxDistance) {
                break;
            }
        }

        MotionEvent upEvent = MotionEvent.obtain(time, eventTime, MotionEvent.ACTION_UP, startX, startY, 0);
        touchHandler.onTouch(this, upEvent);
        // The events are recycled only after the UP has been handled, because the handler reads
        // each event synchronously.
        downEvent.recycle();
        for (int i = 0; i < events.size(); i++) {
            events.get(i).recycle();
        }
        upEvent.recycle();
    }

    private Paint getBmPaint() {
        if (bmPaint == null) {
            bmPaint = new Paint();
        }
        return bmPaint;
    }

    /**
     * Returns the cached bitmap or null; on a miss it queues a load, and the bitmap appears on a
     * later draw after postInvalidate.
     */
    private Bitmap getFrame(float time) {
        if (time < 0f || time > videoSource.height) {
            return null;
        }

        Bitmap bitmap = getBmCache().get(time);
        if (bitmap == null) {
            loadFrame(time);
        }
        return bitmap;
    }

    private void loadFrame(final float time) {
        if (time < 0f || time > videoSource.height) return;
        // Without this check, every redraw would queue the same time again while its decode is
        // still pending.
        if (pendingTimes.contains(time)) return;
        pendingTimes.add(time);
        // The single-thread executor runs decodes one at a time, in the order they were queued.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The reader serves as both the data source and the lock; releaseDecoder nulls it
                // under the same lock, so it is checked again once the lock is held.
                final Object lock = videoSource.reader;
                if (lock == null) return;

                synchronized (lock) {
                    if (videoSource.reader == null) return;

                    videoSource.reader.seekToTime(time);
                    Bitmap frame = videoSource.reader.nextFrame();
                    if (frame != null) {
                        Bitmap tmp = ImageUtil.INS.cropImageByCenterARGB4444(frame, frameWidth, viewHeight);
                        getBmCache().put(time, tmp);
                        // postInvalidate is used because this code runs off the view's thread.
                        postInvalidate();
                    }
                }
            }
        });
    }


    private LruCache<Float, Bitmap> getBmCache() {
        if (bitmapCache == null) {
            // sizeOf returns each bitmap's byte count, so this cap counts bytes.
            int cap = 10 * 1024 * 1024;
            bitmapCache = new LruCache<Float, Bitmap>(cap) {
                @Override
                protected int sizeOf(Float key, Bitmap value) {
                    return value.getByteCount();
                }

                // entryRemoved runs on whichever thread called put or evictAll, including the
                // decoding thread, so the removal is posted to the view's thread, where loadFrame
                // reads the set.
                @Override
                protected void entryRemoved(boolean evicted, final Float key, Bitmap oldValue, Bitmap newValue) {
                    // A frame that leaves the cache is loaded again when next drawn.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            pendingTimes.remove(key);
                        }
                    });
                }
            };
        }
        return bitmapCache;
    }

    /**
     * The reader is closed first so that queued decodes find it null and skip caching; evictAll
     * then clears pendingTimes through entryRemoved.
     */
    public void release() {
        releaseDecoder();
        clearCache();
    }

    private void clearCache() {
        if (bitmapCache != null) {
            bitmapCache.evictAll();
        }
    }

    private void releaseDecoder() {
        if (videoSource != null && videoSource.reader != null) {
            // Locking on the reader makes a decode in progress finish before close; the inner
            // check covers another thread nulling the reader while this one waited.
            synchronized (videoSource.reader) {
                if (videoSource.reader != null) {
                    videoSource.reader.close();
                    videoSource.reader = null;
                }
            }
        }
    }

    /**
     * Each callback receives the current leftBorderTime: on press, after each clamped move, and on
     * release.
     */
    public interface BorderListener {
        void onBorderPressed(float tl);
        void onBorderDragged(float tl);
        void onBorderReleased(float tl);
    }

}
