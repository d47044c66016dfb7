/*
 * Plays a slide show by drawing frames from a SlideRenderHandler onto the view's canvas, and it
 * times its own redraws. start, pause, resume, stop and finish only change a mode field and some
 * timing fields, and onDraw then picks what to draw from that mode. While playing, each draw waits
 * until one frame interval after the previous frame, draws the frame at frameIndex, advances the
 * index and schedules the next invalidate. setRenderer has to be called first, because every
 * playing path uses the renderer.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.galvivo.modules.studio.util.slide.render.handler.SlideRenderHandler;

public class SlideShowView extends ImageView {
    private SlideRenderHandler renderer;
    // 0 = stopped, 1 = playing, 2 = paused, 3 = finished
    private int mode = 0;
    private long startTime = -1;
    private long pauseStart = -1;
    private long pauseElapsed = 0;
    final int drawMargin = 20;
    long frameInterval;
    PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    int frameIndex;
    long lastFrameTime;
    long waitTime;
    private boolean frameDrawn;

    private float widthRatio;
    private float heightRatio;

    Handler handler = new Handler();

    public SlideShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }

    }

    public void setRenderer(SlideRenderHandler renderer) {
        this.renderer = renderer;
        renderer.start();
        widthRatio = renderer.getWidthRatio();
        heightRatio = renderer.getHeightRatio();
        // The frame interval in milliseconds is 1000 divided by heightRatio, so a heightRatio of
        // 25 gives 40 ms between frames.
        frameInterval = (long) (1000F / heightRatio);
    }

    private void resetRenderer() {
        renderer.start();
    }

    public void start() {
        resetRenderer();
        mode = 1;
        resetState();
        invalidate();
    }

    public void finish() {
        mode = 3;
    }

    public void pause() {
        mode = 2;
        pauseStart = System.currentTimeMillis();
    }

    public void resume() {
        mode = 1;
        long diff = System.currentTimeMillis() - pauseStart;
        // Moves startTime forward by the length of the pause. For example, pausing at 10000 and
        // resuming at 12500 adds 2500.
        startTime += diff;
        // Redraws at once so playback continues straight after the pause.
        postInvalidate();
    }

    public void stop() {
        resetRenderer();
        mode = 0;
        resetState();
        invalidate();
    }

    public int getModeNow() {
        return mode;
    }

    public void setFrame(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }
        canvas.setDrawFilter(drawFilter);
        int saveCount = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        // In the finished mode nothing is drawn into the layer at all.
        if (mode != 3) {
            drawFrame(canvas);
        }
        canvas.restoreToCount(saveCount);
    }

    private void drawFrame(Canvas canvas) {

        if (mode == 0) {
            resetState();
            drawFrameAt(canvas, 0);
            return;
        }

        // Shows frameIndex - 1 because frameIndex was already advanced past the last frame drawn.
        // The result is clamped so it never goes below frame 0.
        if (mode == 2) {
            pauseElapsed = System.currentTimeMillis() - pauseStart;
            drawFrameAt(canvas, Math.max(0,frameIndex - 1));
            return;
        }

        if (mode == 3) {
            resetState();
            drawFrameAt(canvas, 0);
            return;
        }

        if (mode == 1) {
            System.out.printf("Start wait\n");
            System.out.println(System.currentTimeMillis());
            if (startTime <= 0) {
                startTime = System.currentTimeMillis();
            }

            if (lastFrameTime <= 0) {
                lastFrameTime = System.currentTimeMillis();
            }

            // If more than 10 ms remain, the draw sleeps and wakes 6 ms early. For example,
            // lastFrameTime 1000, an interval of 40 and a current time of 1020 give a wait of 20,
            // so it sleeps for 14 ms.
            waitTime = lastFrameTime + frameInterval - System.currentTimeMillis();
            System.out.println(waitTime);
            if (waitTime > 10) {
                try {
                    Thread.sleep(waitTime - 6);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            lastFrameTime = System.currentTimeMillis();
            frameDrawn = drawFrameAt(canvas, frameIndex);
            frameIndex++;
            // The remaining time is measured again from the new frame. When more than 20 ms are
            // left, the next redraw is posted 20 ms early, and that draw's own sleep covers the
            // rest; a wait of 35 gives a delay of 15.
            waitTime = lastFrameTime + frameInterval - System.currentTimeMillis();

            if (frameDrawn) {
                if (waitTime > 20) {
                    postInvalidateDelayed(waitTime - 20);
                } else {
                    System.out.println("Drawing wait time" + waitTime);
                    postInvalidate();
                }
            } else {
                // When renderFrame returns false, no further redraw is posted. Instead, once the
                // remaining wait passes, the mode becomes finished and renderer.finish is called.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mode = 3;
                        renderer.finish();
                    }
                }, waitTime);
            }
        }
    }

    /**
     * When the ratios differ, the output index is scaled by widthRatio/heightRatio and rounded.
     * renderer.currentFrame is set to the number of source frames skipped before the next output
     * frame. With 30/20, index 1 maps to 2 with currentFrame 0, and index 2 maps to 3 with
     * currentFrame 1.
     */
    private boolean drawFrameAt(Canvas canvas, int frameIndex) {
        int frameIndexReal = frameIndex;

        // Rescales the frame index when the two ratios differ
        if (widthRatio != heightRatio) {
            int tempFrameIndex = (int) (widthRatio / heightRatio * frameIndex + 0.5f);
            float ratio = widthRatio / heightRatio;
            renderer.currentFrame = (int) (ratio * (frameIndex + 1) + 0.5f) - tempFrameIndex - 1;

            frameIndexReal = tempFrameIndex;
        }
        return renderer.renderFrame(canvas, frameIndexReal);
    }

    /**
     * Setting startTime and lastFrameTime to -1 makes the next playing draw take the current time
     * as its new baseline.
     */
    private void resetState() {
        startTime = -1;
        frameIndex = 0;
        lastFrameTime = -1;
    }

}
