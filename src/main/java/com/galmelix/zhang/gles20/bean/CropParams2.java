package com.galmelix.zhang.gles20.bean;

import android.graphics.PointF;

/**
 * A quad of four corners in canvas pixels, given in triangle-strip order: top-left (aa),
 * bottom-left (ab), top-right (ba), bottom-right (bb), the order of RenderConst.quadVertices.
 * The corners are held, not copied, so moving a returned point moves the quad.
 */
public class CropParams2 {
    private PointF aa;
    private PointF ab;
    private PointF ba;
    private PointF bb;

    public CropParams2(PointF topLeft, PointF bottomLeft, PointF topRight, PointF bottomRight) {
        this.aa = topLeft;
        this.ab = bottomLeft;
        this.ba = topRight;
        this.bb = bottomRight;
    }

    public PointF getAa() {
        return aa;
    }

    public PointF getAb() {
        return ab;
    }

    public PointF getBa() {
        return ba;
    }

    public PointF getBb() {
        return bb;
    }

    public PointF getTopLeft() {
        return aa;
    }

    public PointF topLeft() {
        return aa;
    }

    public PointF bottomLeft() {
        return ab;
    }

    public PointF topRight() {
        return ba;
    }

    public PointF bottomRight() {
        return bb;
    }
}
