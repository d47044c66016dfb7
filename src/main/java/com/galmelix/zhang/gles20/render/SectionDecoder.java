/*
 * Prepares, serves and releases the resources of one section for GLES20 playback. prepare draws
 * the text bitmaps, decodes the layer image and creates one BitmapDecoder per item. It also opens
 * a VideoController for each non-empty path and seeks them to secondsOfVideo or starts the label
 * animation. decodeFrame waits until every item decoder has the bitmap for the requested index.
 * initPrograms stops the controllers that prepare created and recycles the bitmaps.
 */
package com.galmelix.zhang.gles20.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.bean.section.ClipDecoder;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;
import com.galmelix.zhang.gles20.decoder.BitmapDecoder;
import com.galmelix.zhang.gles20.decoder.VideoController;
import com.galmelix.zhang.gles20.parent.FrameContent;
import com.galmelix.zhang.gles20.parent.GLES20Decoder;
import com.galmelix.zhang.gles20.parent.state.PlaybackContext;
import com.galmelix.zhang.gles20.utils.BitmapUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频分段渲染单元
 *
 */

public class SectionDecoder extends GLES20Decoder {

  private SectionPreparer manager;
  private SectionDataBean section;


  private List<BitmapDecoder> itemDecoders;
  private VideoController backgroundDecoder;
  private List<VideoController> textDecoders;
  private List<VideoController> extraDecoders;
  private VideoController imageDecoder;
  private VideoController videoDecoder;
  private VideoController labelDecoder;

  private ClipDecoder layoutInfo;
  /**
   * Set from the section's frame count and copied into each container's startTime.
   */
  private int itemCount;
  private boolean scaleFirst;


  public SectionDecoder(SectionPreparer manager, SectionDataBean section, boolean scaleFirst) {
    this.manager = manager;
    this.section = section;
    this.scaleFirst = scaleFirst;
    itemCount = section.getFrameCount();
    // Null when no clip layer contains this section; prepare then falls back to its own
    // labelDecoder.
    layoutInfo = manager.findLayer(section);
  }

  @Override
  public boolean prepare(int secondsOfVideo) {
    if (CollectionUtil.isNotEmpty(section.getExtras())) {
      for (TextStyle2 s : section.getExtras()) {
        BitmapUtils.INS.generateBitmap(s);
      }
    }


    if (section.info != null) {
      // An offset of 2 selects the vertical text-bitmap layout; any other value uses the
      // horizontal one.
      if (section.info.offset == 2) {
        BitmapUtils.INS.generateVideoNewTextBitmapVertical(section.info);
      } else {
        BitmapUtils.INS.generateVideoNewTextBitmap(section.info);
      }
    }


    if (section.getLayer() != null) {
      Bitmap bitmap = BitmapFactory.decodeFile(section.getLayer().getPath());
      section.getLayer().setBitmap(bitmap);
    }

    if (CollectionUtil.isNotEmpty(section.getItems())) {
      itemDecoders = new ArrayList<>();
      Double scale;

      // With scaleFirst, up to six items stay at full scale and more are shrunk; without it, every
      // item is shrunk. Example: 9 items give 1/√9 = 1/3, and 4 items give 1.0 with scaleFirst or
      // 0.5 without it.
      if(scaleFirst){
        if(section.getItems().size() > 6){
          scale = 1 / Math.sqrt(section.getItems().size());
        }else{
          scale = 1d;
        }
      }else{
        scale = 1 / Math.sqrt(section.getItems().size());
      }


      for (CropParams item : section.getItems()) {
        BitmapDecoder decoder = new BitmapDecoder(item, scale, secondsOfVideo);
        itemDecoders.add(decoder);
      }
    }


    if (CollectionUtil.isNotEmpty(section.getTitle())) {
      backgroundDecoder = new VideoController(section.getTitle());
    }

    // Empty paths become null entries, so each decoder keeps the same list position as its
    // keyword; the grab and stop loops skip those nulls.
    if (CollectionUtil.isNotEmpty(section.getExtras()) && CollectionUtil.isNotEmpty(section.getKeywords())) {
      textDecoders = new ArrayList<>();
      for (String path : section.getKeywords()) {
        VideoController decoder = CollectionUtil.isNotEmpty(path)
            ? new VideoController(path) : null;
        textDecoders.add(decoder);
      }
    }

    if (CollectionUtil.isNotEmpty(section.getExtras()) && CollectionUtil.isNotEmpty(section.getTags())) {
      extraDecoders = new ArrayList<>();
      for (String path : section.getTags()) {
        VideoController decoder = CollectionUtil.isNotEmpty(path)
            ? new VideoController(path) : null;
        extraDecoders.add(decoder);
      }
    }

    // A section covered by a clip layer hands decoding to that layer, so labelDecoder is never
    // created for it.
    if (layoutInfo != null) {
      layoutInfo.startDecoding(section);
    }

    else if (CollectionUtil.isNotEmpty(section.getName())) {
      labelDecoder = new VideoController(section.getName());
    }

    if (CollectionUtil.isNotEmpty(section.getSubtitle())) {
      imageDecoder = new VideoController(section.getSubtitle());
      imageDecoder.setMuted(section.getEnabled());
    }

    if (CollectionUtil.isNotEmpty(section.getCaption())) {
      videoDecoder = new VideoController(section.getCaption());
      videoDecoder.setMuted(section.getMuted());
    }

    // The first failing grab or start ends preparation with false, and later controllers are left
    // unpositioned.
    try {
      if (backgroundDecoder != null) backgroundDecoder.grab(secondsOfVideo);
      if (CollectionUtil.isNotEmpty(textDecoders)) {
        for (VideoController decoder : textDecoders) {
          if (decoder != null) {
            decoder.grab(secondsOfVideo);
          }
        }
      }

      if (CollectionUtil.isNotEmpty(extraDecoders)) {
        for (VideoController decoder : extraDecoders) {
          if (decoder != null) {
            decoder.grab(secondsOfVideo);
          }
        }
      }

      // 定位第一帧 或者启动动画
      if (layoutInfo == null && labelDecoder != null) {

        // A positive speed starts the label animation; otherwise the label is just seeked to its
        // first frame.
        if (section.getSpeed() > 0) {
          labelDecoder.start(section.getSpeed(), secondsOfVideo);
        } else {
          labelDecoder.grab(secondsOfVideo);
        }
      }

      if (imageDecoder != null) {
        imageDecoder.grab(secondsOfVideo);
      }
      if (videoDecoder != null) {
        videoDecoder.grab(secondsOfVideo);
      }

      return true;

    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

  }

  /**
   * Blocks until each item decoder has produced the bitmap for index; frames and playback are not
   * used here.
   */
  public FrameLayout2 renderFrame(int index, int frames, PlaybackContext playback) {
    FrameLayout2 container = new FrameLayout2();
    container.startTime = itemCount;
    if(CollectionUtil.isNotEmpty(itemDecoders)){
      for (BitmapDecoder item : itemDecoders) {
        item.waitForBitmap(index);
      }
    }
    return container;
  }

  @Override
  public void initPrograms() {
    try {
      if (backgroundDecoder != null) {
        backgroundDecoder.stop();
      }
      if (CollectionUtil.isNotEmpty(textDecoders)) {
        for (VideoController decoder : textDecoders) {
          if (decoder != null) {
            decoder.stop();
          }
        }
      }

      if (CollectionUtil.isNotEmpty(extraDecoders)) {
        for (VideoController decoder : extraDecoders) {
          if (decoder != null) {
            decoder.stop();
          }
        }
      }


      // Same condition under which prepare created and drove labelDecoder.
      if (layoutInfo == null && labelDecoder != null) {
        labelDecoder.stop();
      }
      if (imageDecoder != null) {
        imageDecoder.stop();
      }
      if (videoDecoder != null) {
        videoDecoder.stop();
      }
      if (CollectionUtil.isNotEmpty(section.getExtras())) {
        for (TextStyle2 s : section.getExtras()) {
          if (s.getBackgroundImage() != null)
            s.getBackgroundImage().recycle();
        }
      }

      if (CollectionUtil.isNotEmpty(itemDecoders)) {
        for (BitmapDecoder decoder : itemDecoders) {

          decoder.recycle();
        }
      }

      if (section.getLayer() != null && section.getLayer().getBitmap() != null) {
        section.getLayer().getBitmap().recycle();
      }

      if (section.getBitmap() != null) {
        section.getBitmap().recycle();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }


  @Override
  public FrameContent decodeFrame(int index, int frames, PlaybackContext playback) {
    return renderFrame(index, frames, playback);
  }
}
