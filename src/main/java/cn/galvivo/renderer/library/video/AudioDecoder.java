/*
 * Wraps an audio decoder whose playback operations forward to VideoStandIn, while output settings
 * are kept as keyed values through NativeRenderer.put and get. A caller opens a file with init,
 * may set the output sample rate, sample format, channel layout and channel count, then calls
 * prepare and pulls frames with getNextFrame. The seek overloads, restart and reset all move the
 * read position.
 */
package cn.galvivo.renderer.library.video;

import cn.galvivo.renderer.library.foundation.NativeObject;
import cn.galvivo.stub.renderer.NativeRenderer;
import cn.galvivo.stub.renderer.VideoStandIn;

public class AudioDecoder extends NativeObject {
    /**
     * Returns whatever VideoStandIn.initAudio returns for this decoder and path, so callers should
     * chain on the result rather than assume it is this.
     */
    public AudioDecoder init(String filePath) { return VideoStandIn.initAudio(this, filePath); }

    public void prepare() { VideoStandIn.prepare(this); }

    /**
     * restart and reset do the same thing: both seek to second 0.
     */
    public void restart() { VideoStandIn.seek(this, 0); }

    public void reset() { VideoStandIn.seek(this, 0); }

    public void stop() { VideoStandIn.stop(this); }

    public void seek(double second) { VideoStandIn.seek(this, second); }

    /**
     * Converts the time to seconds and then seeks exactly as the double overload does.
     */
    public void seek(AVTime time) { VideoStandIn.seek(this, time.getSeconds()); }

    public AudioFrame getNextFrame() { return VideoStandIn.nextAudioFrame(this); }

    /**
     * Reads the "path" key and yields null when no path has been stored.
     */
    public String getFilePath() { return NativeRenderer.get(this, "path", null); }

    /**
     * Yields 0 until setOutSampleRate stores a value; the format getter also defaults to 0, and
     * the channel layout getter to 0L.
     */
    public int getOutSampleRate() { return NativeRenderer.get(this, "outSampleRate", 0); }

    public void setOutSampleRate(int outSampleRate) { NativeRenderer.put(this, "outSampleRate", outSampleRate); }

    public int getOutSampleFormat() { return NativeRenderer.get(this, "outSampleFormat", 0); }

    public void setOutSampleFormat(int outSampleFormat) { NativeRenderer.put(this, "outSampleFormat", outSampleFormat); }

    public long getOutChannelLayout() { return NativeRenderer.get(this, "outChannelLayout", 0L); }

    public void setOutChannelLayout(long outChannelLayout) { NativeRenderer.put(this, "outChannelLayout", outChannelLayout); }

    /**
     * Stored under "outChannels"; this class only writes that key and never reads it back.
     */
    public void setOutChannels(int outChannels) { NativeRenderer.put(this, "outChannels", outChannels); }

    public AVTime getAudioDuration() { return VideoStandIn.durationTime(this); }

}
