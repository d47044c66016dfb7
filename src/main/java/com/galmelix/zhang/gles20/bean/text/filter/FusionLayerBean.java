/*
 * Text scene item over SlideItem carrying a name, a value, a tag, a fusion type and a text type.
 * setFilter forwards to the inherited filter id.
 */
package com.galmelix.zhang.gles20.bean.text.filter;

import com.galmelix.zhang.gles20.bean.text.TextSceneItem;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.slide.SlideItem;

public class FusionLayerBean extends TextSceneItem<SlideItem> {

    private String name;//名称

    private String value;

    private String tag2;//标签信息

    private RenderConst.FusionType fusionType;

    private RenderConst.TextType textType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTag2() {
        return tag2;
    }

    /**
     * Writes tag2, so the matching getter is getTag2 and not getTag.
     */
    public void setTag(String tag) {
        this.tag2 = tag;
    }

    public void setFusionType(RenderConst.FusionType fusionType) {
        this.fusionType = fusionType;
    }

    public RenderConst.TextType getTextType() {
        return textType;
    }

    public void setTextType(RenderConst.TextType textType) {
        this.textType = textType;
    }

    /**
     * Delegates to the inherited setFilterId; this class stores no filter itself.
     */
    public void setFilter(RenderConst.FILTER_ID filter) {
        setFilterId(filter);
    }
}
