/*
 * draw() only marks the shared drawing flag around two timing logs, and stop() waits for that flag
 * to clear, then returns to PrepareState. Its stop returns false, so waitForStop does not poll
 * afterwards.
 */
package com.galmelix.zhang.gles20.parent.state;

import com.galmelix.zhang.gles20.utils.Logger;

public class WaitState extends PlaybackState {
    public WaitState(PlaybackController controller, PlaybackContext shared) {
        super(controller, shared);
    }

    @Override
    public void draw() {
        shared.drawing = true;
        long startTime = System.currentTimeMillis();
        Logger.log("decode cost: " + (System.currentTimeMillis() - startTime) + " ms");
        startTime = System.currentTimeMillis();
        Logger.log("draw cost: " + (System.currentTimeMillis() - startTime) + " ms");
        shared.drawing = false;
    }

    @Override
    public boolean stop() {
        // Polls every 10 ms, with no limit, while a draw is in progress.
        while (shared.drawing) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        controller.setState(controller.getPrepareState());
        return false;
    }
}
