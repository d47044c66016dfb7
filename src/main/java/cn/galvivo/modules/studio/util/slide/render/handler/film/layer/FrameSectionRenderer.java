/*
 * Draws a head image only for sections whose index is 3, through a lazily created ImageLayer that
 * loadSection loads. Each render turns this layer off after one pass; while it is on, it
 * re-enables the ImageLayer first.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

import android.graphics.Canvas;

import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.render.handler.film.ExpressSection;

public class FrameSectionRenderer extends Layer {

    ImageLayer headRenderer;

    public boolean render(Canvas canvas, ExpressSection section, int frame, int totalFrame) throws SlideException {
        if (section == null) {
            return false;
        }
        if (isEnabled()) {
            if (headRenderer != null) {
                headRenderer.setEnabled(true);
            }
        }
        if (section.getSectionIndex() == 3) {
            if (headRenderer == null) {
                headRenderer = new ImageLayer();
            }
            headRenderer.draw(canvas, section, frame, totalFrame);
        }
        setEnabled(false);
        return true;
    }

    /**
     * Null sections, and sections with any index other than 3, are not loaded.
     */
    public void loadSection(ExpressSection section) throws SlideException {

        if (section != null && section.getSectionIndex() == 3) {
            if (headRenderer == null) {
                headRenderer = new ImageLayer();
            }
            headRenderer.loadImage(section);
        }
    }
}
