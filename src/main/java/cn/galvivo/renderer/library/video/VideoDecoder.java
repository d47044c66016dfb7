/*
 * Base wrapper for a video decoder in which each call forwards to VideoStandIn, and the path and
 * target frame rate are keyed values in NativeRenderer. Init comes from a subclass. After init,
 * call prepare, read frames with getNextFrame until isFinished, and reposition with seekFrame,
 * seekSecond or seek. Source and target frame index and rate come back as separate pairs. The
 * target rate is written under its own key but read back through VideoStandIn.
 */
package cn.galvivo.renderer.library.video;

import cn.galvivo.renderer.library.foundation.NativeObject;
import cn.galvivo.stub.renderer.NativeRenderer;
import cn.galvivo.stub.renderer.VideoStandIn;

public class VideoDecoder extends NativeObject {

    public void prepare() { VideoStandIn.prepare(this); }

    /**
     * restart and reset are identical: both seek to second 0.
     */
    public void restart() { VideoStandIn.seek(this, 0); }

    public void reset() { VideoStandIn.seek(this, 0); }

    public void stop() { VideoStandIn.stop(this); }

    /**
     * Behaves like seekSecond once the time is converted to seconds.
     */
    public void seek(AVTime time) { VideoStandIn.seek(this, time.getSeconds()); }

    /**
     * 将视频解码时间定位到指定帧
     * @param frameIndex 视频帧数
     */
    public void seekFrame(int frameIndex) { VideoStandIn.seekFrame(this, frameIndex); }

    /**
     * 将视频解码时间定位到指定秒
     * @param second 秒数
     */
    public void seekSecond(double second) { VideoStandIn.seek(this, second); }

    public boolean isFinished() { return VideoStandIn.isFinished(this); }

    public VideoFrame getNextFrame() { return VideoStandIn.nextVideoFrame(this); }

    public int getWidth() { return VideoStandIn.width(this); }

    public int getHeight() { return VideoStandIn.height(this); }

    public double getDegree() { return VideoStandIn.degree(this); }

    public AVTime getVideoDuration() { return VideoStandIn.durationTime(this); }

    public int getSourceFrameIndex() { return VideoStandIn.sourceFrameIndex(this); }

    public double getSourceFrameRate() { return VideoStandIn.sourceFrameRate(this); }

    public int getTargetFrameIndex() { return VideoStandIn.targetFrameIndex(this); }

    public double getTargetFrameRate() { return VideoStandIn.targetFrameRate(this); }

    /**
     * Stored under "targetFrameRate"; getTargetFrameRate reads through
     * VideoStandIn.targetFrameRate, not from this key.
     */
    public void setTargetFrameRate(double targetFrameRate) { NativeRenderer.put(this, "targetFrameRate", targetFrameRate); }

    public AVRational getTimeBase() { return VideoStandIn.timeBase(this); }

    /**
     * Null when no path has been stored.
     */
    public String getFilePath() { return NativeRenderer.get(this, "path", null); }
}
