/*
 * An ImageSpan that centers its drawable on the middle of the surrounding font's ascent-to-descent
 * box instead of sitting it on the baseline. getSize stretches the line's font metrics so the line
 * is tall enough for the drawable, and draw shifts the canvas so the drawable's middle lands on
 * that same center.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 垂直居中的ImageSpan
 */
public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Context context, Bitmap b) {
        super(context, b);
    }

    public CenteredImageSpan(Drawable d) {
        super(d);
    }

    public CenteredImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            int drHeight = rect.bottom - rect.top;
            // Center of the text box relative to the baseline; e.g. ascent -30 and descent 10 give
            // height 40 and centerY -10.
            int centerY = fmPaint.ascent + fontHeight / 2;

            // With a 20px drawable and centerY -10, ascent and top become -20 and bottom and
            // descent become 0, so the line has room for the image.
            fm.ascent = centerY - drHeight / 2;
            fm.top = fm.ascent;
            fm.bottom = centerY + drHeight / 2;
            fm.descent = fm.bottom;

        }

        // The width is the bounds' right edge, so the drawable's bounds must be set before layout.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable d = getDrawable();
        canvas.save();

        Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
        int fontHeight = fmPaint.descent - fmPaint.ascent;
        // Same center as getSize uses: descent 10 minus half of 40 gives -10.
        int centerY = fmPaint.descent - fontHeight / 2;
        int transY = centerY - (d.getBounds().bottom - d.getBounds().top) / 2;

        // transY is relative to the baseline y; with centerY -10 and a 20px drawable it is -20, so
        // drawing starts 20px above the baseline.
        canvas.translate(x, y + transY);
        d.draw(canvas);
        canvas.restore();
    }


}
