/*
 * Starts a playback run: prepare() resets the shared context, stores the request, moves to
 * ImageState and finishes setup on a new thread. That thread computes frame counts, validates the
 * procedure, creates and prepares the current decoder, decodes the first frame ahead, starts
 * preparing the next section's decoder, notifies listeners and hands over to StartState. Between
 * steps it checks the aborted flag set by ImageState.stop, and both failure and abort go through
 * FailState to end playback.
 */
package com.galmelix.zhang.gles20.parent.state;

import android.opengl.GLSurfaceView;

import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.callback.SectionCallback;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.galmelix.zhang.gles20.utils.FrameTimer;
import com.galmelix.zhang.gles20.utils.Logger;
import com.galmelix.zhang.gles20.utils.ProcedureUtils;

public class PrepareState extends PlaybackState {

    public PrepareState(PlaybackController controller, PlaybackContext shared) {
        super(controller, shared);
    }

    @Override
    public void prepare(SectionCallback encodeTarget, SectionGroup procedure, int startIndex, boolean encoding, boolean firstFrameOnly, int bitRate) {
        Logger.log("prepare " + getClass().getSimpleName());
        shared.reset();
        shared.procedure = procedure;
        shared.sections = procedure.getSections();
        shared.startIndex = startIndex;
        shared.encoding = encoding;
        shared.firstFrameOnly = firstFrameOnly;
        shared.bitRate = bitRate;
        shared.encodeTarget = encodeTarget;

        // Empty sections or a start index past the end leave the state at PrepareState, which
        // encode reads as failure; e.g. 3 sections with startIndex 3 return here.
        if (!CollectionUtil.isNotEmpty(shared.sections) || shared.startIndex >= shared.sections.size()) {
            return;
        }
        controller.setState(controller.getImageState());
        // Without a thumbnail the render mode stays on-demand, so nothing spins until StartState
        // switches to continuous rendering.
        if (procedure.getThumbnail() != null) {
            controller.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
        new Thread() {
            @Override
            public void run() {
                prepareInBackground();
            }
        }.start();
    }

    private void prepareInBackground() {
        // frameOffset starts at the frames before startIndex, so progress counts across all
        // sections.
        shared.totalFrames = ProcedureUtils.INS.getTotalFrame(shared.procedure);
        shared.frameOffset = ProcedureUtils.INS.getOffsetFrame(shared.procedure, shared.startIndex);
        shared.sectionIndex = shared.startIndex;

        if (!controller.isValid(shared.procedure)) {
            controller.setState(controller.getFailState());
            controller.getState().stop();
            return;
        }

        if (abortIfStopped()) return;

        // Frame interval in ms after integer division, e.g. 30 fps gives 33.
        shared.frameTimer = new FrameTimer(1000 / shared.frameRate);
        shared.currentSection = shared.sections.get(shared.sectionIndex);
        shared.decoder = controller.createDecoder(shared.currentSection);
        // Thumbnail-only runs and the last section need no next decoder.
        boolean needNext = !shared.firstFrameOnly && shared.sectionIndex < shared.sections.size() - 1;
        if (needNext) {
            shared.nextSection = shared.sections.get(shared.sectionIndex + 1);
            shared.nextDecoder = controller.createDecoder(shared.nextSection);
        }
        // The current decoder must be ready before the first frame is decoded, so it is prepared
        // synchronously here, while the next one prepares asynchronously and is awaited in
        // PlayingState.switchSection.
        if (!shared.decoder.prepare(10)) {
            controller.setState(controller.getFailState());
            controller.getState().stop();
            return;
        }

        if (abortIfStopped()) return;

        // Stored as nextContent, which PlayingState.drawFrame uses before decoding anything
        // itself.
        shared.currentSection.setNextContent(shared.decoder.decodeFrame(5, shared.frameOffset, shared));

        if (abortIfStopped()) return;

        if (needNext) {
            shared.nextDecoder.prepareAsync();
        }

        if (abortIfStopped()) return;

        // Thumbnail-only runs skip the start notification.
        if (!shared.firstFrameOnly) {
            controller.notifyStart();
        }

        if (abortIfStopped()) return;

        controller.notifySections(shared.sections, shared.sectionIndex);

        if (abortIfStopped()) return;

        // StartState.start switches to PlayingState with continuous rendering, so the GL thread
        // begins drawing frames.
        controller.setState(controller.getStartState());
        controller.getState().start();
    }

    /**
     * An abort goes through FailState.stop, so it is reported as prepareFail just like a failed
     * preparation.
     */
    private boolean abortIfStopped() {
        if (shared.aborted) {
            controller.setState(controller.getFailState());
            controller.getState().stop();
            return true;
        }
        return false;
    }
}
