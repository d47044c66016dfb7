package cn.galvivo.renderer.android;

import cn.galvivo.renderer.renderer.core.RenderContext;

/**
 * Records through the software (FFmpeg) encoder.
 */
public class FFMpegRecorder extends Recorder {

    public FFMpegRecorder init(RenderContext renderContext) {
        setRenderContext(renderContext);
        return this;
    }

    @Override
    public String getEncoderName() {
        return "ffmpeg";
    }
}
