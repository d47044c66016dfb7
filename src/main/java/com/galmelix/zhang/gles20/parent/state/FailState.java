/*
 * State entered when preparation fails or is aborted; its stop() ends playback with the
 * prepare-failure reason.
 */
package com.galmelix.zhang.gles20.parent.state;

import com.galmelix.zhang.gles20.utils.Logger;
import com.galmelix.zhang.gles20.utils.TypeStop;

public class FailState extends PlaybackState {

    public FailState(PlaybackController controller, PlaybackContext shared) {
        super(controller, shared);
    }

    @Override
    public boolean stop() {
        Logger.log("stop " + getClass().getSimpleName());
        finishPlayback(TypeStop.prepareFail);
        // Returning true makes waitForStop keep polling until the finishing thread restores
        // PrepareState.
        return true;
    }

}
