/*
 * Bundles typeface, size, colors, bounds and alignment for a block of slide text, and hands out
 * two lazily built shared defaults. Size and bounds are fractions of the canvas rather than
 * pixels, as the defaults show: the left default's size is 14/320 and its bounds lie within 0..1.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.common;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * 功能：表示幻灯片中使用的文字相关信息
 */

public class TextStyle2 {

    private Typeface typeface;
    private float textSize;
    private int textColor;
    private int backgroundColor;

    /**
     * Left, top, right and bottom as fractions of the canvas; SlideLayoutBuilder scales template
     * rule coordinates into this range.
     */
    private RectF bounds;
    private Paint.Align align;

    public TextStyle2() {
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public RectF getBounds() {
        return bounds;
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public Paint.Align getAlign() {
        return align;
    }

    public void setAlign(Paint.Align align) {
        this.align = align;
    }

    /**
     * Built on first request and then returned as the same instance on each call, so changing a
     * field on a returned default changes it for every later caller.
     */
    private static TextStyle2 LEFT_DEFAULT;
    private static TextStyle2 CENTER_DEFAULT;

    public static TextStyle2 getLeftDefault() {
        if (LEFT_DEFAULT == null) {
            LEFT_DEFAULT = new TextStyle2();
            LEFT_DEFAULT.setAlign(Paint.Align.LEFT);
            LEFT_DEFAULT.setBackgroundColor(Color.BLACK);
            LEFT_DEFAULT.setTextSize(0.04375f);    //14/320
            // A band along the bottom of the canvas, from 0.90625 down to the edge, inset 0.0625
            // from the left and reaching 0.875 across.
            LEFT_DEFAULT.setBounds(new RectF(0.0625f, 0.90625f, 0.875f, 1.0f));
            LEFT_DEFAULT.setTextColor(Color.WHITE);
            LEFT_DEFAULT.setTypeface(Typeface.DEFAULT);
        }

        return LEFT_DEFAULT;
    }

    public static TextStyle2 getCenterDefault() {
        if (CENTER_DEFAULT == null) {
            CENTER_DEFAULT = new TextStyle2();
            CENTER_DEFAULT.setAlign(Paint.Align.CENTER);
            CENTER_DEFAULT.setBackgroundColor(Color.BLACK);
            CENTER_DEFAULT.setTextSize(0.05625f); // 18.0f/320
            // Same horizontal span as the left default but covering the full height.
            CENTER_DEFAULT.setBounds(new RectF(0.0625f, 0.0f, 0.875f, 1.0f));
            CENTER_DEFAULT.setTextColor(Color.WHITE);
            CENTER_DEFAULT.setTypeface(Typeface.DEFAULT);
        }

        return CENTER_DEFAULT;
    }
}
