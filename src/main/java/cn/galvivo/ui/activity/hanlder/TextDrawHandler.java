/*
 * Draws a centred, stroked caption over a canvas: it builds a text paint from a shared antialiased
 * base, takes the font's typeface or a default one from RenderAdapter, scales the size to the
 * canvas width, and hands the text and a TextStyle2 to BitmapUtils.drawTextBitmap2 to render.
 */
package cn.galvivo.ui.activity.hanlder;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import cn.galvivo.bean.Font;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;

import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.utils.BitmapUtils;

public enum  TextDrawHandler {
    INS;

    private Paint paint;

    /**
     * Built once on first use and reused; each draw copies it into a new TextPaint, so per-call
     * colour and size never reach the shared one.
     */
    private Paint getPaint() {
        if(paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }
        return paint;
    }

    public void draw(String text, int color, int strokeColor, Font font, Integer textSize, Canvas canvas) {

        TextPaint textPaint = new TextPaint(getPaint());

        textPaint.setColor(color);
        textPaint.setAntiAlias(true);
        Typeface textTypeFace = null;
        if (font != null) {
            textTypeFace = RenderAdapter.INS.getFont(font.getPath());
        }else{
            textTypeFace = RenderAdapter.INS.getDefaultTypeface();
        }
        textPaint.setTypeface(textTypeFace);
        int realTextSize = 50;
        if (textSize != null && textSize > 0) {
            realTextSize = textSize;
        }
        //按画布宽度换算字号，852为基准宽度
        int bWidth = canvas.getWidth();

        // Integer math: size 50 on a 426-wide canvas becomes 50 * 426 / 852 = 25, and a 0 or null
        // size falls back to 50 first.
        realTextSize = realTextSize * bWidth / 852;

        textPaint.setTextSize(realTextSize);

        // Empty text draws nothing.
        if(!text.isEmpty()){
            TextPaint strokePaint = new TextPaint();
            strokePaint.setColor(Color.BLACK);
            strokePaint.setStrokeWidth(10);
            strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            strokePaint.setAntiAlias(textPaint.isAntiAlias());
            strokePaint.setTextSize(textPaint.getTextSize());
            strokePaint.setTypeface(textPaint.getTypeface());

            TextStyle2 style = new TextStyle2();
            style.setText(text);
            style.setAlign(Paint.Align.CENTER);
            style.setStroke(true);
            style.setStrokeColor(Integer.valueOf(strokeColor));
            style.setWidth(canvas.getWidth());
            style.setHeight(canvas.getHeight());
            style.setTextSize(realTextSize);
            BitmapUtils.INS.drawTextBitmap2(textPaint, canvas, style, null);
        }
    }

}
