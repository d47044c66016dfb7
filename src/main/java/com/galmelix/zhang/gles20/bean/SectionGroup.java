/*
 * Ties one layer to the list of sections drawn on it, plus a thumbnail, and the type parameters
 * force every section to carry Content.
 */
package com.galmelix.zhang.gles20.bean;

import android.graphics.Bitmap;

import com.galmelix.zhang.gles20.parent.FrameContent;

import java.util.List;

/**
 * 显示一个图层
 */
public class SectionGroup<Content extends FrameContent, Section extends FrameItem<Content>> {
    private List<Section> sections;
    private LayerInfo layer;
    private Bitmap thumbnail;

    public List<Section> getSections() {
        return sections;
    }

    /**
     * Stores the caller's list itself, so later edits to that list are seen here.
     */
    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public LayerInfo getLayer() {
        return layer;
    }

    public void setLayer(LayerInfo layer) {
        this.layer = layer;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }
}
