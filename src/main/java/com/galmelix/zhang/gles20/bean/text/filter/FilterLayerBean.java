package com.galmelix.zhang.gles20.bean.text.filter;

import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.slide.SlideItem;

/**
 * Groups FusionLayerBean items keyed by SlideItem and adds no fields.
 */
public class FilterLayerBean extends SectionGroup<SlideItem,FusionLayerBean> {
}
