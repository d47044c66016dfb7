/*
 * Adds one helper to the texture renderer: drawBitmap draws a bitmap into the textureIndex slot.
 */
package com.galmelix.zhang.gles20.parent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Image resource renderer
 * 通过填充bitmap 对图像纹理进行渲染
 */
public abstract class BitmapTextureRenderer extends TextureRenderer {

    protected int spareIndex;
    protected int textureIndex;

    public BitmapTextureRenderer(Context mCtx, Rect viewport) {
        super(mCtx, viewport);
    }


    /**
     * Uses the picture program with alpha blending on; when loadBitmap is false nothing is
     * uploaded and the slot's existing texture is drawn.
     */
    protected void drawBitmap(Bitmap bitmap, float[] textureRect, boolean loadBitmap) {
        drawTexture(bitmap, textureIndex, true, textureRect, false, loadBitmap);
    }


}
