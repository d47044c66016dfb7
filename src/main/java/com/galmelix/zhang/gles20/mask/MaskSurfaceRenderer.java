/*
 * Plugs MaskRenderer into the transition playback loop. isValid installs a new MaskLoader as the
 * shared listener, and createDecoder casts it back, so isValid must run before any decoder is
 * made. Normal frames go to MaskRenderer.drawFrame. Of the transition hooks, only the overlay path
 * draws anything: it captures the current and next sections as the first and second frames, then
 * masks. stop deletes the renderer's textures.
 */
package com.galmelix.zhang.gles20.mask;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.galmelix.zhang.gles20.bean.FrameItem;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.bean.text.layer.ImageLayerBean;
import com.galmelix.zhang.gles20.bean.text.layer.TextLayerBean;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.parent.GLES20Decoder;
import com.galmelix.zhang.gles20.transition.TransitionFrame;
import com.galmelix.zhang.gles20.transition.TransitionRenderer;
import com.galmelix.zhang.gles20.utils.GLESException;
import com.galmelix.zhang.gles20.utils.TypeStop;

public class MaskSurfaceRenderer extends TransitionRenderer {

    private MaskRenderer maskRenderer;

    /**
     * Created on first use with the shared viewport and reused after that.
     */
    private MaskRenderer getMaskRenderer() {
        if (maskRenderer == null) {
            maskRenderer = new MaskRenderer(context, shared.viewport);
        }
        return maskRenderer;
    }

    public MaskSurfaceRenderer(Context context, GLSurfaceView surfaceView, int videoWidth) {
        super(context, surfaceView, videoWidth);

    }

    @Override
    public GLES20Decoder createDecoder(FrameItem frame) {
        return new BitmapDecoder((MaskLoader) shared.listener, (ImageLayerBean) frame);
    }

    @Override
    protected void drawTurnOut(TransitionFrame item, int stage) throws GLESException {

    }

    @Override
    protected void prepareTurn() {

    }

    @Override
    protected void drawTransIn(TransitionFrame item, int stage) throws GLESException {

    }

    @Override
    protected void prepareIn() {

    }

    @Override
    protected void drawTurnIn(TransitionFrame item, int stage) throws GLESException {

    }

    @Override
    public boolean isValid(SectionGroup group) {

        // Each call replaces any earlier listener; the result is whatever its initialize returns.
        shared.listener = new MaskLoader();
        return shared.listener.initialize(group, shared);

    }


    @Override
    public void startPlayback() throws GLESException {
        super.startPlayback();
        getMaskRenderer().drawFrame();
        GLES20.glFinish();
    }

    @Override
    protected void drawFrame(SectionGroup group, FrameItem item, boolean isEnd) throws GLESException {
        getMaskRenderer().drawFrame((TextLayerBean) group, (ImageLayerBean) item, shared.encoding, isEnd, false);
    }


    @Override
    protected Rect getRect() {
        return RenderConst.sizeThumb;
    }

    @Override
    protected void drawOverlayOut(TransitionFrame item, int stage) throws GLESException {
        // isCurrent is true in both calls, so only the pictures are drawn before each capture. The
        // mask is then blended once, for the current section.
        getMaskRenderer().drawFrame((TextLayerBean) shared.procedure, (ImageLayerBean) shared.currentSection, shared.encoding, true, true);
        getMaskRenderer().drawFirstFrame();
        getMaskRenderer().drawFrame((TextLayerBean) shared.procedure, (ImageLayerBean) shared.nextSection, shared.encoding, true, true);
        getMaskRenderer().drawSecondFrame();
        getMaskRenderer().drawTransition(transation, item, stage);
        getMaskRenderer().drawMask((ImageLayerBean) shared.currentSection, true);
    }


    @Override
    protected void prepareOverlay() {
        // Gives the next section a new MaskFrame, since drawFrame reads its content to set
        // vertices.
        shared.nextSection.setContent((new MaskFrame()));
    }


    @Override
    public void stop(TypeStop type) {
        super.stop(type);
        if (maskRenderer != null) {
            // Runs only if a renderer was ever created, and deletes its generated texture names.
            maskRenderer.initPictureProgram();
        }
    }


}
