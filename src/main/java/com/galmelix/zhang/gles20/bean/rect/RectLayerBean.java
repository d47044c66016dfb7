/*
 * Groups RectTextureBean sections over FrameData frames; setTextures hands the list straight to
 * the inherited section storage.
 */
package com.galmelix.zhang.gles20.bean.rect;

import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.videodecode.FrameData;

import java.util.List;

public class RectLayerBean extends SectionGroup<FrameData,RectTextureBean> {

    public void setTextures(List<RectTextureBean> textures) {
        setSections(textures);
    }
}
