/*
 * An image span that sizes the text line to fit its drawable and draws the drawable vertically
 * centred between the line's top and bottom. This keeps an inline icon centred on the text around
 * it instead of sitting on the baseline.
 */
package cn.galvivo.modules.im.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Context context, final Bitmap b, int verticalAlignment) {
        super(context, b, verticalAlignment);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int iconHeight = rect.bottom - rect.top;
            // Ascent and descent together span the icon height. For a 40px icon and a 20px font,
            // descent is 20-5=15 and ascent is -(20+5)=-25, so the line is 40px tall.
            int descentTile = iconHeight / 2 - fontHeight / 4; // 补差高度
            fm.top = fm.ascent = -(iconHeight / 2 + fontHeight / 4);
            fm.bottom = descentTile;
            fm.descent = descentTile;
        }
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable d = getDrawable();
        canvas.save();
        // The bounds' bottom is used as the drawable height. With top 0, bottom 60 and bounds
        // bottom 40, the drawable is shifted down 10px.
        int transY = (bottom - top - d.getBounds().bottom) / 2 + top;
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
