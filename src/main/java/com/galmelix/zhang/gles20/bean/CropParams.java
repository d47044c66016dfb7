/*
 * Crop settings for one source image: the image or its path, the crop rectangle, control points,
 * rotation, mirroring, a transform matrix, and the ratio and lock flags, with cropType starting at
 * squre. It extends BaseStage, so it can be passed wherever a BaseStage is expected. Each setter
 * stores its argument directly, with no checks and no derived values, so keeping the rectangle,
 * points and matrix consistent with one another is up to the caller.
 */
package com.galmelix.zhang.gles20.bean;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.shader.BaseStage;

import java.util.List;

/**
 * 裁剪参数
 */
public class CropParams extends BaseStage{
    //当前比例设置的裁剪类型
    private RenderConst.CROP_TYPE cropType = RenderConst.CROP_TYPE.squre;
    //视频裁剪控制点
    private List<CropParams2> points;
    //源图片
    private Bitmap bitmap;
    //是否锁定比例
    private boolean keepRatio = false;
    //是否已裁剪
    private boolean locked = false;
    //旋转角度
    private int rotation;
    //水平翻转
    private boolean mirrored = false;
    //变换矩阵
    private Matrix transform;
    //源图片路径
    private String path;
    //裁剪矩形
    private Rect cropRect;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Matrix getTransform() {
        return transform;
    }

    /**
     * Keeps the Matrix reference itself, so later changes the caller makes to that Matrix show
     * through getTransform.
     */
    public void setTransform(Matrix transform) {
        this.transform = transform;
    }

    public List<CropParams2> getPoints() {
        return points;
    }

    /**
     * The list is stored by reference, so adding or removing points through the caller's list
     * changes this object's points too.
     */
    public void setPoints(List<CropParams2> points) {
        this.points = points;
    }

    public RenderConst.CROP_TYPE getCropType() {
        return cropType;
    }

    public void setCropType(RenderConst.CROP_TYPE cropType) {
        this.cropType = cropType;
    }

    public Rect getCropRect() {
        return cropRect;
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * No range check or normalisation is done: 450 stays 450 rather than becoming 90.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public boolean isKeepRatio() {
        return keepRatio;
    }

    public void setKeepRatio(boolean keepRatio) {
        this.keepRatio = keepRatio;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }
}
