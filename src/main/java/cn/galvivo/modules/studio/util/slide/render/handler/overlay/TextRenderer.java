/*
 * Renders caption text into an offscreen ARGB bitmap the size of the target canvas, then draws
 * that bitmap with a given alpha. draw re-renders only when the text, the style object or the head
 * flag differ from the last render, so frames with an unchanged caption reuse the bitmap.
 * renderToBitmap fills in a default style when none is given, sets up textPaint, and hands off to
 * drawHeadText for head captions or drawBodyText for the rest.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import cn.galvivo.modules.studio.util.slide.render.handler.common.TextStyle2;

public class TextRenderer {
    /**
     * Allocated once at the first canvas's size, then cleared and reused for every later render.
     */
    Bitmap textBitmap;
    Paint bitmapPaint;
    Paint textPaint;

    String lastText = "";
    TextStyle2 style;
    boolean headMode;

    public TextRenderer() {
        initPaints();
    }

    public void initPaints() {
        if (bitmapPaint == null) {
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
        }
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
        }
    }

    public void draw(Canvas c, String text, TextStyle2 poster, float alpha, boolean head) {
        if (TextUtils.isEmpty(text))
            return;

        // The style is compared by reference, so an equal but distinct TextStyle2 still causes a
        // re-render.
        if (textBitmap == null || !lastText.equals(text) || poster != style || head != headMode) {
            textBitmap = renderToBitmap(text, poster, c.getWidth(), c.getHeight(), head);
        }
        bitmapPaint.setAlpha((int) (alpha * 255));
        if (textBitmap != null && !textBitmap.isRecycled()) {
            c.drawBitmap(textBitmap, 0, 0, bitmapPaint);
        }
    }

    private Bitmap renderToBitmap(String text, TextStyle2 poster, int width, int height, boolean headPagi) {
        if (lastText.equals(text) && style == poster && textBitmap != null && headPagi == headMode) {
            return textBitmap;
        }

        if (textBitmap == null || textBitmap.isRecycled()) {
            textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas tC = new Canvas(textBitmap);
        tC.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        tC.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        if (poster == null) {
            if (headPagi) {
                poster = TextStyle2.getCenterDefault();
            } else {
                poster = TextStyle2.getLeftDefault();
            }
        }
        textPaint.setColor(poster.getTextColor());
        textPaint.setShadowLayer(3, 0, 0, poster.getBackgroundColor());
        // Text size is a fraction of the canvas width: a size of 0.05 on a 720-wide canvas gives
        // 36 px.
        textPaint.setTextSize(poster.getTextSize() * width);
        textPaint.setTypeface(poster.getTypeface());
        if (headPagi) {
            drawHeadText(tC, text);
        } else {
            drawBodyText(tC, text, poster, width, height);
        }
        lastText = text;
        style = poster;
        headMode = headPagi;
        return textBitmap;
    }

    private void drawHeadText(Canvas c, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        StaticLayout st;
        // An 11% margin on each side: on a 720-wide canvas bL is 79 and the layout width is 562.
        int bL = (int) (c.getWidth() * 0.11f);// 布局边距
        int bW = c.getWidth() - bL * 2;// 布局宽度

        Canvas tC = c;
        tC.save();
        // Left alignment on the paint leaves horizontal placement to the StaticLayout's own
        // alignment.
        textPaint.setTextAlign(Paint.Align.LEFT);
        TextPaint textPaintHead = new TextPaint(textPaint);
        st = new StaticLayout(text, textPaintHead, bW, Layout.Alignment.ALIGN_NORMAL, 1.5f, 0f, false);
        Paint.FontMetrics fM = textPaint.getFontMetrics();
        float textHeight = fM.bottom - fM.top;
        // Short text whose layout stays under twice the font's top-to-bottom height is centered;
        // longer text becomes indented, left-aligned paragraphs.
        if (st.getHeight() < textHeight * 2) {
            st = new StaticLayout(text, textPaintHead, bW, Layout.Alignment.ALIGN_CENTER, 1.5f, 0f, false);
        } else {
            // 不满足标准位置布局，采取自然段落左对齐
            String newText = "　　" + text;
            // The indent string is put before the text and after every newline, so each paragraph
            // starts indented.
            newText = newText.replaceAll("\n", "\n　　");
            st = new StaticLayout(newText, textPaintHead, bW, Layout.Alignment.ALIGN_NORMAL, 1.5f, 0f, false);
        }

        // Translating by the margin and half the leftover height centers the block vertically;
        // save and restore undo the translation.
        tC.translate(bL, (c.getHeight() - st.getHeight()) / 2);
        st.draw(tC);
        tC.restore();
    }

    private void drawBodyText(Canvas c, String text, TextStyle2 poster, int width, int height) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int maxWord = 15;
        // Only one break is inserted: a 20-character caption without newlines becomes its first 15
        // characters, a newline, then the remaining 5.
        if (text.length() > maxWord && !text.contains("\n")) {
            text = text.substring(0, maxWord) + "\n" + text.substring(maxWord, text.length());
        }

        Paint.Align align = poster.getAlign(); // 左中右对齐
        textPaint.setTextAlign(poster.getAlign());

        RectF bounds = poster.getBounds();
        float top = bounds.top * height;
        float left = bounds.left * width;
        // The x anchor follows the paint alignment: the left edge for LEFT, the middle of the
        // bounds for CENTER and the right edge for RIGHT, each scaled from fractions to pixels.
        if (align == Paint.Align.CENTER) {
            left = (bounds.left + bounds.width() / 2) * width;
        } else if (align == Paint.Align.RIGHT) {
            left = bounds.right * width;
        }
        String[] lines = text.split("\n");
        // Line pitch is the font's ascent-to-descent height plus 30% of the text size.
        float textHeight = -textPaint.ascent() + textPaint.descent() + textPaint.getTextSize() * 0.3f;
        float needHeight = textHeight * lines.length;
        float areaHeight = bounds.height() * height;
        // The lines are centered in the bounds: a 256 px area holding two 50 px lines gives a
        // vPadding of 78. lineTop is passed to drawText as the baseline.
        float vPadding = (areaHeight - needHeight) / 2;
        float lineTop = top + vPadding;
        for (final String line : lines) {
            c.drawText(line, left, lineTop, textPaint);
            lineTop += textHeight;
        }
    }

}
