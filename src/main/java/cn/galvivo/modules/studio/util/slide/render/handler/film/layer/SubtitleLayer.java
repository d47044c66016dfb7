/*
 * Draws the user's subtitle as white fill over a black outline. The same text is rendered into a
 * fill bitmap and a stroke bitmap, and the stroke is placed half a template unit right and down of
 * the fill. The text comes from one of two sources. One is the single section text, rendered while
 * dirty. The other is a list of lines shown one per 45 frames and re-rendered when the line
 * advances. Both bitmaps are placed at the first district of the converted writing, raised about
 * 33 units when the section is shifted up.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.slide.render.handler.film.ExpressSection;
import cn.galvivo.server.bean.film.ConfText;
import cn.galvivo.server.bean.film.Position;
import cn.galvivo.server.bean.film.Writting;

import java.io.File;
import java.util.List;

public class SubtitleLayer extends FilmLayer {

    private Bitmap fillBitmap;
    private Bitmap strokeBitmap;
    private TextPaint fillPaint;
    private TextPaint strokePaint;
    /**
     * These template-unit offsets for drawBitmapAt are reused on every frame.
     */
    private PointF fillOffset;
    private PointF strokeOffset;

    /**
     * Index into the text contents of the line currently rendered in both bitmaps.
     */
    private int lastIndex;

    private String translateUrl = "http://fanyi.youdao.com/openapi.do";
    private String keyFrom = "YOUR_KEY_FROM";
    private String apiKey = "YOUR_API_KEY";

    private String dataType = "data";

    private String docType = "json";

    private String apiVersion = "1.1";


    @Override
    public void draw(Canvas canvas, ExpressSection section, int frame, RectF loc, int flag) {

        ExpressSection.ExpressSectionUserInput input = section.getUserInput();

        ConfText confText = section.getConfText();

        List<String> strs = input == null ? null : input.getSectionTextContents();
        // Draws nothing without user input and config, or without either section text or text
        // contents.
        if(input == null || ( TextUtils.isEmpty(input.getSectionText()) && strs == null)
                || confText == null) {
            return;
        }
        // Adds anti-aliasing and bitmap filtering to later drawing on this canvas, then clears the
        // canvas before the subtitle is drawn.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);


        if( fillOffset == null ) {
            fillOffset = new PointF();
        }
        if( strokeOffset == null ) {
            strokeOffset = new PointF();
        }

        Writting w = convertWritting(confText);
        List<Position> ps = w.getDistricts();
        if(ps == null) {
            return;
        }

        // Only the first district is used, so the subtitle stays in one place on every frame, and
        // the list must not be empty.
        Position p = ps.get(0);
        //创建位图
        if( fillBitmap == null || fillBitmap.getWidth() != w.getWidth()
                || fillBitmap.getHeight() != w.getHeight() ) {

            // Both bitmaps are recreated together, sized by the writing, whenever the fill
            // bitmap's size no longer matches.
            fillBitmap = Bitmap.createBitmap( w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888 );
            strokeBitmap = Bitmap.createBitmap( w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888 );
            setDirty(true);
        }

        // one subtitle line per 45 frames
        int index = frame / 45;
        // While dirty, the first line is drawn regardless of the frame and the counter restarts.
        if(getDirty()) {
            lastIndex = 0;
            index = 0;
        }

        if(strs != null) {
            // A line is re-rendered when dirty or when the frame reaches a later line. For
            // example, frame 100 gives index 2, which redraws if lastIndex is 1. Lines only move
            // forward, and once index passes the end, the last rendered line stays.
            if( ( getDirty() || this.lastIndex < index ) && index < strs.size() ){
                lastIndex = index;

                fillPaint = preparePaint(w, fillPaint);
                strokePaint = preparePaint(w, strokePaint);
                fillPaint.setColor(Color.WHITE);
                strokePaint.setColor(Color.BLACK);

                fillPaint.setTextScaleX(1.08f);
                strokePaint.setTextScaleX(1.08f);

                Typeface typeface;
                // Prefers a bundled font file under resources/express_font when it exists,
                // otherwise the writing's font. A null typeface falls back to the default.
                File file=new File(  AppConfig.rootDir + "resources/express_font/ygyt.ttf");
                if (file.exists()){
                    typeface = Typeface.createFromFile( AppConfig.rootDir + "resources/express_font/ygyt.ttf" );
                } else {
                    typeface = Typeface.createFromFile( AppConfig.rootDir + w.getFont().getPath() );
                }
                if(typeface == null) {
                    typeface = Typeface.DEFAULT;
                }
                fillPaint.setTypeface(typeface);
                strokePaint.setTypeface(typeface);

                // The size is fixed at 24, replacing the writing's font size set by preparePaint.
                if( section.isShiftedUp() ) {
                    fillPaint.setTextSize(24f);
                    strokePaint.setTextSize(24f);
                } else {
                    fillPaint.setTextSize(24f);
                    strokePaint.setTextSize(24f);
                }

                fillPaint.setAntiAlias(true);
                strokePaint.setAntiAlias(true);
                // Only the stroke paint outlines, with a 0.5 stroke width, so the fill bitmap
                // holds solid glyphs and the stroke bitmap their edges.
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(0.5f);

                String text = strs.get(lastIndex);
                drawText(fillBitmap, text, fillPaint);
                drawText(strokeBitmap, text, strokePaint);

            }


        } else {
            // For the single section text, rendering happens only while dirty. It uses the bundled
            // font or the default typeface, never the writing's font.
            if( getDirty() ) {
                fillPaint = preparePaint(w, fillPaint);
                strokePaint = preparePaint(w, strokePaint);
                fillPaint.setColor(Color.WHITE);
                strokePaint.setColor(Color.BLACK);

                fillPaint.setTextScaleX(1.08f);
                strokePaint.setTextScaleX(1.08f);

                String mTypefaceName= AppConfig.rootDir + "resources/express_font/ygyt.ttf";

                Typeface typeface;
                File file=new File(mTypefaceName);
                if (file.exists()){
                    typeface = Typeface.createFromFile( mTypefaceName );
                } else {
                    typeface = Typeface.DEFAULT;
                }

                fillPaint.setTypeface(typeface);
                strokePaint.setTypeface(typeface);

                if( section.isShiftedUp() ) {
                    fillPaint.setTextSize(24f);
                    strokePaint.setTextSize(24f);
                } else {
                    fillPaint.setTextSize(24f);
                    strokePaint.setTextSize(24f);
                }

                fillPaint.setAntiAlias(true);
                strokePaint.setAntiAlias(true);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(0.5f);

                String text=input.getSectionText( );
                drawText(fillBitmap, text, fillPaint);
                drawText(strokeBitmap, text, strokePaint);

            }

        }

        // Shifted-up sections lift both bitmaps by about 33 template units. Either way, the stroke
        // sits half a unit right and down of the fill.
        if( section.isShiftedUp() ) {
            fillOffset.set(0f, -33.5f);
            strokeOffset.set(0.5f, -33f);
        } else {

            fillOffset.set(0f, -1f);
            strokeOffset.set(0.5f, -0.5f);
        }

        //描边在下
        drawBitmapAt( canvas, strokeBitmap, p, strokeOffset );
        drawBitmapAt( canvas, fillBitmap, p, fillOffset );

    }


}
