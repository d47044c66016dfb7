/*
 * Renders the flash and overlay transitions, branching on the three transition ids that
 * isCrossFade accepts. For the two flash ids, endLayer paints a full-canvas colour whose alpha
 * ramps up across the outgoing frames and down across the incoming ones. For the overlay id,
 * beginLayer opens an alpha layer that endLayer closes, so whatever is drawn in between fades in.
 * The paints, the cached full-canvas rect and the saved layer id are reused across frames, and the
 * needsBackground flag set before each frame decides whether the flash colour is reapplied.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.server.bean.film.Transition;
import cn.galvivo.server.handler.film.TransitionConfig;

/**
 * Renders the black flash, white flash and overlay transitions.
 */
public class FadeTransitionRenderer {

    /**
     * The transition handler sets this each frame to say whether the transition frame changed;
     * endLayer clears it again.
     */
    public void setNeedsBackground(boolean v) {
        needsBackground = v;
    }

    public boolean isCrossFade(Transition transition) {
        String id = transition.getId();
        return TransitionConfig.blackFlashId.equals(id)
                || TransitionConfig.whiteFlashId.equals(id)
                || TransitionConfig.overlayId.equals(id);
    }

    public void prepareTransition(Transition transition) throws SlideException {
    }

    public void drawFrame(Canvas canvas, Transition transition, int frameIndex) throws SlideException {
        String id = transition.getId();
        if (TransitionConfig.blackFlashId.equals(id) || TransitionConfig.whiteFlashId.equals(id)) {
            drawIntro(canvas, transition, frameIndex);
        } else if (TransitionConfig.overlayId.equals(id)) {
            drawStub(canvas, transition, frameIndex);
        }
    }

    public void beginLayer(Canvas canvas, Transition transition, int frameIndex) {
        String id = transition.getId();
        if (TransitionConfig.blackFlashId.equals(id) || TransitionConfig.whiteFlashId.equals(id)) {
            drawOutro(canvas, transition, frameIndex);
        } else if (TransitionConfig.overlayId.equals(id)) {
            beginFade(canvas, transition, frameIndex);
        }
    }

    public void endLayer(Canvas canvas, Transition transition, int frameIndex) {
        String id = transition.getId();
        if (TransitionConfig.blackFlashId.equals(id) || TransitionConfig.whiteFlashId.equals(id)) {
            fadeBackground(canvas, transition, frameIndex);
        } else if (TransitionConfig.overlayId.equals(id)) {
            endFade(canvas, transition, frameIndex);
        }
        // Cleared after every frame, so the flash colour is only reapplied when a new frame sets
        // the flag again.
        needsBackground = false;
    }

    private void drawIntro(Canvas canvas, Transition transition, int frameIndex) {
    }

    private void drawOutro(Canvas canvas, Transition transition, int frameIndex) {
    }

    private void fadeBackground(Canvas canvas, Transition transition, int frameIndex) {
        if (fillPaint == null) {
            fillPaint = new Paint();
        }
        // When the flag is off, the paint keeps the colour set on an earlier frame and only its
        // alpha changes below.
        if (needsBackground) {
            int color = 0;
            if (TransitionConfig.blackFlashId.equals(transition.getId())) {
                color = 0xff000000;
            } else if (TransitionConfig.whiteFlashId.equals(transition.getId())) {
                color = 0xffffffff;
            }
            fillPaint.setColor(color);
        }
        // Alpha rises to 1 at the boundary frame and then falls. For example, with 10 outgoing and
        // 10 incoming frames, frame 5 gives 0.5 (alpha 127), frame 10 gives 1, and frame 15 gives
        // 1 - 5/10 = 0.5.
        float colorAlpha = frameIndex <= transition.getLastFrameCount()
                ? 1.f * frameIndex / transition.getLastFrameCount()
                : 1.f - 1.f * (frameIndex - transition.getLastFrameCount()) / transition.getNextFrameCount();
        fillPaint.setAlpha((int) (colorAlpha * 255));
        // The rect takes its size from the first canvas seen and is reused for later frames.
        if (fullRect == null) {
            fullRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        canvas.drawRect(fullRect, fillPaint);
    }

    private void beginFade(Canvas canvas, Transition transition, int frameIndex) {
        if (layerPaint == null) {
            layerPaint = new Paint();
        }
        // For example, frame 3 of 12 incoming frames gives 0.25, so the layer is composited at
        // alpha 63 when endFade restores it.
        float alpha = 1.f * frameIndex / transition.getNextFrameCount();
        layerPaint.setAlpha((int) (alpha * 255));
        saveLayerId = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), layerPaint,
                Canvas.ALL_SAVE_FLAG);
    }

    private void endFade(Canvas canvas, Transition transition, int frameIndex) {
        // saveLayerId comes from the most recent beginFade, so beginLayer must run on the same
        // canvas before endLayer.
        canvas.restoreToCount(saveLayerId);
    }

    private void drawStub(Canvas canvas, Transition transition, int frameIndex) {
    }

    private Paint fillPaint;
    private Rect fullRect;
    private Paint layerPaint;
    private int saveLayerId;
    private boolean needsBackground = true;
}
