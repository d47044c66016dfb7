package cn.galvivo.renderer.android;

import cn.galvivo.renderer.renderer.core.RenderContext;

/**
 * Records through the device's hardware encoder (MediaCodec).
 */
public class AndroidRecorder extends Recorder {

    public AndroidRecorder init(RenderContext renderContext) {
        setRenderContext(renderContext);
        return this;
    }

    @Override
    public String getEncoderName() {
        return "mediacodec";
    }
}
