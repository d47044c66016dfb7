/*
 * Holds one frame's start time and bitmap, and turns crop parameters into vertex coordinates by
 * resizing the subclass's rect through TextureUtils.
 */
package com.galmelix.zhang.gles20.parent;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.utils.TextureUtils;

/**
 * 一个图层的单帧
 */
public abstract class FrameContent {


    public int startTime;
    public Bitmap bitmap;


    protected abstract Rect getRect();

    /**
     * 根据裁剪还原出原始顶点坐标
     *
     * @param crom 裁剪参数
     * @return 顶点坐标
     */
    protected float[] computeTexCoords(CropParams2 crom) {

        return TextureUtils.INS.resize(getRect(), crom);
    }

}
