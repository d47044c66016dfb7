/*
 * Transition state set by finishPlayback while the stop is being reported; every action is ignored
 * here.
 */
package com.galmelix.zhang.gles20.parent.state;

public class ResumeState extends PlaybackState {

    public ResumeState(PlaybackController controller, PlaybackContext shared) {
        super(controller, shared);
    }
}
