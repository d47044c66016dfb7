/*
 * Base renderer for sections; it assigns fixed texture slot indices and generates all texture
 * names in its constructor. drawSection fades a section in. It blurs a snapshot taken at frame 0,
 * with a blur step that grows each frame, then draws the background and any cropped photo with
 * rising alpha. Subclasses supply the photo's vertices through buildVertices.
 */
package com.galmelix.zhang.gles20.render3;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.galmelix.zhang.gles20.bean.text.TextSceneItem;
import com.galmelix.zhang.gles20.parent.FrameContent;
import com.galmelix.zhang.gles20.shader.ShaderRenderer;
import com.galmelix.zhang.gles20.utils.GLESException;
import com.galmelix.zhang.gles20.utils.Logger;

public abstract class SectionRenderer<Content extends FrameContent, Section extends TextSceneItem<Content>> extends ShaderRenderer {

    /**
     * Slot that holds the frame-0 snapshot, which drawSection blurs on later frames.
     */
    protected int stepIndex = 14;

    protected int overlayTexture = 1;
    protected int mainTexture = 2;
    protected int maskTexture = 3;
    protected int pictureTexture = 4;
    protected int borderTexture = 5;
    protected int backgroundTexture = 6;
    protected int blankTextureId = 15;
    protected int sectionTextureId = 16;
    protected int frameTextureId = 18;
    protected int resultTextureId = 19;

    public SectionRenderer(final Context context, Rect viewport) {
        super(context, viewport);

        texUnit7 = 7;
        texUnit8 = 8;
        texUnit9 = 9;
        texUnit10 = 10;
        texUnit11 = 11;
        firstFrameTexture = 12;
        secondFrameTexture = 13;
        spareIndex = 17;
        // Every slot index used here, from 1 to 19, stays below spareHandle (20), which is the
        // length of both textureIds and textureUniforms.
        spareHandle = 20;

        textureIds = new int[spareHandle];
        textureUniforms = new int[spareHandle];
        GLES20.glGenTextures(spareHandle, textureIds, 0);
    }

    @Override
    protected void initShaders() throws GLESException {
        super.initShaders();
    }

    @Override
    public void initPictureProgram() {
        // Deletes every generated texture name; the arrays themselves are kept.
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }

    @Override
    protected int frontTextureUnit() {
        return mainTexture;
    }

    @Override
    protected int frontMaskTextureUnit() {

        return borderTexture;
    }

    @Override
    protected int getMaskTextureUnit() {
        return resultTextureId;
    }

    @Override
    protected int getPictureTextureUnit() {
        return maskTexture;
    }

    @Override
    protected int bgTextureUnit() {
        return backgroundTexture;
    }


    protected void drawSection(Section currentSection, Content frame, boolean initialized) {
        // The snapshot is taken only on frame 0 and reused on later frames.
        if (currentSection.getCurrentFrame() == 0) {
            copyFrameToTexture(stepIndex);
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(blurProgram);
        bindTextureUnit(stepIndex, 0);
        // The blur step grows by 0.05 per frame and stops at 1.8 from frame 36 on. For example,
        // frame 10 gives 0.5, so the texel width uniform is 0.5 divided by the viewport width.
        float c = currentSection.getCurrentFrame() * 0.05f;
        if (c > 1.8f) {
            c = 1.8f;
        }
        Logger.log("--------------------c:" + c);
        GLES20.glUniform1f(blurTexelWidthLoc, c / viewport.width());
        GLES20.glUniform1f(blurTexelHeightLoc, c / viewport.height());
        bindVertexAttrib3(blurPositionLoc, vertexBuffer);
        // Reads the instance flag set by the subclass, not the initialized parameter.
        bindVertexAttrib2(blurTexCoordLoc, this.initialized ? texCoordBuffer : flippedTexCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Background alpha reaches 0.5 by the section's end; frame 30 of 60 gives 0.25.
        float rate = currentSection.getCurrentFrame() * .5f / currentSection.getFrameCount();
        drawAlphaBitmap(currentSection.getBackground(), mainTexture, null, rate, initialized);
        if (currentSection.getCropParams() != null) {
            // Photo alpha rises four times faster and is clamped to 1 from the halfway frame on:
            // frame 15 of 60 gives 0.5, and frame 40 gives 1.
            rate = currentSection.getCurrentFrame() * 2f / currentSection.getFrameCount();
            rate = rate > 1 ? 1 : rate;
            drawAlphaBitmap(currentSection.getCropParams().getBitmap(), overlayTexture, buildVertices(currentSection, frame), rate, initialized);
        }

    }

    protected abstract float[] buildVertices(Section currentSection, Content frame);


}
