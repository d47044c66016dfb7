/*
 * Draws the section's own text into a cached bitmap sized by the text configuration, then places
 * the bitmap on a white canvas at the district for the current transition frame. The text is
 * redrawn into the bitmap only when the layer is dirty or the bitmap size changed. Input with no
 * text or no configuration leaves the canvas untouched.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import cn.galvivo.modules.studio.util.slide.render.handler.film.ExpressSection;
import cn.galvivo.server.bean.film.ConfText;
import cn.galvivo.server.bean.film.Position;
import cn.galvivo.server.bean.film.Writting;

import java.util.List;

public class TextSectionRenderer extends FilmLayer {
    private Bitmap cachedBitmap;
    private TextPaint paint;
    private PointF origin;

    @Override
    public void draw(Canvas canvas, ExpressSection section, int transitionFrame, RectF frame, int margin) {
        drawSection(canvas, section, transitionFrame, frame);
    }

    private void drawSection(Canvas canvas, ExpressSection section, int transitionFrame, RectF frame) {
        ExpressSection.ExpressSectionUserInput userInput = section.getUserInput();
        ConfText textStyleConf = section.getTextConf();
        if (userInput == null || TextUtils.isEmpty(userInput.getSectionText())
                || textStyleConf == null) {
            return;
        }
        String text = userInput.getSectionText();
        canvas.drawColor(Color.WHITE);
        if (origin == null) {
            origin = new PointF();
        }
        origin.set(0, 0);
        Writting writting = convertWritting(textStyleConf);
        Position position = null;
        List<Position> positionList = writting.getDistricts();
        // A frame with no district leaves the canvas white with no text.
        if (positionList != null && positionList.size() > transitionFrame){
            position = positionList.get(transitionFrame);
        }
        if(position == null) {
            return;
        }
        // A newly created bitmap is blank, so reallocating marks the layer dirty to force the text
        // to be drawn into it.
        if (cachedBitmap == null
                ||cachedBitmap.getWidth() != writting.getWidth()
                || cachedBitmap.getHeight() != writting.getHeight()) {
            cachedBitmap = Bitmap.createBitmap(writting.getWidth(),
                    writting.getHeight(), Bitmap.Config.ARGB_8888);
            setDirty(true);
        }

        // 需要时重新绘制文字
        if(getDirty()){
            paint = preparePaint(writting, paint);
            paint.setColor(Color.BLACK);
            drawText(cachedBitmap, text, paint);
        }

        // 将缓存的bitmap绘制到画布上
        drawBitmapAt(canvas, cachedBitmap, position, origin);
    }
}
