/*
 * Draws a title card: a white background with up to three text blocks from the user input. The
 * blocks are the title, the author followed by the app's works string, and the author converted by
 * PinyinUtil followed by " Film". Each block is rendered into its own bitmap while the layer is
 * dirty or after that bitmap is resized. Every frame, each bitmap is warped onto that frame's
 * position from its Writting's districts. All blocks share one paint, which preparePaint resets
 * before each use, and one origin offset that lifts them by 10 template units.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.studio.util.slide.render.handler.film.ExpressSection;
import cn.galvivo.modules.studio.util.slide.render.handler.film.ExpressSectionHeadText;
import cn.galvivo.server.TemplateConst;
import cn.galvivo.server.bean.film.Position;
import cn.galvivo.server.bean.film.Writting;
import cn.galvivo.util.PinyinUtil;

import java.util.List;

public class HeadTextLayer extends FilmLayer {
    /**
     * These renderings are each sized to their Writting and reused between frames until dirty.
     */
    private Bitmap titleBitmap;
    private Bitmap authorBitmap;
    private Bitmap creditBitmap;
    private TextPaint paint;
    private PointF origin;

    @Override
    public void draw(Canvas canvas, ExpressSection section, int frame, RectF loc, int flag) {
        ExpressSectionHeadText sectionHeadText = section.getConfText() instanceof ExpressSectionHeadText ? (ExpressSectionHeadText) section.getConfText() : null;
        if(sectionHeadText != null && sectionHeadText.getWrittings() != null && sectionHeadText.getWrittings().size() > 0) {
            ExpressSection.ExpressSectionUserInput userInput = section.getUserInput();
            if(userInput == null) return;
            Writting wtitle = null, wauthor = null, wcredit = null;
            // The last writing of each type wins, and a type with no writing leaves its variable
            // null.
            for (Writting w: sectionHeadText.getWrittings()) {
                if(w.getType() == TemplateConst.WrittingType.head_title.ordinal()) {
                    wtitle = w;
                }
                if(w.getType() == TemplateConst.WrittingType.head_author.ordinal()) {
                    wauthor = w;
                }
                if(w.getType() == TemplateConst.WrittingType.head_author_eng.ordinal()) {
                    wcredit = w;
                }
            }
            if(origin == null) {
                origin = new PointF();
            }

            origin.set(0,-10);

            canvas.drawColor(Color.WHITE);
            drawHeadTitle(canvas, wtitle, userInput, frame, origin);
            drawHeadAuthor(canvas, wauthor, userInput, frame, origin);
            drawFilmCredit(canvas, wcredit, userInput, frame, origin);
        }
    }

    /**
     * Skipped when the title is empty. fitTextSize runs after preparePaint restores the writing's
     * size, so the shrinking never compounds across redraws.
     */
    private void drawHeadTitle(Canvas canvas, Writting w, ExpressSection.ExpressSectionUserInput userInput, int frame, PointF offset) {
        if(TextUtils.isEmpty(userInput.getHeadTitle())) return;
        if(titleBitmap == null || titleBitmap.getWidth() != w.getWidth() || titleBitmap.getHeight() != w.getHeight()) {
            titleBitmap = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
            // A new bitmap is blank, so forcing dirty makes the text draw into it right away.
            setDirty(true);
        }
        if(getDirty()) {
            paint = preparePaint(w, paint);
            fitTextSize(paint, userInput.getHeadTitle());
            paint.setColor(Color.BLACK);
            drawText(titleBitmap, userInput.getHeadTitle(), paint);
        }
        Position p = null;
        List<Position> ps = w.getDistricts();
        // districts holds one position per frame, so a frame past its end draws nothing for this
        // block.
        if(ps != null && ps.size() > frame) {
            p = ps.get(frame);
        }
        if(p != null) {
            drawBitmapAt(canvas, titleBitmap, p, offset);
        }
    }

    private void drawHeadAuthor(Canvas canvas, Writting w, ExpressSection.ExpressSectionUserInput userInput, int frame, PointF offset) {
        if(TextUtils.isEmpty(userInput.getHeadAuthor())) return;
        if(authorBitmap == null || authorBitmap.getWidth() != w.getWidth() || authorBitmap.getHeight() != w.getHeight()) {
            authorBitmap = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
            setDirty(true);
        }
        if(getDirty()) {
            paint = preparePaint(w, paint);
            paint.setColor(Color.BLACK);
            drawText(authorBitmap, userInput.getHeadAuthor() + MyApplication.getAppString(R.string.works), paint);
        }
        Position p = null;
        List<Position> ps = w.getDistricts();
        if(ps != null && ps.size() > frame) {
            p = ps.get(frame);
        }
        if(p != null) {
            drawBitmapAt(canvas, authorBitmap, p, offset);
        }
    }

    private void drawFilmCredit(Canvas canvas, Writting w, ExpressSection.ExpressSectionUserInput userInput, int frame, PointF offset) {
        // Returns when this block has no writing or the author is empty, since the credit text is
        // built from the author's name.
        if(w == null || TextUtils.isEmpty(userInput.getHeadAuthor())) return;
        if(creditBitmap == null || creditBitmap.getWidth() != w.getWidth() || creditBitmap.getHeight() != w.getHeight()) {
            creditBitmap = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
            setDirty(true);
        }
        if(getDirty()) {
            String content = PinyinUtil.toPinyin(userInput.getHeadAuthor(), true, true) + " Film";
            paint = preparePaint(w, paint);
            paint.setColor(Color.BLACK);
            drawText(creditBitmap, content, paint);
        }
        Position p = null;
        List<Position> ps = w.getDistricts();
        if(ps != null && ps.size() > frame) {
            p = ps.get(frame);
        }
        if(p != null) {
            drawBitmapAt(canvas, creditBitmap, p, offset);
        }
    }

    /**
     * Shrinks long titles by character count. Eight or fewer characters keep the size, 9 or 10 use
     * 0.8 and more than 10 use 0.6. For example, size 60 with 12 characters becomes 36.
     */
    private void fitTextSize(TextPaint paint, String text) {
        if(text == null) return;
        float size = paint.getTextSize();
        if(text.length() > 8 && text.length() <= 10) {
            size *= 0.8f;
        } else if(text.length() > 10) {
            size *= 0.6f;
        }
        paint.setTextSize(size);
    }

}
