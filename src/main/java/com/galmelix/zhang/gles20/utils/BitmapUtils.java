package com.galmelix.zhang.gles20.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.bean.RenderConfig;
import com.galmelix.zhang.gles20.bean.TextStyle2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Bitmaps the engine draws from: cropped photos and rendered text.
 */
public enum BitmapUtils {
    INS;

    /**
     * Height of one videonew text row on the 1704x960 canvas.
     */
    private static final int ROW_HEIGHT = 120;
    private static final int ROW_TEXT_SIZE = 96;

    /**
     * The photo at params' path fitted to rect scaled by scale. With a transform, the transform
     * places the picture (in the pixels of cropRect, its original size) on the rect; otherwise it
     * is turned by the rotation, mirrored when asked, and centre-cropped to the rect. Without a
     * rect the whole picture is decoded at scale. Null when the file can't be decoded.
     */
    public Bitmap crop(CropParams params, Rect rect, float scale) {
        if (params == null || params.getPath() == null) {
            return null;
        }
        if (rect == null) {
            Bitmap whole = ImageUtil.INS.decodeFileAndRotate(params.getPath(), -1, -1);
            if (whole == null || scale == 1.0f) {
                return whole;
            }
            return ImageUtil.INS.reSizeBitmap(whole, scale);
        }
        int width = Math.max(1, Math.round(rect.width() * scale));
        int height = Math.max(1, Math.round(rect.height() * scale));
        Bitmap src = ImageUtil.INS.decodeFileAndRotate(params.getPath(), width, height);
        if (src == null) {
            return null;
        }
        Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        Matrix matrix = new Matrix();
        if (params.getTransform() != null && params.getCropRect() != null && params.getCropRect().width() > 0) {
            // decoded pixels -> original pixels -> rect -> scaled rect
            float toOrigin = params.getCropRect().width() * 1.0f / src.getWidth();
            matrix.postScale(toOrigin, toOrigin);
            matrix.postConcat(params.getTransform());
            matrix.postScale(scale, scale);
        } else {
            Bitmap turned = turn(src, params.getRotation(), params.isMirrored());
            if (turned != src) {
                src.recycle();
                src = turned;
            }
            matrix = ImageUtil.INS.getCenterCropMatrix(src, width, height);
        }
        canvas.drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        src.recycle();
        return dest;
    }

    /**
     * Crops the photo for the rect once; a photo that already holds a live bitmap keeps it.
     */
    public void preparePhoto(CropParams params, Rect rect) {
        if (params == null || ImageUtil.isBitmapValid(params.getBitmap())) {
            return;
        }
        params.setBitmap(crop(params, rect, 1.0f));
    }

    private Bitmap turn(Bitmap src, int rotation, boolean mirrored) {
        if (rotation % 360 == 0 && !mirrored) {
            return src;
        }
        Matrix matrix = new Matrix();
        if (mirrored) {
            matrix.postScale(-1, 1);
        }
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Renders the style's text into its background image, sized to the style's box (or to the
     * text when the box is unset) and records that size as the style's offsets. The text size is
     * multiplied by the style's scale; a scale of 0 gives an empty picture of the same size.
     */
    public void generateBitmap(TextStyle2 style) {
        if (style == null) {
            return;
        }
        String text = style.getText() == null ? "" : style.getText();
        TextPaint paint = textPaint(style);
        paint.setTextSize(Math.max(1, style.getTextSize()));
        int textWidth = (int) Math.ceil(maxLineWidth(paint, text));
        int boxWidth = style.getWidth() > 0 ? style.getWidth() : Math.max(1, textWidth + style.getMarginLeft() * 2);
        StaticLayout measure = layout(text, paint, Math.max(1, boxWidth - style.getMarginLeft() * 2), style);
        int boxHeight = style.getHeight() > 0 ? style.getHeight() : Math.max(1, measure.getHeight() + style.getMarginTop() * 2);

        Bitmap bitmap = Bitmap.createBitmap(boxWidth, boxHeight, Bitmap.Config.ARGB_8888);
        float scale = Math.max(0, Math.min(1, style.getScale()));
        if (scale > 0 && !text.isEmpty()) {
            paint.setTextSize(Math.max(1, style.getTextSize() * scale));
            Canvas canvas = new Canvas(bitmap);
            drawTextBitmap2(paint, canvas, style, null);
        }
        style.setBackgroundImage(bitmap);
        style.setOffsetX(boxWidth);
        style.setOffsetY(boxHeight);
    }

    /**
     * Draws the style's text on the canvas with the given paint, laid out in the style's box (the
     * canvas when unset) and centred vertically. With stroke on, an outline in the stroke colour
     * (the given stroke paint, or one made from the text paint) is drawn under the fill.
     */
    public void drawTextBitmap2(Paint textPaint, Canvas canvas, TextStyle2 style, Paint strokePaint) {
        String text = style.getText() == null ? "" : style.getText();
        int width = style.getWidth() > 0 ? style.getWidth() : canvas.getWidth();
        int height = style.getHeight() > 0 ? style.getHeight() : canvas.getHeight();
        int innerWidth = Math.max(1, width - style.getMarginLeft() * 2);
        TextPaint fill = new TextPaint(textPaint);
        if (style.getShadowColor() != null) {
            fill.setShadowLayer(Math.max(1, fill.getTextSize() / 16), 2, 2, style.getShadowColor());
        }
        StaticLayout fillLayout = layout(text, fill, innerWidth, style);
        float top = Math.max(0, (height - fillLayout.getHeight()) / 2f);

        canvas.save();
        canvas.translate(style.getMarginLeft(), top);
        if (style.isStroke() && style.getStrokeColor() != null) {
            TextPaint outline = strokePaint != null ? new TextPaint(strokePaint) : new TextPaint(textPaint);
            outline.setStyle(Paint.Style.FILL_AND_STROKE);
            outline.setStrokeWidth(Math.max(2, fill.getTextSize() / 10));
            outline.setColor(style.getStrokeColor());
            outline.setTextSize(fill.getTextSize());
            layout(text, outline, innerWidth, style).draw(canvas);
        }
        fillLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * One picture per line of the config's text, each one row high, for the horizontal videonew
     * layouts. The config's duration becomes the width of all the rows side by side, the length
     * the scrolling layout runs over.
     */
    public void generateVideoNewTextBitmap(RenderConfig config) {
        TextPaint paint = videoTextPaint(config);
        List<Bitmap> frames = new ArrayList<>();
        int totalWidth = 0;
        for (String line : lines(config.text)) {
            int width = Math.max(1, (int) Math.ceil(paint.measureText(line)));
            Bitmap bitmap = Bitmap.createBitmap(width, ROW_HEIGHT, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float baseline = (ROW_HEIGHT - (metrics.descent - metrics.ascent)) / 2f - metrics.ascent;
            canvas.drawText(line, 0, baseline, paint);
            frames.add(bitmap);
            totalWidth += width;
        }
        config.frames = frames;
        config.duration = totalWidth;
    }

    /**
     * One picture per line of the config's text, its characters stacked top to bottom in a
     * column one row wide, for the vertical videonew layout.
     */
    public void generateVideoNewTextBitmapVertical(RenderConfig config) {
        TextPaint paint = videoTextPaint(config);
        List<Bitmap> frames = new ArrayList<>();
        int totalHeight = 0;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float charHeight = metrics.descent - metrics.ascent;
        for (String line : lines(config.text)) {
            int count = line.codePointCount(0, line.length());
            int height = Math.max(1, (int) Math.ceil(charHeight * count));
            Bitmap bitmap = Bitmap.createBitmap(ROW_HEIGHT, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float y = -metrics.ascent;
            for (int i = 0; i < line.length(); ) {
                int end = line.offsetByCodePoints(i, 1);
                String ch = line.substring(i, end);
                canvas.drawText(ch, (ROW_HEIGHT - paint.measureText(ch)) / 2f, y, paint);
                y += charHeight;
                i = end;
            }
            frames.add(bitmap);
            totalHeight += height;
        }
        config.frames = frames;
        config.duration = totalHeight;
    }

    private List<String> lines(String text) {
        List<String> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    private TextPaint videoTextPaint(RenderConfig config) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(config.color);
        paint.setTextSize(ROW_TEXT_SIZE);
        if (config.fontPath != null && new File(config.fontPath).exists()) {
            paint.setTypeface(Typeface.createFromFile(config.fontPath));
        }
        return paint;
    }

    private TextPaint textPaint(TextStyle2 style) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(style.getTextColor());
        Typeface typeface = style.isBold() && style.getBoldTypeface() != null ? style.getBoldTypeface() : style.getTypeface();
        int typefaceStyle = (style.isBold() ? Typeface.BOLD : 0) | (style.isItalic() ? Typeface.ITALIC : 0);
        paint.setTypeface(Typeface.create(typeface, typefaceStyle));
        if (style.getTextSize() > 0 && style.getLetterSpacing() != 0) {
            paint.setLetterSpacing(style.getLetterSpacing() * 1.0f / style.getTextSize());
        }
        return paint;
    }

    private StaticLayout layout(String text, TextPaint paint, int width, TextStyle2 style) {
        Layout.Alignment alignment = style.getLayoutAlignment();
        if (style.getAlignment() == Paint.Align.CENTER) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        } else if (style.getAlignment() == Paint.Align.RIGHT) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(alignment)
                .setLineSpacing(0, style.getLineSpacing())
                .setIncludePad(false)
                .build();
    }

    private float maxLineWidth(Paint paint, String text) {
        float max = 0;
        for (String line : text.split("\n")) {
            max = Math.max(max, paint.measureText(line));
        }
        return max;
    }
}
