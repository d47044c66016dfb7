/*
 * Initial state before the GL surface exists, in which every action falls through to the ignoring
 * defaults.
 */
package com.galmelix.zhang.gles20.parent.state;

public class IdleState extends PlaybackState {

    public IdleState(PlaybackController controller, PlaybackContext shared) {
        super(controller, shared);
    }
}
