/*
 * Decode-thread task carrying a VideoOption and playback speed for a shared VideoSource.
 */
package com.galmelix.zhang.gles20.decoder;

public class VideoTask extends Task {
    public final VideoSource source;
    public VideoOption option;
    public float speed;

    public VideoTask(VideoSource source) {
        this.source = source;
    }
}
