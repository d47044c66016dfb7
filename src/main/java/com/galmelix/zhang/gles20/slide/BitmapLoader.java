/*
 * Prepares photos for each section of a filter layer group before playback. initialize first lets
 * the base frame source accept the group, and walks the sections only when that returns true. A
 * section with crop parameters whose crop type converts to a rectangle has its photo prepared by
 * BitmapUtils for that rectangle.
 */
package com.galmelix.zhang.gles20.slide;

import android.graphics.Rect;

import com.galmelix.zhang.gles20.bean.text.filter.FilterLayerBean;
import com.galmelix.zhang.gles20.bean.text.filter.FusionLayerBean;
import com.galmelix.zhang.gles20.parent.FrameSource;
import com.galmelix.zhang.gles20.parent.state.PlaybackContext;
import com.galmelix.zhang.gles20.utils.BitmapUtils;
import com.galmelix.zhang.gles20.utils.CropUtils;

public class BitmapLoader extends FrameSource<SlideItem, FilterLayerBean> {

    @Override
    public boolean initialize(FilterLayerBean group, PlaybackContext shared) {
        if (super.initialize(group, shared)) {
            prepareBitmaps(group);
            return true;
        }
        return false;
    }

    private void prepareBitmaps(FilterLayerBean group) {
        for (FusionLayerBean item : group.getSections()) {
            // An aborted render target ends the loop, leaving every later section unprepared.
            if (renderTarget.aborted) return;
            if (item.getCropParams() != null) {
                Rect rect = CropUtils.toRect(item.getCropParams().getCropType());
                if (rect != null) {
                    BitmapUtils.INS.preparePhoto(item.getCropParams(), rect);
                }
            }
        }
    }
}
