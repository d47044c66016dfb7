/*
 * Base for every playback state: each action defaults to logging that it is ignored, and stop()
 * returns false so waitForStop does not wait. Subclasses override only the actions valid in their
 * state and use the two helpers to start playing or to end playback.
 */
package com.galmelix.zhang.gles20.parent.state;

import android.opengl.GLSurfaceView;

import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.callback.SectionCallback;
import com.galmelix.zhang.gles20.utils.Logger;
import com.galmelix.zhang.gles20.utils.TypeStop;

public abstract class PlaybackState {

    protected PlaybackController controller;
    protected PlaybackContext shared;

    // 运行状态
    protected boolean running = false;

    public PlaybackState(PlaybackController controller, PlaybackContext shared) {
        this.controller = controller;
        this.shared = shared;
    }

    protected void logIgnored(String action) {
        Logger.log(action + " " + getClass().getSimpleName() + " ignore");
    }

    public void prepare(SectionCallback encodeTarget, SectionGroup procedure, int startIndex, boolean encoding, boolean firstFrameOnly, int bitRate) {
        logIgnored("prepare");
    }

    public void start() {
        logIgnored("start");
    }

    public void draw() {
        logIgnored("draw");
    }

    public void decodeNextFrame() {
        logIgnored("decodeNextFrame");
    }

    public void pause() {
        logIgnored("pause");
    }

    public boolean stop() {
        logIgnored("stop");
        return false;
    }

    /**
     * Continuous rendering makes the GL thread call onDrawFrame repeatedly, and PlayingState turns
     * each call into one frame.
     */
    protected void switchToPlaying() {
        controller.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        controller.setState(controller.getPlayingState());
    }

    /**
     * Switches to ResumeState first so further draws are ignored, then reports the stop on a new
     * thread and only afterwards returns to PrepareState; waitForStop relies on that last step to
     * know the cleanup is done.
     */
    protected void finishPlayback(final TypeStop action) {
        controller.setState(controller.getResumeState());
        controller.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        new Thread() {
            @Override
            public void run() {
                controller.stop(action);
                controller.setState(controller.getPrepareState());
            }
        }.start();
    }
}
