/*
 * Renders text into an off-screen bitmap, then warps that bitmap onto a four-corner position given
 * in template units and scaled to canvas pixels. preparePaint builds a TextPaint from a Writting,
 * drawText and drawTextLayout fill a bitmap with wrapped text, and drawBitmapAt places the result
 * on the canvas. The subclasses shown use the dirty flag to choose between re-rendering their
 * cached text bitmaps and only placing them again. convertWritting copies a ConfText into one
 * reused Writting, so config text can go through the same paint and placement code.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.slide.render.handler.film.ExpressSection;
import cn.galvivo.server.TemplateConst;
import cn.galvivo.server.bean.film.ConfText;
import cn.galvivo.server.bean.film.Position;
import cn.galvivo.server.bean.film.Writting;
import cn.galvivo.ui.handler.ErrorLogger;
import cn.galvivo.util.PaintUtils;

public abstract class FilmLayer {

    /**
     * When true, subclasses redraw text into their cached bitmaps. FilmSectionRenderer.chooseLayer
     * sets it on each render, and subclasses also set it when they recreate a bitmap.
     */
    protected boolean dirty;

    public boolean getDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Passes false for both centering options, so the offsets it returns are always {0, 0}.
     */
    protected float[] drawText(Bitmap dst, String text, TextPaint paint) {
        return drawTextLayout(dst, text, paint, false, false);
    }

    /**
     * Clears dst first so no earlier text is left behind, then wraps the text to the bitmap width
     * with a 0.92 line-spacing multiplier. Returns the {x, y} translation it applied.
     */
    protected float[] drawTextLayout(Bitmap dst, String text, TextPaint paint, boolean isDrawLine, boolean isSectionSubtitle) {
        Canvas canvas = new Canvas(dst);
        canvas.setDrawFilter(PaintUtils.drawFilter);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        StaticLayout staticLayout = new StaticLayout(
                text, paint, dst.getWidth(), Layout.Alignment.ALIGN_NORMAL,
                0.92f, 0, false);

        // The paint's own alignment anchors each line at its x coordinate. The origin therefore
        // moves to the right edge for RIGHT and to the middle for CENTER, while LEFT stays at 0.
        if(paint.getTextAlign() == Paint.Align.RIGHT) {
            canvas.translate(staticLayout.getWidth(), 0);
        }
        if(paint.getTextAlign() == Paint.Align.CENTER) {
            canvas.translate(staticLayout.getWidth() / 2, 0);
        }

        float offsetX = 0;
        float weight = 1.0f;
        // Moves a left- or right-aligned block toward the middle by half the spare width. For
        // example, a 400-wide bitmap with a widest line of 300 gives offsetX 50 for LEFT and -50
        // for RIGHT.
        if (isDrawLine) {
            float maxWidth = measureMaxLineWidth(text, paint);
            if (maxWidth > 0 && maxWidth < staticLayout.getWidth()) {
                if (paint.getTextAlign() == Paint.Align.LEFT) {
                    offsetX = weight * (staticLayout.getWidth() - maxWidth) / 2;
                }
                if (paint.getTextAlign() == Paint.Align.RIGHT) {
                    offsetX = -1 * weight * (staticLayout.getWidth() - maxWidth) / 2;
                }
            }
        }

        float offsetY = 0;
        // Centers the block vertically. When the text is taller than the bitmap, the negative
        // value is clamped to 0 so the text starts at the top.
        if (isSectionSubtitle) {
            offsetY = 1.0f * (canvas.getHeight() - staticLayout.getHeight()) / 2;
        }
        if (offsetY < 0) {
            offsetY = 0;
        }

        canvas.translate(offsetX, offsetY);
        staticLayout.draw(canvas);
        return new float[]{offsetX, offsetY};
    }

    /**
     * Reuses the given paint, or a new one, and resets its color, size and alignment from w, so a
     * size scaled by an earlier caller does not carry over. Alignment is CENTER unless the align
     * ordinal matches left or right. Any exception, such as a font that fails to load, is logged
     * with its stack trace. The paint keeps its previous typeface in that case.
     */
    protected TextPaint preparePaint(Writting w, TextPaint paint) {
        if(paint == null) {
            paint = new TextPaint();
        }
        Typeface typeface = null;
        try{
            paint.setColor(Color.BLACK);
            paint.setTextSize(w.getFontSize());
            Paint.Align align = Paint.Align.CENTER;
            if(w.getAlign() == TemplateConst.WrittingAlign.left.ordinal()) {
                align = Paint.Align.LEFT;
            }
            if(w.getAlign() == TemplateConst.WrittingAlign.right.ordinal()) {
                align = Paint.Align.RIGHT;
            }
            paint.setTextAlign(align);
            typeface = Typeface.createFromFile(AppConfig.rootDir + w.getFont().getPath());
        }catch (Exception ex){
            StringBuffer sb = new StringBuffer();
            StackTraceElement[] es = ex.getStackTrace();
            for (StackTraceElement e: es){sb.append(e.toString());}
            ErrorLogger.logMessage("back_layer_encoding", sb.toString());
        }
        if(typeface != null) {
            paint.setTypeface(typeface);
        }
        return paint;
    }

    /**
     * Maps the bitmap's corners onto the position's corners plus offset, each multiplied by kx =
     * canvas width / TemplateConst.code. For example, with kx 2, a top-left of (100, 50) and
     * offset (0, -10) lands at (200, 80). With four point pairs, setPolyToPoly can express
     * perspective. A null position draws the bitmap unwarped at the origin.
     */
    protected void drawBitmapAt(Canvas canvas, Bitmap src, Position position, PointF offset) {
        int width = (int) (src.getWidth() + 0.5f);
        int height = (int) (src.getHeight() + 0.5f);

        int layerId = canvas.save();
        if(position != null) {
            int templateWidth = TemplateConst.code;
            float kx = canvas.getWidth() * 1.0f / templateWidth;

            Matrix m = new Matrix();
            float[] p1 = {
                    0, 0,
                    width, 0,
                    0, height,
                    width, height
            };
            float[] p2 = {
                    (position.getTopLeftX() + offset.x) * kx, (position.getTopLeftY() + offset.y) * kx,
                    (position.getTopRightX() + offset.x) * kx, (position.getTopRightY() + offset.y) * kx,
                    (position.getBottomLeftX() + offset.x) * kx, (position.getBottomLeftY() + offset.y) * kx,
                    (position.getBottomRightX() + offset.x) * kx, (position.getBottomRightY() + offset.y) * kx
            };
            m.setPolyToPoly(p1, 0, p2, 0, p1.length / 2);
            canvas.concat(m);
        }

        canvas.drawBitmap(src, 0, 0, null);
        canvas.restoreToCount(layerId);
    }

    /**
     * One Writting is shared by every call, so the next call overwrites the returned object.
     */
    private Writting cachedWritting;
    protected Writting convertWritting(ConfText cTxt) {
        if(cachedWritting == null) {
            cachedWritting = new Writting();
        }
        cachedWritting.setFontSize(cTxt.getFontSize());
        cachedWritting.setFont(cTxt.getFont());
        cachedWritting.setWidth(cTxt.getWidth());
        cachedWritting.setHeight(cTxt.getHeight());

        cachedWritting.setAlign(cTxt.getAlign());

        cachedWritting.setColor(cTxt.getColor());

        cachedWritting.setDistricts(cTxt.getDistricts());
        cachedWritting.setFontName(cTxt.getFontName());

        return cachedWritting;
    }

    /**
     * Returns the widest newline-separated line at the paint's current settings. Wrapping done by
     * StaticLayout is ignored.
     */
    private float measureMaxLineWidth(String text, TextPaint paint) {
        String[] strs = text.split("\n");
        float maxWidth = 0;
        for(String str: strs) {
            maxWidth = Math.max(maxWidth, paint.measureText(str));
        }
        return maxWidth;
    }

    /**
     * loc is the section's district in canvas pixels, and flag is passed through unchanged from
     * FilmSectionRenderer.render.
     */
    public abstract void draw(Canvas canvas, ExpressSection section, int frame, RectF loc, int flag);

}
