package com.galmelix.zhang.gles20.utils;

/**
 * Paces playback at a fixed frame interval. A frame drawn late adds its lateness to a debt that
 * later early frames pay back by sleeping less, so the average rate holds.
 */
public class FrameTimer {
    private final long intervalMs;
    private long lastFrameMs = -1;
    private long debtMs = 0;

    public FrameTimer(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    /**
     * Milliseconds past the due time of the coming frame: 0 or more when it is due or late,
     * negative when it is early. Before the first frame, and after a pause, it is due at once.
     */
    public long checkTimeout() {
        if (lastFrameMs < 0) {
            return 0;
        }
        long delay = now() - lastFrameMs - intervalMs;
        if (delay > 0) {
            debtMs += delay;
        }
        return delay;
    }

    /**
     * The sleep for a frame that is early by delta ms, less the lateness still owed.
     */
    public long computeSleep(long delta) {
        long sleep = Math.max(0, delta - debtMs);
        debtMs = Math.max(0, debtMs - delta);
        return sleep;
    }

    public void markFrame() {
        lastFrameMs = now();
    }

    /**
     * Forgets the last frame and the debt, so the time spent paused is not made up afterwards.
     */
    public void pause() {
        lastFrameMs = -1;
        debtMs = 0;
    }

    protected long now() {
        return System.currentTimeMillis();
    }
}
