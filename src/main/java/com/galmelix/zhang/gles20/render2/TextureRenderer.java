/*
 * Draws one bitmap with a single texture name reserved at construction. render clears color and
 * depth, maps the region through the crop bean into texture coordinates when a bean is given,
 * draws, deletes the texture, and blocks on glFinish until GL work completes.
 */
package com.galmelix.zhang.gles20.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.utils.GLESException;
import com.galmelix.zhang.gles20.utils.TextureUtils;

public class TextureRenderer extends com.galmelix.zhang.gles20.parent.TextureRenderer {

    public TextureRenderer(Context context, Rect viewport) {
        super(context, viewport);
        textureIds = new int[1];
        textureUniforms = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
    }

    public void initPictureProgram() {
        // Deletes every texture name held in textureIds; the array keeps its values.
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }


    public void render(Bitmap bitmap, Rect region, CropParams2 bean) throws GLESException {
        int m = GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT;
        GLES20.glClear(m);
        float[] texCoords = null;
        if (bean != null) {
            texCoords = TextureUtils.INS.resize(region, bean);
        }
        initShaders();
        drawTexture(bitmap, 0, texCoords, true);
        initPictureProgram();
        GLES20.glFinish();
    }

}
