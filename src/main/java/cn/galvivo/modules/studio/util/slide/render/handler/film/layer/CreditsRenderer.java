/*
 * Draws a two-column credits card into a cached bitmap the size of the frame and copies it onto a
 * white canvas. When the frame size changes, draw reallocates the bitmap. While the layer is
 * dirty, drawCredits rescales every metric from the canvas width, builds six title strings and six
 * credit strings from the section input, and stacks each set with drawLines on either side of a
 * centred gap. Titles and names pair up by index, so both arrays must keep the same six-slot
 * order: a Chinese title followed by its English line, and a name followed by its pinyin or
 * English line.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.studio.util.slide.render.handler.film.ExpressSection;
import cn.galvivo.server.TemplateConst;
import cn.galvivo.util.PaintUtils;
import cn.galvivo.util.PinyinUtil;

/**
 * Renders the producer, starring and co-starring credits in two columns: titles on the left, names on the right.
 */
public class CreditsRenderer extends FilmLayer {
    /**
     * Layout metrics at the reference width. updateScale multiplies each by the current scale into
     * the mutable copies below, and the drawing code reads only those copies.
     */
    private final float baseColumnWidth = 46;
    private final float baseTranslateY = 98;
    private final float baseSpacing = 2;
    private final float baseGap = 14;
    private final float baseLargeTextSize = 20;
    private final float baseSmallTextSize = 16;
    private float columnWidth = baseColumnWidth;
    private float translateY = baseTranslateY;
    private float spacing =  baseSpacing;
    private float gap = baseGap;
    private float largeTextSize = baseLargeTextSize;
    private float smallTextSize = baseSmallTextSize;
    /**
     * Heights of one line of large text and one line of small text, measured in updateScale from
     * fixed sample strings. Every slot therefore advances by the same amount, whether its own text
     * is empty or wraps.
     */
    private float titleLineHeight;
    private float nameLineHeight;
    private TextPaint paint;
    private Bitmap bitmap;

    public CreditsRenderer() {
    }

    @Override
    public void draw(Canvas canvas, ExpressSection section, int transitionFrame, RectF frame, int margin) {
        canvas.drawColor(Color.WHITE);
        int width = (int) frame.width();
        int height = (int) frame.height();
        // A newly created bitmap is blank, so marking the layer dirty forces the credits to be
        // drawn into it before it is shown.
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height){
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            setDirty(true);
        }
        if(getDirty()){
            bitmap = drawCredits(bitmap, canvas, section);
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    private Bitmap drawCredits(Bitmap bitmap, Canvas canvas, ExpressSection section) {
        // create drawing context
        Canvas layerCanvas = new Canvas(bitmap);
        layerCanvas.setDrawFilter(PaintUtils.DRAW_FILTER);
        layerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // create the paint if we don't have one yet
        if (paint == null) {
            paint = new TextPaint();
        }
        paint.setColor(Color.BLACK);
        // scale the type setting for the canvas, using the width of the canvas to infer the scale
        int baseSize = TemplateConst.code;
        // The scale is the target canvas width over the template's reference width. For example, a
        // canvas twice that width gives scale 2, so the column gap becomes 92, the top offset 196
        // and the text sizes 40 and 32.
        float scale = 1.0f * canvas.getWidth() / baseSize;
        updateScale(scale);
        // get our metrics from the canvas
        int w = layerCanvas.getWidth();
        float parentX = w / 2;
        // calculate the left and right column placement
        // align right
        float left = parentX - columnWidth / 2;
        // align left
        float right = parentX + columnWidth / 2;
        // Both columns get a layout width equal to the distance from the left edge to the title
        // column, so the name column is as wide as the title column.
        int layoutWidth = (int) left;
        String[] titles = new String[]{
                MyApplication.getResString(R.string.producer),
                "PRODUCED BY",
                MyApplication.getResString(R.string.act),
                "STARRING",
                MyApplication.getResString(R.string.friendship),
                "CO-STARRING"
        };
        String[] names = getCreditLines(section);
        // Without a co-starring credit, the last pair of titles and the last credit line are
        // blanked. drawLines still lays out those slots, but they show nothing.
        if (TextUtils.isEmpty(names[4])) {
            names[5] = "";
            titles[4] = "";
            titles[5] = "";
        }
        // draw the title column
        int layerSave = layerCanvas.save();
        paint.setTextAlign(Paint.Align.RIGHT);
        layerCanvas.translate(left, translateY);
        drawLines(layerCanvas, paint, layoutWidth, titles);
        layerCanvas.restoreToCount(layerSave);
        // now draw the name column
        layerSave = layerCanvas.save();
        paint.setTextAlign(Paint.Align.LEFT);
        layerCanvas.translate(right, translateY);
        drawLines(layerCanvas, paint, layoutWidth, names);
        layerCanvas.restoreToCount(layerSave);
        return bitmap;
    }

    /**
     * Draws six strings as three pairs. Each pair's first line is drawn in the large size,
     * followed by an advance of one title line plus spacing; its second line is drawn in the small
     * size, followed by an advance of one name line plus the gap. The array must hold at least six
     * entries, and the canvas is left translated past the last pair, so callers restore it.
     */
    private void drawLines(Canvas layerCanvas, TextPaint paint, int layoutWidth, String[] lines) {
        paint.setTextSize(largeTextSize);
        StaticLayout sl = new StaticLayout(lines[0], paint, layoutWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        sl.draw(layerCanvas);
        layerCanvas.translate(0, titleLineHeight + spacing);
        paint.setTextSize(smallTextSize);
        sl = new StaticLayout(lines[1], paint, layoutWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        sl.draw(layerCanvas);
        layerCanvas.translate(0, nameLineHeight + gap);
        paint.setTextSize(largeTextSize);
        sl = new StaticLayout(lines[2], paint, layoutWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        sl.draw(layerCanvas);
        layerCanvas.translate(0, titleLineHeight + spacing);
        paint.setTextSize(smallTextSize);
        sl = new StaticLayout(lines[3], paint, layoutWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        sl.draw(layerCanvas);
        layerCanvas.translate(0, nameLineHeight + gap);
        paint.setTextSize(largeTextSize);
        sl = new StaticLayout(lines[4], paint, layoutWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        sl.draw(layerCanvas);
        layerCanvas.translate(0, titleLineHeight + spacing);
        paint.setTextSize(smallTextSize);
        sl = new StaticLayout(lines[5], paint, layoutWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        sl.draw(layerCanvas);
    }

    private void updateScale(float scale) {
        columnWidth = baseColumnWidth * scale;
        translateY = baseTranslateY * scale;
        spacing = baseSpacing * scale;
        gap = baseGap * scale;
        largeTextSize = baseLargeTextSize * scale;
        smallTextSize = baseSmallTextSize * scale;
        paint.setTextSize(largeTextSize);
        // The line heights are measured on an 800 pixel wide layout so the short sample strings
        // stay on one line each.
        StaticLayout sl = new StaticLayout(MyApplication.getResString(R.string.chinese_), paint, 800,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        titleLineHeight = sl.getHeight();
        paint.setTextSize(smallTextSize);
        sl = new StaticLayout("ABC", paint, 800, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        nameLineHeight = sl.getHeight();
    }

    /**
     * Returns six credit strings in the title order: the producer and its pinyin, the lead and its
     * pinyin, then the co-starring entry and its English field as given.
     */
    private String[] getCreditLines(ExpressSection section) {
        ExpressSection.ExpressSectionUserInput userInput = section.getUserInput();
        String producer = userInput.getHeadAuthor();
        String actor = userInput.getHeadStaring();
        String coproducers = userInput.getCoStaring();
        String coactors = userInput.getCoStaringEng();
        return new String[]{producer, PinyinUtil.toPinyin(producer, true, true),
                actor, PinyinUtil.toPinyin(actor, true, true),
                coproducers, coactors};
    }
}
