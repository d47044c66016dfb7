/*
 * Lays out the section text into a cached bitmap sized by the text configuration and reports the
 * layout, then draws that bitmap at the district for the current transition frame. measureText
 * must run first: it creates the bitmap, builds the text when dirty, picks a size boost for short
 * text and fills the shared five-slot layoutResult. draw only checks the input, paints the canvas
 * white and places the cached bitmap, returning early when no district exists for the frame.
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

/**
 * Renders the section text and measures its layout.
 */
public class TextMeasureRenderer extends FilmLayer {
    /**
     * Holds, in order, two layout values from drawTextLayout, the text scale, and the first
     * district's top-left x and y. The same array is returned on every call, so callers see later
     * updates. It starts with a scale of 1.
     */
    float[] layoutResult = new float[]{0, 0, 1, 0, 0};
    private Bitmap bitmap;
    private TextPaint paint;
    private PointF origin;

    @Override
    public void draw(Canvas canvas, ExpressSection section, int transitionFrame, RectF frame, int margin) {
        ExpressSection.ExpressSectionUserInput userInput = section.getUserInput();
        ConfText textStyleConf = section.getTextConf();
        if (userInput == null || TextUtils.isEmpty(userInput.getSectionText())
                || textStyleConf == null) {
            return;
        }
        canvas.drawColor(Color.WHITE);
        if (origin == null) {
            origin = new PointF();
        }
        origin.set(0, 0);
        Position position = null;
        List<Position> positionList = textStyleConf.getDistricts();
        // Districts are indexed by transition frame, so a frame past the end of the list draws
        // only the white background.
        if (positionList != null && positionList.size() > transitionFrame){
            position = positionList.get(transitionFrame);
        }
        if(position == null) {
            return;
        }
        drawBitmapAt(canvas, bitmap, position, origin);
    }

    /**
     * Lays out the section text into the cached bitmap when dirty and returns the layout.
     *
     * @return the two values returned by drawTextLayout, the text scale and the top-left position
     * of the first district; null when the section has no text
     */
    public float[] measureText(ExpressSection section) {
        ExpressSection.ExpressSectionUserInput userInput = section.getUserInput();
        ConfText textStyleConf = section.getTextConf();
        // Section 4 uses its single text field as is; every other section builds its text from the
        // list of text contents.
        if(section.getSectionIndex() == 4){
            if (userInput == null || TextUtils.isEmpty(userInput.getSectionText())
                    || textStyleConf == null) {
                return null;
            }
        } else {
            if (userInput == null || userInput.getSectionTextContents() == null
                    || userInput.getSectionTextContents().size() == 0
                    || textStyleConf == null) {
                return null;
            }
        }
        Writting writting = convertWritting(textStyleConf);
        if(bitmap == null || bitmap.getWidth() != writting.getWidth()
                || bitmap.getHeight() != writting.getHeight()){
            bitmap = Bitmap.createBitmap(writting.getWidth(), writting.getHeight(), Bitmap.Config.ARGB_8888);
            setDirty(true);
        }
        // When the layer is not dirty, the previous layoutResult is returned unchanged.
        if(getDirty()){
            String text = "";
            if(section.getSectionIndex() == 4){
                text = userInput.getSectionText();
            } else {
                // Joins the contents with a space before each line break and a trailing space
                // after the last one. For example, ["A","B","C"] becomes "A \nB \nC ", and a
                // single entry ["A"] becomes "A \n".
                for (int i = 0; i < userInput.getSectionTextContents().size(); i++) {
                    if (i == 0) {
                        text = userInput.getSectionTextContents().get(0) + " \n";
                    } else if (i == userInput.getSectionTextContents().size() - 1) {
                        text += userInput.getSectionTextContents().get(i) + " ";
                    } else {
                        text += userInput.getSectionTextContents().get(i) + " \n";
                    }
                }
                // The joined text is written back, so draw's check on getSectionText sees it.
                userInput.setSectionText(text);
            }
            paint = preparePaint(writting, paint);
            paint.setColor(Color.BLACK);
            // this scales up the text size for short text
            float scale = measureMaxLineWidth(text, paint);
            // The boost multiplies the text size that preparePaint set from the configuration.
            paint.setTextSize(paint.getTextSize() * scale);
            float[] size = drawTextLayout(bitmap, text, paint, true, true);
            layoutResult[0] = size[0];
            layoutResult[1] = size[1];
            layoutResult[2] = scale;
            layoutResult[3] = textStyleConf.getDistricts().get(0).getTopLeftX();
            layoutResult[4] = textStyleConf.getDistricts().get(0).getTopLeftY();
        }
        return layoutResult;
    }
    
    /**
     * Returns a size factor from the line count and the longest line. More than two lines keeps
     * 1.0; otherwise a longest line of up to 5 characters gives 1.6, and up to 10 gives 1.3. The
     * spaces added when joining count toward the length, so "Hi " and "Bye " (longest 4) give 1.6,
     * while a 6-letter line plus its space (7) gives 1.3.
     */
    private float measureMaxLineWidth(String text, TextPaint paint) {
        String[] lines = text.split("\n");
        // if there are more than 2 lines, fixed at scale 1
        if (lines.length <= 2) {
            // find the length of the longest line
            int maxLen = 0;
            for (String line : lines) {
                int len = line.length();
                maxLen = Math.max(maxLen, len);
            }
            // shorter lines get a larger scale
            if (maxLen <= 5) {
                return 1.6f;
            } else if (maxLen <= 10) {
                return 1.3f;
            } else {
                return 1.0f;
            }
        } else {
            return 1.0f;
        }
    }
}
