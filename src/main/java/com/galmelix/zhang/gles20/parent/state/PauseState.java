/*
 * Paused state entered from PlayingState.pause: start() resumes continuous playback, and stop()
 * ends playback with the pause reason.
 */
package com.galmelix.zhang.gles20.parent.state;

import com.galmelix.zhang.gles20.utils.Logger;
import com.galmelix.zhang.gles20.utils.TypeStop;

public class PauseState extends PlaybackState {

    public PauseState(PlaybackController controller, PlaybackContext shared) {
        super(controller, shared);
    }

    @Override
    public void start() {
        Logger.log("start " + getClass().getSimpleName());
        switchToPlaying();
    }

    @Override
    public boolean stop() {
        Logger.log("stop " + getClass().getSimpleName());
        finishPlayback(TypeStop.pause);
        // True makes waitForStop wait for the finishing thread to reach PrepareState.
        return true;
    }
}
