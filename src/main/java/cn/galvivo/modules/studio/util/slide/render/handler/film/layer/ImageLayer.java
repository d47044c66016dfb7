/*
 * Image layer that preloads a section's original photo into a BitmapCache; its draw step paints
 * nothing, and only clears imageMatrix and disables itself once after being enabled.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

import android.graphics.Canvas;
import android.graphics.Matrix;

import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.exception.SlideFileValidator;
import cn.galvivo.modules.studio.util.slide.render.handler.film.ExpressSection;
import cn.galvivo.modules.studio.util.slide.render.image.BitmapCache;
import cn.galvivo.util.helper.AsynImageLoader;

public class ImageLayer extends Layer {
    private BitmapCache imageSource;
    private Matrix imageMatrix;
    private int sampleSize = 320;
    /**
     * Always returns false; a null section or image returns before the enabled flag is touched.
     */
    public boolean draw(Canvas c, ExpressSection section, int frame, int sectionFrame) throws SlideException {
        if (section == null || section.getImage() == null) {
            return false;
        }
        if (isEnabled()) {
            imageMatrix = null;
        }
        section.getImage();
        setEnabled(false);
        return false;
    }
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(enabled) {
            AsynImageLoader.INS.clearAndCancelMemCache();
        }
    }
    /**
     * Preloads only when the image starts at frame 1, after SlideFileValidator checks the original
     * path; the cache is created on first use.
     */
    public void loadImage(ExpressSection section) throws SlideException {
        if (section == null || section.getImage() == null) {
            return;
        }
        ExpressSection.SectionImage sectionImage = section.getImage();
        if (sectionImage.getStartFrame() == 1) {
            String path = sectionImage.getPhoto().getOrigPath();
            SlideFileValidator.checkFileExists(path);
            if (imageSource == null && imageSource == null) {
                imageSource = new BitmapCache();
            }
            imageSource.preloadBitmap(path);
        } else{
            int startFrame = sectionImage.getStartFrame();
        }
    }
}
