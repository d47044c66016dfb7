/*
 * Draws one image section of a text layer with GLES 2.0. drawFrame either fades a blank section
 * through the inherited blur path or draws the cropped photo, plain or filtered. It then copies
 * the framebuffer into the mask texture and blends the section's second bitmap over it with the
 * black-to-alpha program, and finally draws the text shadow and background bitmaps. drawMask
 * repeats only the blend pass, so a transition can draw both pictures first and mask afterwards.
 * Texture names are deleted after the section's last frame.
 */
package com.galmelix.zhang.gles20.mask;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.galmelix.zhang.gles20.render3.SectionRenderer;
import com.galmelix.zhang.gles20.bean.text.layer.ImageLayerBean;
import com.galmelix.zhang.gles20.bean.text.layer.TextLayerBean;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.utils.GLESException;
import com.galmelix.zhang.gles20.utils.PositionUtils;

public class MaskRenderer extends SectionRenderer<MaskFrame, ImageLayerBean> {

    /**
     * Zero means the black-to-alpha program has not been built yet; initBlackToAlphaProgram builds
     * it once and reuses it after that.
     */
    private int programId = 0;

    private int positionAttrib;
    private int texCoordAttrib;
    private int maskTexCoordAttrib;


    public MaskRenderer(final Context context, Rect viewport) {
        super(context, viewport);

    }

    private void initBlackToAlphaProgram() throws GLESException {
        if (programId == 0) {
            programId = createProgram("gl/blackToAlpha/vertex_shader.glsl", "gl/blackToAlpha/fragment_shader.glsl");
        }
        // Attribute and uniform locations are looked up again on every call, not cached with the
        // program.
        positionAttrib = GLES20.glGetAttribLocation(programId, "aPosition");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "aTextureCoord");
        maskTexCoordAttrib = GLES20.glGetAttribLocation(programId, "bTextureCoord");
        // The uniform named maskTexture is stored under the mainTexture slot and pictureTexture
        // under the maskTexture slot, matching the order in which the draw passes bind them to 0
        // and 1.
        textureUniforms[mainTexture] = GLES20.glGetUniformLocation(programId, "maskTexture");
        textureUniforms[maskTexture] = GLES20.glGetUniformLocation(programId, "pictureTexture");
        GLES20.glUseProgram(programId);

    }


    public void drawFrame(TextLayerBean layer, ImageLayerBean frame, boolean initialized, boolean isPanelEnd, boolean isCurrent) throws GLESException {

        this.initialized = initialized;
        MaskFrame output = frame.getContent();

        initShaders();
        // A true caller flag stays true; otherwise the flag is true only on frame 0 (frame 0 gives
        // true, frame 5 gives false). It goes to the draw and upload calls below, except the text
        // background, which always gets true.
        if (!isPanelEnd) {
            if (frame.getCurrentFrame() == 0) {
                isPanelEnd = true;
            } else {
                isPanelEnd = false;
            }
        }
        if (frame.isBlank()) {
            drawSection(frame, output, isPanelEnd);
        } else {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            if (frame.getCropParams() != null) {
                // Vertices are taken from the crop's point list at the current frame index, so the
                // list needs an entry for every frame.
                output.setSourceVertices(frame.getCropParams().getPoints().get(frame.getCurrentFrame()));
                if (frame.getFilterId() == null || frame.getFilterId() == RenderConst.FILTER_ID.Origin) {
                    //普通图片
                    drawTexture(frame.getCropParams().getBitmap(), overlayTexture, output.sourceVertices, isPanelEnd);
                } else {

                    //滤镜
                    drawFilter(frame.getCropParams().getBitmap(), overlayTexture, output.sourceVertices, frame.getFilterId(), isPanelEnd);
                }
                // With isCurrent set, only the picture is drawn; the mask blend and the text pass
                // are skipped, leaving the frame for a transition to capture.
                if (isCurrent) {
                    return;
                }
                // Snapshot of the picture just drawn, used as the mask input on the second
                // sampler.
                copyFrameToTexture(maskTexture);
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);//透明
                GLES20.glEnable(GLES20.GL_BLEND_DST_ALPHA);
                initBlackToAlphaProgram();
                bindTextureUnit(mainTexture, 0);
                //绑定效果图到mainTexture纹理单元
                uploadBitmap(frame.getBitmap2(), isPanelEnd);
                // 绑定原始bitmap到maskTexture纹理单元
                bindTextureUnit(maskTexture, 1);
                // 绑定顶点数据
                bindVertexAttrib3(positionAttrib, vertexBuffer);
                // 绑定默认纹理坐标数据
                bindVertexAttrib2(texCoordAttrib, texCoordBuffer);
                // The mask coordinates use the flipped buffer, while the bitmap uses the normal
                // one.
                bindVertexAttrib2(maskTexCoordAttrib, flippedTexCoordBuffer);
                //绘制两个三角形
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisable(GLES20.GL_BLEND);

            }

            if (frame.getTextStyle() != null) {

                if (frame.getTextStyle().getShadowImage() != null) {
                    output.layoutText(PositionUtils.INS.get(frame.getTextStyle().getLines(), frame.getCurrentFrame()), frame.getTextStyle());
                    drawTexture(frame.getTextStyle().getShadowImage(), frameTextureId, true, output.textVertices, isPanelEnd);
                }

                // The text background is drawn after the shadow, at the line positions for the
                // same frame.
                output.setTargetVertices(PositionUtils.INS.get(frame.getTextStyle().getLines(), frame.getCurrentFrame()));
                drawTexture(frame.getTextStyle().getBackgroundImage(), pictureTexture, true, output.targetVertices, true);
            }
        }
        // After the last frame (frame 59 of 60), all spareHandle texture names are deleted.
        if (frame.getCurrentFrame() == frame.getFrameCount() - 1) {
            GLES20.glDeleteTextures(spareHandle, textureIds, 0);
        }


    }

    @Override
    protected void initShaders() throws GLESException {
        super.initShaders();
        initBlackToAlphaProgram();
    }

    @Override
    protected float[] buildVertices(ImageLayerBean currentSection, MaskFrame frame) {
        // Expects crop params to be present; drawSection calls this only after checking for them.
        frame.setSourceVertices(currentSection.getCropParams().getPoints().get(currentSection.getCurrentFrame()));
        return frame.sourceVertices;
    }

    /**
     * Runs the blend pass from drawFrame by itself; initialized is passed to uploadBitmap as its
     * flag.
     */
    public void drawMask(ImageLayerBean frame, boolean initialized) throws GLESException {
        MaskFrame output = frame.getContent();
        copyFrameToTexture(maskTexture);
        GLES20.glEnable(GLES20.GL_BLEND);
        // 透明
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND_DST_ALPHA);
        initBlackToAlphaProgram();
        bindTextureUnit(mainTexture, 0);
        uploadBitmap(frame.getBitmap2(), initialized);
        bindTextureUnit(maskTexture, 1);
        bindVertexAttrib3(positionAttrib, vertexBuffer);
        bindVertexAttrib2(texCoordAttrib, texCoordBuffer);
        bindVertexAttrib2(maskTexCoordAttrib, flippedTexCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisable(GLES20.GL_BLEND);

    }


}
