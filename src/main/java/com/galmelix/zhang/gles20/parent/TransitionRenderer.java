/*
 * Composites two captured frames into a transition. drawFirstFrame and drawSecondFrame copy the
 * current framebuffer into the firstFrameTexture and secondFrameTexture slots before the draw
 * methods run. drawTransition draws the upper frame at its transition coordinates and captures it
 * into the picture slot. It then draws the lower frame and blends the capture over it through the
 * mask slot with the white-to-alpha program. drawFrameAbove and drawFrameBelow show one frame
 * only.
 */
package com.galmelix.zhang.gles20.parent;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.galmelix.zhang.gles20.bean.transation.Transation;
import com.galmelix.zhang.gles20.transition.TransitionFrame;
import com.galmelix.zhang.gles20.utils.GLESException;

/**
 * describe 过渡控制
 */
public abstract class TransitionRenderer extends BlendRenderer {
    public TransitionRenderer(Context mCtx, Rect viewport) {
        super(mCtx, viewport);
    }

    protected int whiteToAlphaProgram = 0;
    protected int positionLoc;
    protected int texCoordLoc;
    protected int maskTexCoordLoc;
    protected int firstFrameTexture;
    protected int secondFrameTexture;

    /**
     * The program is built once, but its locations are read again on each call. The mask and
     * picture sampler locations go into textureUniforms at those slots, so bindTextureUnit sets
     * this program's samplers. The program is left in use, which drawTransition relies on.
     */
    protected void initWhiteToAlphaProgram() throws GLESException {
        if (whiteToAlphaProgram == 0) {
            whiteToAlphaProgram = createProgram("gl/whiteToAlpha/vertex_shader.glsl", "gl/whiteToAlpha/fragment_shader.glsl");
        }
        positionLoc = GLES20.glGetAttribLocation(whiteToAlphaProgram, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(whiteToAlphaProgram, "aTextureCoord");
        maskTexCoordLoc = GLES20.glGetAttribLocation(whiteToAlphaProgram, "bTextureCoord");
        textureUniforms[getMaskTextureUnit()] = GLES20.glGetUniformLocation(whiteToAlphaProgram, "maskTexture");
        textureUniforms[getPictureTextureUnit()] = GLES20.glGetUniformLocation(whiteToAlphaProgram, "pictureTexture");
        GLES20.glUseProgram(whiteToAlphaProgram);
    }

    protected abstract int getPictureTextureUnit();

    /**
     * Runs after the base programs, so a failure there skips this one.
     */
    @Override
    protected void initShaders() throws GLESException {
        super.initShaders();
        initWhiteToAlphaProgram();
    }

    protected abstract int getMaskTextureUnit();

    /**
     * 提供视频源
     */
    public void drawFirstFrame() {
        copyFrameToTexture(firstFrameTexture);
    }

    public void drawSecondFrame() {
        copyFrameToTexture(secondFrameTexture);
    }

    /**
     * 带特效的融合
     */
    public void drawTransition(Transation transation, TransitionFrame transitionFrame, int startTime) throws GLESException {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        transitionFrame.loadStartCoords(transation, startTime);
        transitionFrame.loadEndCoords(transation, startTime);
        int topFrame;
        int bottomFrame;
        float[] topCoords;
        float[] bottomCoords;
        // TransNextAbove puts the first frame on top at the start coordinates, and TransNextDown
        // puts the second frame on top at the end coordinates. Any other order returns with the
        // screen only cleared.
        Transation.TransOrder order = transation.getOrder();
        if (order == Transation.TransOrder.TransNextAbove) {
            topFrame = firstFrameTexture;
            topCoords = transitionFrame.startCoords;
            bottomFrame = secondFrameTexture;
            bottomCoords = transitionFrame.endCoords;
        } else if (order == Transation.TransOrder.TransNextDown) {
            topFrame = secondFrameTexture;
            topCoords = transitionFrame.endCoords;
            bottomFrame = firstFrameTexture;
            bottomCoords = transitionFrame.startCoords;
        } else {
            return;
        }
        // Drawn flipped and unblended, then captured as RGB into the picture slot before the
        // screen is cleared again.
        drawTexture(topFrame, topCoords, true);
        // Copy frame to get the original top frame
        copyFrameToTexture(getPictureTextureUnit());

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        drawTexture(bottomFrame, bottomCoords, true);

        GLES20.glEnable(GLES20.GL_BLEND);
        //设置Alpha混合函数
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                GLES20.GL_ONE_MINUS_SRC_ALPHA);
        //混合模式
        GLES20.glEnable(GLES20.GL_BLEND_DST_ALPHA);

        // Blend the copied top frame through the mask
        initWhiteToAlphaProgram();
        // The mask slot goes on unit 0 and the captured top frame on unit 1. With load false the
        // mask bitmap is not uploaded here, so the mask slot must already hold it. The mask is
        // read through flipped coordinates over the default quad.
        bindTextureUnit(getMaskTextureUnit(), 0);
        uploadBitmap(transitionFrame.tag, false);
        bindTextureUnit(getPictureTextureUnit(), 1);
        bindVertexAttrib3(positionLoc, vertexBuffer);
        bindVertexAttrib2(texCoordLoc, texCoordBuffer);
        bindVertexAttrib2(maskTexCoordLoc, flippedTexCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * 仅绘制第一帧
     */
    public void drawFrameAbove(Transation transation, TransitionFrame transitionFrame, int startTime) throws GLESException {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        transitionFrame.loadStartCoords(transation, startTime);
        drawTexture(firstFrameTexture, transitionFrame.startCoords, true);
    }

    /**
     * 仅绘制第二帧
     */
    public void drawFrameBelow(Transation transation, TransitionFrame transitionFrame, int startTime) throws GLESException {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        transitionFrame.loadEndCoords(transation, startTime);
        drawTexture(secondFrameTexture, transitionFrame.endCoords, true);
    }

}
