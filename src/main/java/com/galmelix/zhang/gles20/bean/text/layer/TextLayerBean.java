/*
 * Section group of ImageLayerBean items over MaskFrame, adding one text string to the inherited
 * group state.
 */
package com.galmelix.zhang.gles20.bean.text.layer;

import com.galmelix.zhang.gles20.mask.MaskFrame;
import com.galmelix.zhang.gles20.bean.SectionGroup;

public class TextLayerBean extends SectionGroup<MaskFrame,ImageLayerBean> {

    private String text;//文本信息

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
