package cn.galvivo.renderer.library.video;

import cn.galvivo.renderer.library.foundation.NativeObject;

/**
 * One block of decoded PCM samples and its time.
 */
public class AudioFrame extends NativeObject {
    private byte[] samples;
    private double seconds;

    public AudioFrame init(byte[] samples, double seconds) {
        this.samples = samples;
        this.seconds = seconds;
        return this;
    }

    public byte[] getSamples() {
        return samples;
    }

    public double getSeconds() {
        return seconds;
    }
}
