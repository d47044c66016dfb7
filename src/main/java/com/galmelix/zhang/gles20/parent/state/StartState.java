/*
 * Ready state entered after preparation; start() turns on continuous rendering and switches to
 * PlayingState.
 */
package com.galmelix.zhang.gles20.parent.state;

import com.galmelix.zhang.gles20.utils.Logger;

public class StartState extends PlaybackState {
    public StartState(PlaybackController controller, PlaybackContext shared) {
        super(controller, shared);
    }

    @Override
    public void start() {
        Logger.log("start " + getClass().getSimpleName());
        switchToPlaying();
    }
}
