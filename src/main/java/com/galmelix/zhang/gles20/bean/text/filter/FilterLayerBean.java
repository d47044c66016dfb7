package com.galmelix.zhang.gles20.bean.text.filter;

import com.galmelix.zhang.gles20.bean.LayerInfo;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.slide.SlideItem;

import java.util.List;

/**
 * Groups FusionLayerBean items keyed by SlideItem and adds no fields.
 */
public class FilterLayerBean extends SectionGroup<SlideItem,FusionLayerBean> {

    public void setLayers(List<FusionLayerBean> layers) {
        setSections(layers);
    }

    /**
     * The group's single overlay layer (the end logo); adding another replaces it.
     */
    public void addLayer(LayerInfo layer) {
        setLayer(layer);
    }
}
