package cn.galvivo.util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import cn.galvivo.server.TemplateConst;

/**
 * Paints of the film renderer: smooth drawing, masks and blend modes.
 */
public class PaintUtils {

    /**
     * Draws bitmaps filtered and anti-aliased.
     */
    public static final DrawFilter DRAW_FILTER =
            new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public static final DrawFilter drawFilter = DRAW_FILTER;

    /**
     * Turns a black-and-white mask into alpha: the brighter a pixel, the more opaque.
     */
    public static final ColorFilter COLOR_FILTER = new ColorMatrixColorFilter(new float[]{
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0});
    public static final ColorFilter colorFilter = COLOR_FILTER;
    public static final ColorFilter maskColorFilter = COLOR_FILTER;

    /**
     * Sets the paint's transfer mode to the blend type.
     */
    public static Paint applyBlendType(TemplateConst.BlendType blendType, Paint paint) {
        PorterDuff.Mode mode;
        switch (blendType) {
            case add:
                mode = PorterDuff.Mode.ADD;
                break;
            case screen:
                mode = PorterDuff.Mode.SCREEN;
                break;
            case multiply:
                mode = PorterDuff.Mode.MULTIPLY;
                break;
            case overlay:
                mode = PorterDuff.Mode.OVERLAY;
                break;
            case alpha:
            default:
                mode = PorterDuff.Mode.SRC_OVER;
                break;
        }
        paint.setXfermode(new PorterDuffXfermode(mode));
        return paint;
    }

    public static Paint getBlendPaint(TemplateConst.BlendType blendType, Paint paint) {
        return applyBlendType(blendType, paint == null ? new Paint() : paint);
    }

    /**
     * Shifts from neutral (0 each): brightness adds up to a full step of white, saturation and
     * contrast scale by 1 + value.
     */
    public static ColorFilter createToneFilter(float brightness, float saturation, float contrast) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1 + saturation);
        float scale = 1 + contrast;
        float offset = 128 * (1 - scale) + brightness * 255;
        ColorMatrix tone = new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0});
        matrix.postConcat(tone);
        return new ColorMatrixColorFilter(matrix);
    }
}
