/*
 * Routes each transition either to the flash and overlay renderer or to the general transition
 * renderer, depending on whether the former claims it. reset must run first, because it creates
 * both renderers. updateFrame tells both renderers whether the transition frame changed, and
 * renderOverlay opens a layer or mask that renderEnd then closes. startTransition prepares a
 * transition on a background thread and stores any failure for the next renderFrame to throw.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

import android.graphics.Canvas;

import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.render.handler.film.FrameInfo;
import cn.galvivo.server.bean.film.Transition;

/*
 * Dispatches the rendering of transitions to the fade renderer or the effect renderer.
 */
public class TransitionHandler {
    private Transition currentTransition;
    /**
     * Index of the last transition frame seen. It is -1 after reset, so the first transition frame
     * always counts as a change.
     */
    private int lastFrame = -1;
    private SlideException pendingError;
    private boolean frameChanged = true;

    public void reset() {
        lastFrame = -1;
        if (fadeRenderer == null) {
            fadeRenderer = new FadeTransitionRenderer();
        }
        if (otherRenderer == null) {
            otherRenderer = new TransitionRenderer();
        }
    }

    public boolean updateFrame(FrameInfo frameInfo) {
        // For example, after reset a frame with transitionIndex 0 gives true and records 0, and
        // the next call with index 0 gives false. A frame without a transition always gives false
        // and keeps the recorded index.
        frameChanged = frameInfo.getTransition() != null && frameInfo.transitionIndex != lastFrame;
        if (frameChanged) {
            lastFrame = frameInfo.transitionIndex;
        }
        fadeRenderer.setNeedsBackground(frameChanged);
        otherRenderer.setNeedsLoad(frameChanged);
        return frameChanged;
    }

    public void renderFrame(Canvas canvas, FrameInfo frameInfo) throws SlideException {
        // Rethrows a failure from the background preparation on the rendering thread.
        if (pendingError != null) {
            throw pendingError;
        }
        if (frameInfo.getTransition() == null || frameInfo.getTransitionFrame() < 0) {
            return;
        }
        if (fadeRenderer.isCrossFade(frameInfo.getTransition())) {
            fadeRenderer.drawFrame(canvas, frameInfo.getTransition(), frameInfo.getTransitionFrame());
        } else {
            otherRenderer.draw(canvas, frameInfo.getTransition(), frameInfo.getTransitionFrame());
        }
    }

    public void renderOverlay(Canvas canvas, FrameInfo frameInfo) {
        if (frameInfo.getTransition() == null || frameInfo.getTransitionFrame() < 0) {
            return;
        }
        if (fadeRenderer.isCrossFade(frameInfo.getTransition())) {
            fadeRenderer.beginLayer(canvas, frameInfo.getTransition(), frameInfo.getTransitionFrame());
        } else {
            otherRenderer.beginMask(canvas, frameInfo.getTransition(), frameInfo.getTransitionFrame());
        }
    }

    public void renderEnd(Canvas canvas, FrameInfo frameInfo) {
        if (frameInfo.getTransition() == null || frameInfo.getTransitionFrame() < 0) {
            return;
        }
        if (fadeRenderer.isCrossFade(frameInfo.getTransition())) {
            fadeRenderer.endLayer(canvas, frameInfo.getTransition(), frameInfo.getTransitionFrame());
        } else {
            otherRenderer.end(canvas, frameInfo.getTransition(), frameInfo.getTransitionFrame());
        }
        frameChanged = false;
    }

    public void startTransition(final Transition transition) {
        // Starting the transition that is already being prepared does nothing. Once its thread
        // finishes, currentTransition is cleared and the same transition may be started again.
        if (transition == null || currentTransition == transition) {
            return;
        }
        currentTransition = transition;
        Thread transitionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runTransition(transition);
                } catch (SlideException ex) {
                    pendingError = ex;
                }
                currentTransition = null;
            }
        });
        transitionThread.setPriority(Thread.NORM_PRIORITY);
        transitionThread.start();
    }

    private void runTransition(Transition nextTransition) throws SlideException {
        if (fadeRenderer.isCrossFade(nextTransition)) {
            fadeRenderer.prepareTransition(nextTransition);
        } else {
            otherRenderer.prepare(nextTransition);
        }
    }

    FadeTransitionRenderer fadeRenderer;
    TransitionRenderer otherRenderer;
}
