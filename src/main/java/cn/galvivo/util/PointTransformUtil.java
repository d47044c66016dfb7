/*
 * Applies an android.graphics.Matrix to points and finds the axis-aligned bounding box of a set of
 * points.
 */
package cn.galvivo.util;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

public class PointTransformUtil {
    /**
     * Uses the first two rows of the 3x3 values in getValues order (scaleX, skewX, transX, skewY,
     * scaleY, transY) and ignores the perspective row. E.g. a translation by (10, 5) maps (1, 2)
     * to (11, 7).
     */
    public static PointF transformPoint(PointF point, float[] matrix) {
        PointF ret = new PointF(0, 0);
        ret.x = matrix[0] * point.x + matrix[1] * point.y
                + matrix[2];
        ret.y = matrix[3] * point.x + matrix[4] * point.y
                + matrix[5];
        return ret;
    }

    public static PointF[] transformPoints(PointF[] src, Matrix matrix) {
        float[] m = new float[9];
        matrix.getValues(m);
        PointF[] dist = new PointF[src.length];
        for (int i = 0; i < src.length; i++) {
            dist[i] = transformPoint(src[i], m);
        }
        return dist;
    }

    /**
     * Starts min and max from the first point, so the array must not be empty. E.g. the points
     * (0,0), (4,-2) and (1,3) give left 0, top -2, right 4 and bottom 3.
     */
    public static RectF getBounds(PointF[] points) {
        RectF rect = new RectF();
        // init
        float left = points[0].x;
        float top = points[0].y;
        float right = points[0].x;
        float bottom = points[0].y;
        // find min and max
        for (PointF p : points) {
            if (p.x < left)
                left = p.x;
            if (p.x > right)
                right = p.x;
            if (p.y < top)
                top = p.y;
            if (p.y > bottom)
                bottom = p.y;
        }
        // copy to rect
        rect.left = left;
        rect.top = top;
        rect.right = right;
        rect.bottom = bottom;

        return rect;
    }
}
