/*
 * Renders one frame of a rectangle layer by building the shared shader program, then drawing the
 * frame's bitmap with the layer's vertices for the current frame offset. It deletes its textures
 * after the section's last frame. Nine texture names are generated up front, and texture units 1
 * to 8 are numbered in order.
 */
package com.galmelix.zhang.gles20.videodecode;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.galmelix.zhang.gles20.bean.rect.RectLayerBean;
import com.galmelix.zhang.gles20.bean.rect.RectTextureBean;
import com.galmelix.zhang.gles20.shader.ShaderRenderer;
import com.galmelix.zhang.gles20.utils.GLESException;

public class FrameRenderer extends ShaderRenderer {


    private int texUnit1 = 1;

    public FrameRenderer(Context context, Rect viewport) {
        super(context, viewport);
        texUnit2 = 2;
        texUnit3 = 3;
        texUnit4 = 4;
        texUnit5 = 5;
        texUnit6 = 6;
        texUnit7 = 7;
        texUnit8 = 8;
        // spareHandle doubles as the texture count, so both arrays and glGenTextures use 9.
        spareHandle = 9;
        textureIds = new int[spareHandle];
        textureUniforms = new int[spareHandle];
        GLES20.glGenTextures(spareHandle, textureIds, 0);
    }

    public void renderFrame(RectLayerBean procedure, RectTextureBean rectTextureBean, boolean initialized, int frameOffset) throws GLESException {
        this.initialized = initialized;

        FrameData data = rectTextureBean.getContent();

        initShaders();

        int index = rectTextureBean.getCurrentFrame();
        // Only index 0 is passed to drawBitmap as the first frame.
        boolean firstFrame = index == 0;
        rectTextureBean.getMatrix();


        // 视频源为bitmap时
        if (data.bitmap != null) {
            float[] matrix4 = procedure.getLayer().getFrameVertices(frameOffset);
            drawBitmap(data.bitmap, matrix4, firstFrame);
        }

        // With a frame count of 30, the delete runs after index 29, the last frame.
        if (rectTextureBean.getCurrentFrame() == rectTextureBean.getFrameCount() - 1) {
            GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
        }
    }

    /**
     * All five texture-unit hooks return unit 0.
     */
    @Override
    protected int getPictureTextureUnit() {
        return 0;
    }

    @Override
    protected int bgTextureUnit() {
        return 0;
    }

    @Override
    protected int frontTextureUnit() {
        return 0;
    }

    @Override
    protected int frontMaskTextureUnit() {
        return 0;
    }

    @Override
    protected int getMaskTextureUnit() {
        return 0;
    }
}
