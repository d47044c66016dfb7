package cn.galvivo.renderer.renderer.core;

import cn.galvivo.renderer.library.foundation.NativeObject;
import cn.galvivo.renderer.library.glkit.GLDrawable;

public class TemplatePreviewer extends NativeObject {

    public native TemplatePreviewer init(RenderContext context);

    public native void setDelegate(TemplatePreviewerDelegate delegate);

    public native TemplatePreviewerDelegate getDelegate();


    public native int getFrameCount();

    public native void setup();

    /**
     * Starts from startFrame. The overload below also takes an end frame and its own fps.
     */
    public native void start(int startFrame);

    public native void start(int startFrame, int endFrame, int fps);

    public native boolean renderNextVideoFrame(GLDrawable drawable);

    public native void stop();

    public native void startAudio();

    public native void resumeAudio();

    public native void pauseAudio();

    public native void setMute(boolean isMute);

    public native int getStartFrameIndex(int segmentIndex);

    /**
     * The frame count depends on the fps passed in, not only on the segment.
     */
    public native int getSegmentFrameCount(int segmentIndex, int fps);

    public native void setVolume(int volumeType , double volumeGain);

    /**
     * Native teardown, declared separately from stop.
     */
    public native void destroy();
}
