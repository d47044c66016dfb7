/*
 * Frame source typed for FrameData frames and RectLayerBean layers.
 */
package com.galmelix.zhang.gles20.videodecode;

import com.galmelix.zhang.gles20.bean.rect.RectLayerBean;
import com.galmelix.zhang.gles20.parent.FrameSource;

public class FrameHolder extends FrameSource<FrameData, RectLayerBean> {
}
