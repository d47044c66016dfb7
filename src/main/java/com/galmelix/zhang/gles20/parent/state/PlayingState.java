/*
 * Plays the prepared sections one frame per draw() call. Each frame takes the content decoded
 * ahead (or decodes it now), reports progress, waits to hold the frame rate unless encoding, draws
 * through the controller, reads pixels back when encoding, and then either finishes, switches to
 * the next section's already-preparing decoder, or decodes the following frame ahead. The current
 * and next sections with their decoders, the section index and the global frame offset live in
 * PlaybackContext.
 */
package com.galmelix.zhang.gles20.parent.state;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.galmelix.zhang.gles20.encoder.VideoEncoder;
import com.galmelix.zhang.gles20.utils.GLESException;
import com.galmelix.zhang.gles20.utils.Logger;
import com.galmelix.zhang.gles20.utils.TypeStop;

import java.nio.ByteBuffer;

public class PlayingState extends PlaybackState {
    public PlayingState(PlaybackController controller, PlaybackContext shared) {
        super(controller, shared);
    }

    @Override
    public void draw() {
        Logger.log("draw " + getClass().getSimpleName());
        drawFrame();
    }

    @Override
    public void pause() {
        Logger.log("pause " + getClass().getSimpleName());
        // Stops the render loop and pauses the frame timer before handing over to PauseState.
        controller.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        shared.frameTimer.pause();
        controller.setState(controller.getPauseState());
    }

    @Override
    public boolean stop() {
        Logger.log("stop " + getClass().getSimpleName());
        // Only a flag: the thread drawing frames sees it after the current frame and ends playback
        // with the stop reason.
        shared.stopRequested = true;
        return true;
    }

    @Override
    public void decodeNextFrame() {
        // repeatCount is the section's position, bumped here, and the frame decoded ahead is kept
        // as nextContent for the next drawFrame.
        shared.currentSection.setRepeatCount(shared.currentSection.getRepeatCount() + 1);
        shared.currentSection.setNextContent(shared.decoder.decodeFrame(5, shared.frameOffset, shared));
    }

    public void drawFrame() {
        // Nothing happens without a current section, with an index of zero or less, or once
        // repeatCount has reached index. E.g. with index 3 and repeatCount starting at 0, frames
        // are drawn at repeatCount 0, 1 and 2, and the section ends after the third.
        if (shared == null || shared.currentSection == null || shared.currentSection.getIndex() <= 0
                || shared.currentSection.getRepeatCount() >= shared.currentSection.getIndex()) {
            return;
        }
        running = true;
        // Uses the frame decoded ahead when there is one; otherwise decodes synchronously.
        if (shared.currentSection.getNextContent() != null) {
            shared.currentSection.setContent(shared.currentSection.getNextContent());
            shared.currentSection.setNextContent(null);
        } else {
            shared.currentSection.setContent(shared.decoder.decodeFrame(10, shared.frameOffset, shared));
        }
        if (shared.currentSection.getContent() != null) {
            try {
                controller.notifyProgress(shared.sectionIndex, shared.sections, shared.frameOffset, shared.totalFrames);
                waitFrameTiming();
                long startTime = System.currentTimeMillis();
                controller.startPlayback();
                Logger.log("section: " + shared.sectionIndex + ",frame: " + shared.currentSection.getRepeatCount() + " draw cost: " + (System.currentTimeMillis() - startTime) + " ms");
                // Reached only when startPlayback returns normally, so a failed draw leaves the
                // offset unchanged.
                shared.frameOffset++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.log("frameContent invalid");
        }
        // The readback for the encoder happens whether or not this frame had content.
        encodeFrame();
        running = false;
        // A stop request wins, then the end of the section, then thumbnail-only mode, which ends
        // after one frame; otherwise the next frame is decoded ahead.
        if (shared.stopRequested) {
            finishPlayback(TypeStop.stop);
        } else if (shared.currentSection.getRepeatCount() == shared.currentSection.getIndex() - 1) {
            Logger.log("section: " + shared.sectionIndex + " finish");
            shared.decoder.initPrograms();
            if (shared.nextSection != null) {
                // Must advance before switchSection, which reads the sections at the new index.
                shared.sectionIndex++;
                switchSection();
            } else {
                Logger.log("section all finish");
                finishPlayback(TypeStop.complete);
            }
        } else if (shared.firstFrameOnly) {
            finishPlayback(TypeStop.showFirstFrame);
        } else {
            // Goes through getState() rather than this, so the call is ignored if the state
            // changed during the frame, for example to PauseState.
            controller.getState().decodeNextFrame();
        }
    }

    /**
     * Promotes the next decoder, already preparing asynchronously, to current and starts preparing
     * the one after it. awaitPrepared blocks until the promoted decoder is ready; if it fails,
     * playback ends with prepareFail. E.g. with 3 sections, moving to index 2 leaves no next
     * section, so nextSection and nextDecoder become null.
     */
    private void switchSection() {
        shared.currentSection = shared.sections.get(shared.sectionIndex);
        shared.decoder = shared.nextDecoder;
        boolean needNext = shared.sectionIndex < shared.sections.size() - 1;
        if (needNext) {
            shared.nextSection = shared.sections.get(shared.sectionIndex + 1);
            shared.nextDecoder = controller.createDecoder(shared.nextSection);
        } else {
            shared.nextSection = null;
            shared.nextDecoder = null;
        }
        if (shared.decoder.awaitPrepared()) {
            if (needNext) {
                shared.nextDecoder.prepareAsync();
            }
            controller.notifySections(shared.sections, shared.sectionIndex);
        } else {
            finishPlayback(TypeStop.prepareFail);
        }
    }

    /**
     * The sign of checkTimeout decides: zero or more means the frame is late by that many ms and
     * drawing goes on at once. Negative means it is early by -delay ms; normal playback then
     * sleeps the share computeSleep returns, while encoding never sleeps. E.g. delay -30 gives a
     * 30 ms gap, and the logged stoppage is 30 minus the sleep. markFrame records the frame in
     * every case.
     */
    private void waitFrameTiming() {
        long delay = shared.frameTimer.checkTimeout();
        if (delay >= 0) {
            Logger.log("section: " + shared.sectionIndex + ",frame: " + shared.currentSection.getRepeatCount() + " timeout: " + delay + " ms");
        } else if (delay < 0) {
            long delta = -delay;
            if (shared.encoding) {
                Logger.log("section: " + shared.sectionIndex + ",frame: " + shared.currentSection.getRepeatCount() + " timein: " + delta + " ms");
            } else {
                long sleep = shared.frameTimer.computeSleep(delta);
                Logger.log("section: " + shared.sectionIndex + ",frame: " + shared.currentSection.getRepeatCount() + " timein: " + delta + " ms, sleep: " + sleep + " ms, stoppage: " + (delta - sleep) + " ms");
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        shared.frameTimer.markFrame();
    }

    /**
     * With a VideoEncoder only the first call reads pixels and passes their bytes; once the buffer
     * exists, writeFrame gets null. Other encoders get a fresh RGBA readback every frame. A
     * GLESException is only logged, while other exceptions also reach the frame buffer's listener.
     */
    private void encodeFrame() {
        if (!shared.encoding) {
            return;
        }
        try {
            long start = System.currentTimeMillis();
            if (shared.frameBuffer.encoder instanceof VideoEncoder) {
                if (shared.frameBuffer.buffer == null) {
                    ByteBuffer buffer = shared.frameBuffer.acquireBuffer(shared.viewport);
                    GLES20.glReadPixels(0, 0, shared.viewport.width(), shared.viewport.height(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                    shared.frameBuffer.encoder.writeFrame(buffer.array());
                } else {
                    shared.frameBuffer.encoder.writeFrame(null);
                }
            } else {
                ByteBuffer buffer = shared.frameBuffer.acquireBuffer(shared.viewport);
                GLES20.glReadPixels(0, 0, shared.viewport.width(), shared.viewport.height(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                shared.frameBuffer.encoder.writeFrame(buffer.array());
            }
            Logger.log("section: " + shared.sectionIndex + ",frame: " + shared.currentSection.getRepeatCount() + " encode cost: " + (System.currentTimeMillis() - start) + " ms");
        } catch (GLESException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if (shared.frameBuffer.listener != null) {
                shared.frameBuffer.listener.onError(e);
            }
        }
    }
}
