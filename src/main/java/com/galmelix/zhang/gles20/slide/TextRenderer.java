/*
 * Draws one frame of a slide section with GLES20. Blank sections go to drawSection. Otherwise
 * drawItem clears the screen and, if crop params exist, draws the photo plainly or filtered, then
 * blends it through the white-to-alpha program against a mask copy of the frame. Fullscreen and
 * partscreen text is composited by the text shader over a saved copy of the background, with an
 * optional shadow colour. Normal text draws its shadow and background images as plain textures. On
 * the section's last index the spare textures are deleted.
 */
package com.galmelix.zhang.gles20.slide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.galmelix.zhang.gles20.render3.SectionRenderer;
import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.text.filter.FilterLayerBean;
import com.galmelix.zhang.gles20.bean.text.filter.FusionLayerBean;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.utils.GLESException;
import com.galmelix.zhang.gles20.utils.PositionUtils;

public class TextRenderer extends SectionRenderer<SlideItem, FusionLayerBean> {

    /**
     * Locations in the text program, looked up again on every initTextProgram call.
     */
    private int positionLoc2, texCoordLoc2;
    private int bTexCoordLoc;
    /**
     * 0 means the text program is not linked yet; once linked it is reused.
     */
    private int programId = 0;
    private int colorLoc, redLoc, greenLoc, blueLoc;


    public TextRenderer(Context mContext, Rect viewport) {
        super(mContext, viewport);
    }

    public void drawItem(FilterLayerBean procedure, FusionLayerBean item, boolean force) throws GLESException {
        this.initialized = force;
        SlideItem frame = item.getContent();
        initShaders();
        // True only at index 0, and passed to every draw call below.
        boolean initialize = item.getCurrentFrame() == 0;
        if (item.isBlank()) { // 空白页
            drawSection(item, frame, initialize);
        } else { // 加载内容图片
            // 清空画面
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // 把Texture中的内容填充到
            if (item.getCropParams() != null){
                // Source vertices are picked per index from the crop points list. The list must
                // hold at least index+1 entries.
                frame.setSourceVertices(item.getCropParams().getPoints().get(item.getCurrentFrame()));
                // A null filter id or Origin draws the photo unchanged; any other id is drawn
                // through drawFilter with that id.
                if (item.getFilterId() == null || item.getFilterId() == RenderConst.FILTER_ID.Origin) {
                    drawTexture(item.getCropParams().getBitmap(), overlayTexture, frame.sourceVertices, initialize);
                } else {
                    drawFilter(item.getCropParams().getBitmap(), overlayTexture, frame.sourceVertices, item.getFilterId(), initialize);
                }
                // 复制该Item中的画面
                copyFrameToTexture(maskTexture);
                // Source-over blending: a pixel with alpha 0.25 adds 25% of its colour and keeps
                // 75% of the frame buffer below it.
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                GLES20.glEnable(GLES20.GL_BLEND_DST_ALPHA);
                // 以下为可变代码
                initWhiteToAlphaProgram();
                // mainTexture feeds unit 0 and the mask copy feeds unit 1; the mask is sampled
                // with flipped texture coordinates.
                bindTextureUnit(mainTexture, 0);
                bindTextureUnit(maskTexture, 1);
                bindVertexAttrib3(positionLoc, vertexBuffer);
                bindVertexAttrib2(texCoordLoc, texCoordBuffer);
                bindVertexAttrib2(maskTexCoordLoc, flippedTexCoordBuffer);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisable(GLES20.GL_BLEND);
            }
            // 加载文字图片
            if (item.getTextStyle() != null){
                if (item.getTextType() == RenderConst.TextType.fullscreen || item.getTextType() == RenderConst.TextType.partscreen) {
                    // 复制该Item中的画面
                    copyFrameToTexture(backgroundTexture);
                    // The copy above has to come before this clear, because the photo pass is
                    // redrawn from backgroundTexture after the text is captured.
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    frame.setTargetVertices(PositionUtils.INS.get(item.getTextStyle().getLines(), item.getCurrentFrame()));
                    drawTexture(item.getTextStyle().getBackgroundImage(), pictureTexture,  frame.targetVertices,initialize);
                    // Captures the text image alone into blankTextureId, then draws the saved
                    // background back into the frame buffer.
                    copyFrameToTexture(blankTextureId);
                    drawTexture(backgroundTexture, true);
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glEnable(GLES20.GL_BLEND_DST_ALPHA);

                    // Rebinds the text program and reloads its locations before the uniforms below
                    // are set.
                    initTextProgram();

                    // 以下为可变代码
                    bindTextureUnit(blankTextureId, 0);
                    // blankTextureId holds the captured text, and sectionTextureId feeds the
                    // maskTexture sampler, as mapped in initTextProgram.
                    bindTextureUnit(sectionTextureId, 1);
                    bindVertexAttrib3(positionLoc2, vertexBuffer);
                    bindVertexAttrib2(texCoordLoc2, texCoordBuffer);
                    bindVertexAttrib2(bTexCoordLoc, flippedTexCoordBuffer);

                    // A shadow colour sets inputColor to 1 and each channel divided by 255, so red
                    // 255 gives 1.0 and 128 gives about 0.502. Without one, inputColor is 0.
                    Integer color = item.getTextStyle().getShadowColor();
                    if ( color != null) {
                        GLES20.glUniform1i(colorLoc, 1);
                        GLES20.glUniform1f(redLoc, (float) Color.red(color) / 255);
                        GLES20.glUniform1f(greenLoc, (float) Color.green(color) / 255);
                        GLES20.glUniform1f(blueLoc, (float) Color.blue(color) / 255);
                    } else {
                        GLES20.glUniform1i(colorLoc,0);
                    }
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                    GLES20.glDisable(GLES20.GL_BLEND);
                } else if (item.getTextType() == RenderConst.TextType.normal) {
                    // Normal text skips the shader composition. The optional shadow image is drawn
                    // at the laid-out text vertices, then the background image at the target
                    // vertices, both as plain textures.
                    if (item.getTextStyle().getShadowImage() != null) {
                        frame.layoutText(PositionUtils.INS.get(item.getTextStyle().getLines(), item.getCurrentFrame()), item.getTextStyle());
                        drawTexture(item.getTextStyle().getShadowImage(), frameTextureId, true,  frame.textVertices, initialize);
                    }
                    frame.setTargetVertices(PositionUtils.INS.get(item.getTextStyle().getLines(), item.getCurrentFrame()));
                    drawTexture(item.getTextStyle().getBackgroundImage(), pictureTexture, true, frame.targetVertices, initialize);
                }
            }
        }
        // 清除临时纹理变量
        if (item.getCurrentFrame() == item.getFrameCount() - 1) {
            // Runs only at index frameCount - 1, for example 29 in a 30-frame section. spareHandle
            // is the count argument, so that many names from the start of textureIds are deleted.
            GLES20.glDeleteTextures(spareHandle, textureIds, 0);
        }
    }
    @Override
    protected float[] buildVertices(FusionLayerBean item, SlideItem frame) {
        // Same lookup as in drawItem: the points entry at the current index.
        CropParams2 points = item.getCropParams().getPoints().get(item.getCurrentFrame());
        frame.setSourceVertices(points);
        return frame.sourceVertices;
    }

    @Override
    protected void initShaders() throws GLESException {
        super.initShaders();
        initTextProgram();
    }

    private void initTextProgram() throws GLESException {
        // 创建OpenGL程序并获取链接
        if (programId == 0) {
            programId = createProgram("gl/text/vertex_shader.glsl", "gl/text/fragment_shader.glsl");
        }

        positionLoc2 = GLES20.glGetAttribLocation(programId, "aPosition");
        texCoordLoc2 = GLES20.glGetAttribLocation(programId, "aTextureCoord");
        bTexCoordLoc = GLES20.glGetAttribLocation(programId, "bTextureCoord");
        // blankTextureId and pictureTexture both point at the same textTexture sampler.
        textureUniforms[blankTextureId] = GLES20.glGetUniformLocation(programId, "textTexture");
        textureUniforms[pictureTexture] = GLES20.glGetUniformLocation(programId, "textTexture");
        textureUniforms[sectionTextureId] = GLES20.glGetUniformLocation(programId, "maskTexture");

        // inputColor is the 0 or 1 shadow switch set in drawItem; the three channel uniforms take
        // values from 0 to 1.
        colorLoc = GLES20.glGetUniformLocation(programId, "inputColor");
        redLoc = GLES20.glGetUniformLocation(programId, "inputRed");
        greenLoc = GLES20.glGetUniformLocation(programId, "inputGreen");
        blueLoc = GLES20.glGetUniformLocation(programId, "inputBlue");

        GLES20.glUseProgram(programId);
    }
}
