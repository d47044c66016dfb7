/*
 * A named layer with a size, a region, a text style, a quad and a list of per-frame crop points.
 * From these it builds the vertices for any frame index.
 */
package com.galmelix.zhang.gles20.bean;

import android.graphics.Rect;

import com.galmelix.zhang.gles20.utils.TextureUtils;

import java.util.List;

public class LayerInfo {
    private String name;
    private int width;
    private int height;

    private Rect region;
    private TextStyle2 style;

    private CropParams2 quad;
    private List<CropParams2> frames;

    public TextStyle2 getStyle() {
        return style;
    }

    public void setStyle(TextStyle2 style) {
        this.style = style;
    }

    public void setFrames(List<CropParams2> frames) {
        this.frames = frames;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Indexes past the end are clamped to the last entry: with 3 frames, i = 0 and 1 use their own
     * entries, while i = 2, 5 or 100 all use frames.get(2). Both branches pass region and the
     * chosen entry to TextureUtils.INS.resize. A negative i, or an empty list, makes get throw
     * IndexOutOfBoundsException.
     */
    public float[] getFrameVertices(int i) {
        if (i < frames.size() - 1) {
            CropParams2 crop = frames.get(i);
            return TextureUtils.INS.resize(region, crop);
        }
        else {
            CropParams2 crop = frames.get(frames.size() - 1);
            return TextureUtils.INS.resize(region, crop);
        }
    }

    public void setQuad(CropParams2 quad) {
        this.quad = quad;
    }

    public void setWidth(int weight) {
        this.width = weight;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRegion(Rect region) {
        this.region = region;
    }

    public Rect getRegion() {
        return region;
    }
}
