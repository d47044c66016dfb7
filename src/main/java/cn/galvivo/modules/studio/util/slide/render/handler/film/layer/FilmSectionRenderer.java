/*
 * Draws one film section per frame as a stack of three parts. A floor image sequence sits at the
 * bottom, then a mask image tinted with the user's text color, then a text layer chosen by section
 * type. For most types the text layer is composited with DST_OUT, so its pixels cut holes in the
 * mask. Sections of type 3, and type 5 without text, skip the floor and mask and draw the layer
 * normally. render first drops sections with nothing to show. It loads the image caches only while
 * the inherited enabled flag is set, then picks and primes the layer. Finally it clears the flag,
 * so later frames reuse the loaded caches.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.exception.SlideFileValidator;
import cn.galvivo.modules.studio.util.slide.render.handler.film.ExpressSection;
import cn.galvivo.modules.studio.util.slide.render.image.SlideImageHolder;
import cn.galvivo.server.TemplateConst;
import cn.galvivo.server.bean.film.ConfText;
import cn.galvivo.server.bean.film.Position;
import cn.galvivo.util.PaintUtils;

public class FilmSectionRenderer extends Layer {

    /**
     * Kept across renders while the section type maps to the same class, so the layer's cached
     * bitmaps survive.
     */
    private FilmLayer layer;
    /**
     * Holds the per-frame floor and mask images, whose sources loadCaches sets from the template
     * paths.
     */
    private SlideImageHolder floorCache = new SlideImageHolder();
    private SlideImageHolder maskCache = new SlideImageHolder();
    private Paint filterPaint;

    /**
     * @return true if draw successfully.
     */
    public boolean render(Canvas canvas, ExpressSection section, int frame, int flag) throws SlideException {
        // Returns false without drawing in three cases. The first is a section with no config. The
        // second is a section other than type 1 or 2 whose user input has neither section text nor
        // text contents. The third is a type 3 video section with empty section text.
        if(section == null || section.getConfText() == null) {
            return false;
        }
        if(section.getType() != 1 && section.getType() != 2
                && section.getUserInput() != null && TextUtils.isEmpty(section.getUserInput().getSectionText())
                && section.getUserInput().getSectionTextContents() == null) {
            return false;
        }
        if(section.getType() == 3 && section.getUserInput() != null && TextUtils.isEmpty(section.getUserInput().getSectionText()) && "video".equalsIgnoreCase(section.getMediaType())){
            return false;
        }

        // render clears the flag at its end, so caches load only on the frames after it is set.
        if(isEnabled()) {
            loadCaches(section);
        }

        ConfText confText = section.getConfText();
        // This check runs after loadCaches, so a negative frame still loads the caches but leaves
        // the enabled flag set.
        if(frame < 0) return false;
        int templateWidth = TemplateConst.code;
        // Converts template units to canvas pixels. For example, a canvas twice the template width
        // gives kx 2.
        float kx = canvas.getWidth() * 1.0f / templateWidth;

        // Cleared on every call and filled only for TextMeasureRenderer. drawMask reads [0] and
        // [1] as a translation, [2] as a scale and [3] and [4] as its pivot, all in template
        // units.
        offsets = null;
        chooseLayer(section);

        if(layer instanceof TextMeasureRenderer) {
            offsets = ((TextMeasureRenderer) layer).measureText(section);
        }

        // Without a district the section fills the whole canvas. Otherwise the district's top-left
        // and bottom-right corners, scaled by kx, form the box.
        RectF location = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        Position district = confText.getDistrict();

        if (district!=null){
            float left = kx * district.getTopLeftX();
            float top = kx * district.getTopLeftY();
            float right = kx * district.getBottomRightX();
            float bottom = kx * district.getBottomRightY();
            location = new RectF(left,top,right,bottom);
        }

        drawFloor(canvas, section, frame, location);

        // The mask and the text layer share this off-screen layer. As a result, the DST_OUT used
        // in draw removes only mask pixels and leaves the floor beneath intact.
        int layerId = canvas.saveLayer(
                0, 0, canvas.getWidth(), canvas.getHeight(),
                null, Canvas.ALL_SAVE_FLAG);
        drawTextLayer(canvas, section, frame, location, offsets);

        draw(canvas, section, frame, location, flag);
        canvas.restoreToCount(layerId);

        // Reached only after a full draw, so the early returns above leave the flag as it was.
        setEnabled(false);
        return true;

    }

    /**
     * Scales the floor uniformly so its width fills loc while keeping its aspect ratio. For
     * example, a loc width of 540 and a 1080-wide floor give kx 0.5. Frames with no bitmap are
     * skipped.
     */
    private void drawFloor(Canvas canvas, ExpressSection section, int frame, RectF loc) {
        Bitmap floor = floorCache.getBitmap(frame);
        if(floor == null) return;

        int savedCount = canvas.save();

        float kx = loc.width() * 1.0f / floor.getWidth();
        canvas.translate(loc.left, loc.top);
        canvas.scale(kx, kx);


        if((section.getType() == 5 && !section.hasText()) || section.getType() == 3){

        } else {
            canvas.drawBitmap(floor, 0, 0, null);
        }

        canvas.restoreToCount(savedCount);
    }

    /**
     * Draws the mask in its own layer, then fills that whole layer with the text color through
     * SRC_IN. SRC_IN keeps the mask's alpha but replaces its color. A transparent color, which is
     * also what a missing user input gives, leaves the mask's own colors.
     */
    private void drawTextLayer(
            Canvas canvas, ExpressSection section, int frame, RectF loc, float[] offsetValues) {

        int textColor = section.getUserInput() == null ? Color.TRANSPARENT : section.getUserInput().getTextColor();

        canvas.saveLayer(
                0, 0, canvas.getWidth(), canvas.getHeight(),
                null, Canvas.ALL_SAVE_FLAG);
        if((section.getType() == 5 && !section.hasText()) || section.getType() == 3) {

        } else {
            drawMask(canvas, section, frame, loc, offsetValues);
        }
        if(textColor != Color.TRANSPARENT) {
            if(colorPaint == null) {
                colorPaint = new Paint();
                colorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            }
            colorPaint.setColor(textColor);

            if((section.getType() == 5 && !section.hasText()) || section.getType() == 3) {

            } else {
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), colorPaint);
            }
        }
        // Pops the layer saved above and composites the tinted mask into render's layer.
        canvas.restore();
    }

    private Paint colorPaint;
    private Matrix matrix;
    float[] offsets;
    /**
     * Places the mask like the floor, scaled to loc's width and moved to its corner, then applies
     * the measured offsets. For example, offsets {10, 0, 0.5, 100, 50} with kX 2 halve the mask
     * about (200, 100), then shift it 20 pixels right.
     */
    private void drawMask(Canvas canvas, ExpressSection section, int frame, RectF loc, float[] offsetValues) {
        Bitmap mask = maskCache.getBitmap(frame);
        if(mask == null) return;
        if(matrix == null) {
            matrix = new Matrix();
        }
        matrix.reset();
        float kx = loc.width() * 1.0f / mask.getWidth();
        matrix.postScale(kx, kx);
        matrix.postTranslate(loc.left, loc.top);
        if(offsetValues != null) {
            int templateWidth = TemplateConst.code;
            float kX = canvas.getWidth() * 1.0f / templateWidth;

            matrix.postScale(offsetValues[2], offsetValues[2], offsetValues[3] * kX, offsetValues[4] * kX);
            matrix.postTranslate(offsetValues[0] * kX, offsetValues[1] * kX);

        }
        canvas.drawBitmap(mask, matrix, null);
    }

    /**
     * The layer draws into a layer saved with filterPaint, so on restore its pixels pass through
     * that paint. For most sections, DST_OUT with the shared color filter cuts those pixels out of
     * the mask below. For type 3 and textless type 5, SRC_OVER with no filter draws them normally.
     */
    private void draw(Canvas canvas, ExpressSection section, int frame, RectF loc, int flag) {

        if(filterPaint == null) {
            filterPaint = new Paint();
        }

        if((section.getType() == 5 && !section.hasText()) || section.getType() == 3) {
            filterPaint.setColorFilter(null);
            filterPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        } else {
            filterPaint.setColorFilter(PaintUtils.colorFilter);
            filterPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }

        int layerId = canvas.saveLayer(
                0, 0, canvas.getWidth(), canvas.getHeight(),
                filterPaint, Canvas.ALL_SAVE_FLAG);
        layer.draw(canvas, section, frame, loc, flag);
        canvas.restoreToCount(layerId);
    }

    /**
     * A missing writing floor or mask gives a null path, and each path goes to the template
     * validator. A cache gets a new source only when its path changed. Otherwise it is reset and
     * keeps its source.
     */
    public void loadCaches(ExpressSection section) throws SlideException {
        ConfText confText = section.getConfText();
        String floor;
        String mask;
        try {
            floor = confText.getWritingFloor().getPath();
        } catch (NullPointerException e) {
            floor = null;
        }
        SlideFileValidator.checkTemplateExists(floor);

        if(!floorCache.getPath().equals(floor)) {
            floorCache.setSource(AppConfig.rootDir + floor);
            floorCache.setPath(floor);
        } else {
            floorCache.reset();
        }

        try {
            mask = confText.getWritingMask().getPath();
        } catch (NullPointerException e) {
            mask = null;
        }
        SlideFileValidator.checkTemplateExists(mask);
        if(!maskCache.getPath().equals(mask)) {
            maskCache.setSource(AppConfig.rootDir + mask);
            maskCache.setPath(mask);
        } else {
            maskCache.reset();
        }
    }

    /**
     * Resolves paths the same way as loadCaches, but sets both sources quietly every time without
     * comparing or storing paths.
     */
    public void refreshCaches(ExpressSection section) throws SlideException {
        ConfText confText = section.getConfText();
        String floor;
        String mask;
        try {
            floor = confText.getWritingFloor().getPath();
        } catch (NullPointerException e) {
            floor = null;
        }
        SlideFileValidator.checkTemplateExists(floor);
        floorCache.setSourceQuietly(AppConfig.rootDir + floor);

        try {
            mask = confText.getWritingMask().getPath();
        } catch (NullPointerException e) {
            mask = null;
        }
        SlideFileValidator.checkTemplateExists(mask);
        maskCache.setSourceQuietly(AppConfig.rootDir + mask);
    }

    /**
     * Maps section types to layer classes: 1 to head text, 2 to credits, 3 to text section and 4
     * to measured text. Any other type with text also gets measured text, and the rest get
     * subtitles. A layer of the right class is kept, so changing class discards the old layer's
     * cached bitmaps.
     */
    private void chooseLayer(ExpressSection for_section) {
        if(for_section.getType() == 1) {
            if(this.layer == null || !( this.layer instanceof HeadTextLayer )) {
                this.layer = new HeadTextLayer();
            }
        } else if(for_section.getType() == 2) {

            if(this.layer == null || !( this.layer instanceof CreditsRenderer)) {
                this.layer = new CreditsRenderer();
            }

        } else if( for_section.getType() == 4 ) {

            if( this.layer == null || !( this.layer instanceof TextMeasureRenderer ) ) {
                this.layer = new TextMeasureRenderer();
            }

        } else if( for_section.getType() == 3 ){

            if( this.layer == null || !( this.layer instanceof TextSectionRenderer ) ) {
                this.layer = new TextSectionRenderer();
            }

        } else if( for_section.hasText() ) {

            if( this.layer == null || !( this.layer instanceof TextMeasureRenderer ) ) {
                this.layer = new TextMeasureRenderer();
            }

        } else {

            if(this.layer == null || !( this.layer instanceof SubtitleLayer)) {
                this.layer = new SubtitleLayer();
            }

        }

        // The layer becomes dirty whenever the enabled flag is set, which is also when caches were
        // loaded during this render.
        this.layer.setDirty(isEnabled());


    }

}
