/*
 * Text container content whose vertex arrays come from FrameContent.computeTexCoords, measured
 * against the fixed RenderConst.sizeThumb rectangle that getRect returns. Source and target
 * vertices come straight from the given crop points, while layoutText builds the text quad from a
 * style.
 */
package com.galmelix.zhang.gles20.bean.text;

import android.graphics.PointF;
import android.graphics.Rect;

import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.parent.FrameContent;

/**
 * 文字的容器
 */
public class TextRegion extends FrameContent {

    public float[] sourceVertices;
    public float[] targetVertices;
    public float[] textVertices;

    @Override
    protected Rect getRect() {
        return RenderConst.sizeThumb;
    }

    public void setSourceVertices(CropParams2 points) {
        sourceVertices = computeTexCoords(points);
    }

    public void setTargetVertices(CropParams2 points) {
        targetVertices = computeTexCoords(points);
    }


    public void layoutText(CropParams2 bounds, TextStyle2 style) {
        int offsetX = style.getOffsetX();
        int offsetY = style.getOffsetY();

        // Centres horizontally, with offsetX as the width: for a thumb 1000 wide and offsetX 400,
        // outLeft = (1000 - 400) / 2 = 300, and the right edge ends at 700.
        int outLeft = (int) ((getRect().width() - offsetX) / 2d);
        // By default the top is the bounds' top-left y, truncated to int, minus 5. A bold style
        // replaces this with vertical centring by offsetY, worked out the same way as outLeft.
        int outTop = (int)bounds.getTopLeft().y - 5;
        if (style.isBold()) {
            outTop = (int) ((getRect().height() - offsetY) / 2d);
        }

        Rect rect = new Rect(outLeft, outTop, outLeft + offsetX, outTop + offsetY);
        textVertices = computeTexCoords(new CropParams2(
                new PointF(rect.left, rect.top),
                new PointF(rect.left, rect.bottom),
                new PointF(rect.right, rect.top),
                new PointF(rect.right, rect.bottom)
        ));
    }
}
