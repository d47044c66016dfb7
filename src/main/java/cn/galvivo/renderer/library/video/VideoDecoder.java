package cn.galvivo.renderer.library.video;

import cn.galvivo.renderer.library.foundation.NativeObject;

/**
 * Declares no file-path init; FFMpegVideoDecoder adds one. Seeking accepts an AVTime, a frame
 * index or seconds.
 */
public class VideoDecoder extends NativeObject {

    public native void prepare();

    public native void restart();

    public native void reset();

    public native void stop();

    public native void seek(AVTime time);

    /**
     * 将视频解码时间定位到指定帧
     * @param frameIndex 视频帧数
     */
    public native void seekFrame(int frameIndex);

    /**
     * 将视频解码时间定位到指定秒
     * @param second 秒数
     */
    public native void seekSecond(double second);

    public native boolean isFinished();

    public native VideoFrame getNextFrame();

    public native int getWidth();

    public native int getHeight();

    public native double getDegree();

    public native AVTime getVideoDuration();

    /**
     * Frame index and rate come in source and target pairs; only the target rate has a setter.
     */
    public native int getSourceFrameIndex();

    public native double getSourceFrameRate();

    public native int getTargetFrameIndex();

    public native double getTargetFrameRate();

    public native void setTargetFrameRate(double targetFrameRate);

    public native AVRational getTimeBase();

    public native String getFilePath();
}
