/*
 * Runs a template preview on a RenderContext. init binds the context, setup prepares it, and start
 * begins either at a frame or over a frame range at a given fps. After that, renderNextVideoFrame
 * draws each frame into a GLDrawable and returns a boolean. stop and destroy both end playback.
 * Audio switches between "playing" and "paused", and mute and the delegate are keyed values. Frame
 * counts and segment positions are read from the bound context.
 */
package cn.galvivo.renderer.renderer.core;

import cn.galvivo.renderer.library.foundation.NativeObject;
import cn.galvivo.renderer.library.glkit.GLDrawable;
import cn.galvivo.stub.renderer.NativeRenderer;
import cn.galvivo.stub.renderer.RenderStandIn;

public class TemplatePreviewer extends NativeObject {

    public TemplatePreviewer init(RenderContext context) { return RenderStandIn.initPreviewer(this, context); }

    public void setDelegate(TemplatePreviewerDelegate delegate) { NativeRenderer.put(this, "delegate", delegate); }

    public TemplatePreviewerDelegate getDelegate() { return NativeRenderer.get(this, "delegate", null); }


    /**
     * Read from the context bound at init, not from the previewer.
     */
    public int getFrameCount() { return RenderStandIn.frameCount(RenderStandIn.context(this)); }

    public void setup() { RenderStandIn.setup(this); }

    /**
     * The single-argument form passes -1 as the end frame to RenderStandIn.start.
     */
    public void start(int startFrame) { RenderStandIn.start(this, startFrame, -1); }

    public void start(int startFrame, int endFrame, int fps) { RenderStandIn.startRange(this, startFrame, endFrame, fps); }

    public boolean renderNextVideoFrame(GLDrawable drawable) { return RenderStandIn.renderNextVideoFrame(this, drawable); }

    public void stop() { RenderStandIn.stop(this); }

    /**
     * startAudio and resumeAudio both just set the audio state to "playing".
     */
    public void startAudio() { RenderStandIn.setAudio(this, "playing"); }

    public void resumeAudio() { RenderStandIn.setAudio(this, "playing"); }

    public void pauseAudio() { RenderStandIn.setAudio(this, "paused"); }

    public void setMute(boolean isMute) { NativeRenderer.put(this, "mute", isMute); }

    public int getStartFrameIndex(int segmentIndex) { return RenderStandIn.startFrameIndex(RenderStandIn.context(this), segmentIndex); }

    /**
     * Segment lookups go to the bound context; the fps argument is passed through unchanged.
     */
    public int getSegmentFrameCount(int segmentIndex, int fps) { return RenderStandIn.segmentFrameCount(RenderStandIn.context(this), segmentIndex, fps); }

    public void setVolume(int volumeType , double volumeGain) { RenderStandIn.setVolume(this, volumeType, volumeGain); }

    /**
     * Performs the same RenderStandIn.stop as stop(); nothing else is released here.
     */
    public void destroy() { RenderStandIn.stop(this); }
}
