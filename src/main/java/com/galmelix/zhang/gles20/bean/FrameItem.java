/*
 * Per-item data for a sequence of frames: the content shown, the content that follows it, a
 * transition, a filter that starts at Origin, an opacity, a snapshot bitmap and a free tag. Two
 * fields do double duty: index is also the frame count, and repeatCount is also the current frame,
 * so each pair of accessors reads and writes the same storage. Subclasses and classes in the same
 * package can reach index, content, repeatCount, filterId, nextContent and transition directly,
 * because these fields are protected.
 */
package com.galmelix.zhang.gles20.bean;

import android.graphics.Bitmap;

import com.galmelix.zhang.gles20.bean.transation.Transation;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.parent.FrameContent;

/**
 * 图片
 *
 * @param <Content> 内容类型
 */
public class FrameItem<Content extends FrameContent> {
    //内容索引
    protected int index;
    //当前内容
    protected Content content;

    //重复次数
    protected int repeatCount = 0;
    //滤镜类型
    protected RenderConst.FILTER_ID filterId = RenderConst.FILTER_ID.Origin;
    //下一个内容
    protected Content nextContent;
    //切入切出动画类型
    protected Transation transition;
    //内容截图
    private Bitmap bitmap;
    /**
     * Any object a caller wants to attach; nothing in this class reads or checks it.
     */
    private Object tag;

    //素材透明度
    private float opacity = 0.0f;

    public int getIndex() {
        return index;
    }

    /**
     * Writes the same field as setFrameCount, so whichever of the two is called last wins.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * Also changes what getCurrentFrame returns, because both use this same count.
     */
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public RenderConst.FILTER_ID getFilterId() {
        return filterId;
    }

    public void setFilterId(RenderConst.FILTER_ID filterId) {
        this.filterId = filterId;
    }

    public Content getContent() {
        return this.content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public Content getNextContent() {
        return nextContent;
    }

    public void setNextContent(Content nextContent) {
        this.nextContent = nextContent;
    }

    public Transation getTransition() {
        return transition;
    }

    public void setTransition(Transation transation) {
        this.transition = transation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public float getOpacity() {
        return opacity;
    }

    /**
     * Stays at the 0.0f default until this is called, and the value is kept without clamping to
     * 0..1.
     */
    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /**
     * The section's length in frames; the playback states read it as getIndex().
     */
    public int getFrameCount() {
        return index;
    }

    public void setFrameCount(int frameCount) {
        this.index = frameCount;
    }

    /**
     * The frame of the section being drawn, counted from 0; it advances after each drawn frame.
     */
    public int getCurrentFrame() {
        return repeatCount;
    }
}
