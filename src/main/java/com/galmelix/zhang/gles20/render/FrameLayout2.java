/*
 * Holds one output frame sized to the landscape rect, plus two coordinate lists built for a given
 * frame index. buildTextCoords takes, from each crop parameter, the point set at that index.
 * buildPositionCoords takes its point set from each text style's lines via PositionUtils. Both
 * pass the point set through the inherited computeTexCoords, and each call replaces its list, so
 * entries follow the input order.
 */
package com.galmelix.zhang.gles20.render;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.parent.FrameContent;
import com.galmelix.zhang.gles20.utils.PositionUtils;

import java.util.ArrayList;
import java.util.List;

public class FrameLayout2 extends FrameContent {
  public Bitmap blurBitmap;
  public List<float[]> textCoords;
  public List<float[]> positionCoords;

  @Override
  protected Rect getRect() {
    return RenderConst.sizeLandscape;
  }

  /**
   * Every CropParams must have a point set at index; a shorter getPoints() list throws
   * IndexOutOfBoundsException.
   */
  public void buildTextCoords(List<CropParams> cropParams, int index) {
    textCoords = new ArrayList<>();
    for (CropParams p : cropParams) {
      CropParams2 points = p.getPoints().get(index);
      float[] textCoord = computeTexCoords(points);
      textCoords.add(textCoord);
    }
  }

  public void buildPositionCoords(List<TextStyle2> textStyles, int index) {
    positionCoords = new ArrayList<>();
    for (TextStyle2 s : textStyles) {
      CropParams2 points = PositionUtils.INS.get(s.getLines(), index);
      float[] textCoord = computeTexCoords(points);
      positionCoords.add(textCoord);
    }
  }


}
