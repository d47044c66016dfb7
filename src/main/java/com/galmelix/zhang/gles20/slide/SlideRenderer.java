/*
 * Plays slide sections by drawing the current one through a lazily built TextRenderer. isValid
 * installs a new BitmapLoader as the shared listener and returns the result of its initialize.
 * createDecoder casts that listener back to BitmapLoader when building an ItemDecoder, so isValid
 * must have run for the group first. startPlayback draws the current section, then blocks in
 * glFinish until the GL work is done.
 */
package com.galmelix.zhang.gles20.slide;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.galmelix.zhang.gles20.bean.FrameItem;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.bean.text.filter.FilterLayerBean;
import com.galmelix.zhang.gles20.bean.text.filter.FusionLayerBean;
import com.galmelix.zhang.gles20.parent.GLES20Decoder;
import com.galmelix.zhang.gles20.parent.state.PlaybackRenderer;
import com.galmelix.zhang.gles20.utils.GLESException;
import com.galmelix.zhang.gles20.utils.TypeStop;

public class SlideRenderer extends PlaybackRenderer {

    private TextRenderer textRenderer;

    /**
     * Built on first use with the shared viewport; stop touches it only if it already exists.
     */
    private TextRenderer getTextRenderer() {
        if (textRenderer == null) {
            textRenderer = new TextRenderer(context, shared.viewport);
        }
        return textRenderer;
    }

    public SlideRenderer(Context context, GLSurfaceView view, int index) {
        super(context, view, index);
    }

    @Override
    public GLES20Decoder createDecoder(FrameItem item) {
        return new ItemDecoder((BitmapLoader) shared.listener, (FusionLayerBean) item);
    }
    @Override
    public void startPlayback() throws GLESException {
        FilterLayerBean procedure = (FilterLayerBean) shared.procedure;
        FusionLayerBean item = (FusionLayerBean) shared.currentSection;
        getTextRenderer().drawItem(procedure, item, shared.encoding);
        getTextRenderer().drawFrame();
        GLES20.glFinish();
    }

    @Override
    public boolean isValid(SectionGroup group) {
        boolean result;
        shared.listener = new BitmapLoader();
        result = shared.listener.initialize(group, shared);
        return result;
    }

    @Override
    public void stop(TypeStop cause) {
        super.stop(cause);
        if (textRenderer != null) {
            textRenderer.initPictureProgram();
        }
    }
}
