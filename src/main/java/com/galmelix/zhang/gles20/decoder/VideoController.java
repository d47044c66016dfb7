/*
 * Queues video tasks on the shared decode thread for one VideoSource, which every task from this
 * controller shares, and holds mute, loop and frame-rate settings set through its setters.
 */
package com.galmelix.zhang.gles20.decoder;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.io.File;

public class VideoController {
    private VideoSource videoSource = new VideoSource();

    private int frameCount = 0;
    private int loopCount = 0;
    private boolean muted = false;
    private boolean looping = true;

    private int frameRate = 5;

    public void start(float speed, int priority) {
        VideoTask task = new VideoTask(videoSource);
        task.option = VideoOption.start;
        task.priority = priority;
        task.speed = speed;

        DecodeThread.getInstance().offerTask(task);
    }

    public void stop() {

    }

    /**
     * Queues a start task with speed 0 rather than a task with the grab option.
     */
    public void grab(int priority) {
        start(0, priority);
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public VideoController(String url) {
        if (CollectionUtil.isValidPath(url)) {
            new File(url).exists();
        }
    }
}
