/*
 * Everything needed to draw one block of subtitle text: the string, regular and bold fonts, a size
 * that starts at 48, colour, Paint and Layout alignment, margins, spacing, stroke and shadow, line
 * limits, crop points, offsets, scale and cached images. Accessors store and return values as
 * given, with no checks and no derived state. setColor, setFontSize, setAlign and setShadow only
 * forward to setTextColor, setTextSize, setAlignment and setBorder, so when both names are used
 * for one property the last call wins.
 */
package com.galmelix.zhang.gles20.bean;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;

import com.galmelix.zhang.gles20.shader.BaseStage;

import java.util.List;

/**
 * 字幕样式
 */
public class TextStyle2 extends BaseStage{
    //文本内容
    private String text;
    //水平对齐方式
    private Paint.Align alignment = Paint.Align.LEFT;
    //上边距
    private int marginTop;
    //左边距
    private int marginLeft;
    //是否加粗
    private boolean bold = false;
    //字间距
    private int letterSpacing;
    //是否倾斜
    private boolean italic = false;
    //描边颜色
    private Integer strokeColor;
    //阴影颜色
    private Integer shadowColor;
    //字体颜色
    private int textColor;
    //字体
    private Typeface typeface;
    //粗体
    private Typeface boldTypeface;
    //文字大小
    private int textSize = 48;
    //文本框宽高，0为按文字测量
    private int width;
    private int height;
    //是否描边
    private boolean stroke = false;
    //最小行
    private int minLines = 0;
    //最大行
    private int maxLines = 9999;
    //多行行坐标
    private List<CropParams2> lines;
    //字幕裁剪参数
    private CropParams2 bounds;
    /**
     * Null until setEffect is called, so callers must check getEffect before reading its flags.
     */
    private StateFlags effect;
    /**
     * TextRegion.layoutText uses offsetX and offsetY as the width and height of the text rectangle
     * it centres, not as a shift.
     */
    private int offsetX;
    private int offsetY;
    private float scale = 1.0f;
    /**
     * Both setBorder and setShadow write this field, so a style cannot hold a separate border and
     * shadow at the same time.
     */
    private ThumbnailBounds border;
    //单行文本缩略图
    private Bitmap backgroundImage;
    private boolean flag = false;
    //阴影缩略图
    private Bitmap shadowImage;
    /**
     * Starts at ALIGN_NORMAL and is separate from alignment: setAlignment and setAlign never
     * change it, so both must be set when both are used.
     */
    private Layout.Alignment layoutAlignment = Layout.Alignment.ALIGN_NORMAL;
    /**
     * Fixed at 2f and 1.14f; this class only reads them back through getSpacingScale and
     * getLineSpacing.
     */
    private float spacingScale = 2f;
    private float lineSpacing = 1.14f;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Bitmap getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * Keeps the Bitmap reference and does not copy or recycle the one it replaces, so the caller
     * handles its lifetime.
     */
    public void setBackgroundImage(Bitmap image) {
        this.backgroundImage = image;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public List<CropParams2> getLines() {
        return lines;
    }

    public void setLines(List<CropParams2> lines) {
        this.lines = lines;
    }

    public Paint.Align getAlignment() {
        return alignment;
    }

    public void setAlignment(Paint.Align alignment) {
        this.alignment = alignment;
    }

    public int getLetterSpacing() {
        return letterSpacing;
    }

    public void setLetterSpacing(int letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Returns null until setStrokeColor is given a value, and assigning that null to an int throws
     * NullPointerException.
     */
    public Integer getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
    }

    /**
     * TextRegion.layoutText also reads this flag: when it is true, the text rectangle is centred
     * vertically by offsetY instead of being placed 5 less than the bounds' top-left y.
     */
    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    /**
     * Like getStrokeColor, this is null until it is set, so check it before unboxing.
     */
    public Integer getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(Integer shadowColor) {
        this.shadowColor = shadowColor;
    }

    public int getMinLines() {
        return minLines;
    }

    public void setMinLines(int minLines) {
        this.minLines = minLines;
    }

    /**
     * maxLines starts at 9999 and minLines at 0, and nothing keeps minLines at or below maxLines.
     */
    public int getMaxLines() {
        return maxLines;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public CropParams2 getBounds() {
        return bounds;
    }

    public void setBounds(CropParams2 bounds) {
        this.bounds = bounds;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public Bitmap getShadowImage() {
        return this.shadowImage;
    }

    public void setShadowImage(Bitmap shadowImage) {
        this.shadowImage = shadowImage;
    }

    public void setLayoutAlignment(Layout.Alignment layoutAlignment) {
        this.layoutAlignment = layoutAlignment;
    }

    public float getSpacingScale() {
        return spacingScale;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public StateFlags getEffect() {
        return effect;
    }

    public void setEffect(StateFlags effect) {
        this.effect = effect;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public ThumbnailBounds getBorder() {
        return border;
    }

    public void setBorder(ThumbnailBounds border) {
        this.border = border;
    }

    public Typeface getBoldTypeface() {
        return boldTypeface;
    }

    public void setBoldTypeface(Typeface boldTypeface) {
        this.boldTypeface = boldTypeface;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isStroke() {
        return stroke;
    }

    public void setStroke(boolean stroke) {
        this.stroke = stroke;
    }

    public Layout.Alignment getLayoutAlignment() {
        return layoutAlignment;
    }

    /**
     * Alias of setTextColor; both write textColor, so the later call wins.
     */
    public void setColor(int color) {
        setTextColor(color);
    }

    public void setFontSize(int fontSize) {
        setTextSize(fontSize);
    }

    public void setAlign(Paint.Align align) {
        setAlignment(align);
    }

    /**
     * The shadow as ThumbnailBounds carries it: colour in left, dx in top, dy in right, radius in
     * bottom.
     */
    public void setShadow(ThumbnailBounds shadow) {
        setBorder(shadow);
    }
}
