package cn.galvivo.renderer.android;

import cn.galvivo.renderer.library.foundation.NativeObject;
import cn.galvivo.renderer.renderer.core.RenderContext;
import cn.galvivo.stub.renderer.RenderStandIn;

/**
 * Renders a render context's whole template to the output file of its argument set, on a thread
 * of its own, telling the listener the progress in frames and then the outcome.
 */
public abstract class Recorder extends NativeObject {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAIL = 1;
    public static final int STATUS_CANCELLED = 2;

    public interface Listener {
        void onRecordProgress(Recorder recorder, int current, int total);

        void onRecordFinished(Recorder recorder, int status);
    }

    private RenderContext renderContext;
    private Listener listener;

    protected void setRenderContext(RenderContext renderContext) {
        this.renderContext = renderContext;
    }

    public RenderContext getRenderContext() {
        return renderContext;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The encoder the recording goes through.
     */
    public abstract String getEncoderName();

    public void start() {
        RenderStandIn.startRecording(this);
    }

    /**
     * Stops a running recording, which then finishes with STATUS_CANCELLED.
     */
    public void cancel() {
        RenderStandIn.cancelRecording(this);
    }
}
