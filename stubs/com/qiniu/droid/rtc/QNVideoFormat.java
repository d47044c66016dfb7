/*
 * Stand-in for the Qiniu RTC SDK (com.qiniu.droid.rtc): a video size and frame rate.
 */
package com.qiniu.droid.rtc;

public class QNVideoFormat {

    private final int width;
    private final int height;
    private final int fps;

    public QNVideoFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
