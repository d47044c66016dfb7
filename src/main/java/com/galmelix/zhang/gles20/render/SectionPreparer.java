/*
 * Acts as the frame source for a section group. initialize first runs the base setup, then
 * pre-crops every item photo of every section, and then keeps the group's clip layers.
 * SectionDecoder uses findLayer to look up the clip layer for its section. release frees each clip
 * layer before the base release.
 */
package com.galmelix.zhang.gles20.render;

import android.graphics.Rect;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.bean.section.ClipDecoder;
import com.galmelix.zhang.gles20.bean.section.SectionBean;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;
import com.galmelix.zhang.gles20.parent.FrameSource;
import com.galmelix.zhang.gles20.parent.state.PlaybackContext;
import com.galmelix.zhang.gles20.utils.BitmapUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.galmelix.zhang.gles20.utils.CropUtils;

import java.util.List;

public class SectionPreparer extends FrameSource<FrameLayout2, SectionBean> {
  private List<ClipDecoder> layers;

  @Override
  public boolean initialize(SectionBean group, PlaybackContext playback) {
    if (super.initialize(group, playback)) {
      prepareAll(group);
      // Layers are stored only after all photos are prepared and only when the base initialize
      // succeeded; findLayer depends on this list being set.
      layers = group.getClips();
      return true;
    }
    return false;
  }

  private void prepareAll(SectionBean group) {

    for (SectionDataBean section : group.getSections()) {
      if(CollectionUtil.isNotEmpty(section.getItems())) {
        for (CropParams photo : section.getItems()) {
          // An abort stops preparation for the whole group, not just the current section.
          if (renderTarget.aborted) return;
          Rect rect = CropUtils.toRect(photo.getCropType());
          BitmapUtils.INS.preparePhoto(photo, rect);
        }
      }

    }
  }

  /**
   * Returns the first layer whose clips contain the section, matched through the list's contains
   * check, or null if none does.
   */
  public ClipDecoder findLayer(SectionDataBean section) {

    for (ClipDecoder layer : layers) {
      if (layer.clips.contains(section)) return layer;
    }
    return null;
  }

  @Override
  public void release() {
    if (CollectionUtil.isNotEmpty(layers)) {
      for (ClipDecoder layer : layers) {
        layer.release();
      }
    }

    super.release();
  }
}
