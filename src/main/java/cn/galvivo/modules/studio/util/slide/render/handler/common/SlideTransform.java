/*
 * Mutable description of how one photo is moved and sized on the slide: origin and target points,
 * per-axis scale and offset, a size and four margins. SlideLayoutBuilder fills a list of these
 * through SlideEffects.buildEffect, and SlideRenderer hands one per photo slot to
 * PhotoRenderer.drawPhoto; this class only stores the values and computes nothing.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.common;

import android.graphics.PointF;

/**
 * 功能：表示幻灯片中的单个变换项
 */

public class SlideTransform {

    public SlideTransform() {

    }

    /**
     * Both points start at (0, 0); setOrigin and setTarget keep the given PointF itself, so later
     * changes to that object show through here.
     */
    private PointF origin = new PointF(0, 0);
    private PointF target = new PointF(0, 0);

    /**
     * Scale starts at 1 and offset at 0, so an untouched instance leaves the photo unscaled and
     * unshifted.
     */
    private float scaleX = 1f, scaleY = 1f;
    private float offsetX = 0f, offsetY = 0f;

    /**
     * Size and margins stay at the Java default of 0f until set.
     */
    private float width, height;
    private float marginLeft, marginTop;
    private float marginRight, marginBottom;

    public PointF getOrigin() {
        return origin;
    }

    public void setOrigin(PointF origin) {
        this.origin = origin;
    }

    public PointF getTarget() {
        return target;
    }

    public void setTarget(PointF target) {
        this.target = target;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
    }

    public float getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(float marginRight) {
        this.marginRight = marginRight;
    }

    public float getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }
}
