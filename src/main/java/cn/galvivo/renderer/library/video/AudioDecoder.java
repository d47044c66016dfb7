package cn.galvivo.renderer.library.video;

import cn.galvivo.renderer.library.foundation.NativeObject;

/**
 * Native audio decoder. Output sample rate, format, channel layout and channel count can be set.
 * Seek accepts seconds as a double or an AVTime.
 */
public class AudioDecoder extends NativeObject {
    public native AudioDecoder init(String filePath);

    public native void prepare();

    public native void restart();

    public native void reset();

    public native void stop();

    public native void seek(double second);

    public native void seek(AVTime time);

    public native AudioFrame getNextFrame();

    public native String getFilePath();

    public native int getOutSampleRate();

    public native void setOutSampleRate(int outSampleRate);

    public native int getOutSampleFormat();

    public native void setOutSampleFormat(int outSampleFormat);

    public native long getOutChannelLayout();

    public native void setOutChannelLayout(long outChannelLayout);

    /**
     * Channel count is write-only here; there is no matching getter.
     */
    public native void setOutChannels(int outChannels);

    public native AVTime getAudioDuration();

}
