/*
 * Operations the states call on their owner: switching the current state and fetching the shared
 * state instances, changing the GL render mode, creating decoders, validating a procedure, drawing
 * the current frame, and forwarding start, section, progress and stop events.
 */
package com.galmelix.zhang.gles20.parent.state;

import com.galmelix.zhang.gles20.bean.FrameItem;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.parent.GLES20Decoder;
import com.galmelix.zhang.gles20.utils.GLESException;
import com.galmelix.zhang.gles20.utils.TypeStop;

import java.util.List;

public interface PlaybackController {
    /**
     * PlayingState calls this once per frame after pacing; if it throws, the exception is logged
     * and the frame offset is not advanced.
     */
    void startPlayback() throws GLESException;

    void notifyProgress(int sectionIndex, List<FrameItem> sections, int frameOffset, int totalFrames);

    void notifySections(List<FrameItem> sections, int sectionIndex);

    /**
     * Called on the background thread that finishPlayback starts, before the state returns to
     * PrepareState.
     */
    void stop(TypeStop type);

    boolean isValid(SectionGroup procedure);

    GLES20Decoder createDecoder(FrameItem sectionItem);

    void setRenderMode(int mode);

    PlaybackState getState();

    void setState(PlaybackState state);

    PrepareState getPrepareState();

    ImageState getImageState();

    PlayingState getPlayingState();

    PauseState getPauseState();

    ResumeState getResumeState();

    StartState getStartState();

    FailState getFailState();

    void notifyStart();
}
