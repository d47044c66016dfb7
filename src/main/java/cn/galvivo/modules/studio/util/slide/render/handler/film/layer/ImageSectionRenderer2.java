/*
 * Tones and blends the section's background images in two passes. drawImages, while the layer is
 * enabled, rebuilds one tone renderer per image, then opens a tone layer for each image starting
 * with the last. drawImagesFrame then draws each image starting with the first, restoring that
 * image's layer after it, and finally disables the layer so the next pass reuses the same
 * renderers. Because the layers nest, each restore composites the earlier images into the next
 * image's layer, whose tone then applies to them as well.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

import android.graphics.Canvas;

import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.render.handler.film.ExpressSection;
import cn.galvivo.server.bean.film.ToneImg;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘制图像层
 */
public class ImageSectionRenderer2 extends Layer {
    private List<ToneImageRenderer> imageRenderers;

    public void prepare(ExpressSection section) throws SlideException {
    }

    public boolean drawImages(Canvas canvas, ExpressSection section, int sectionFrame) {
        if (section == null || section.getBackConf()==null) {
            return false;
        }
        List<ToneImg> toneImgs = section.getBackConf().getImgs();
        if (toneImgs == null || toneImgs.size() == 0) {
            return false;
        }
        // 如果使能，重新创建每张图片的渲染器
        if(isEnabled()) {
            if (imageRenderers == null) {
                imageRenderers = new ArrayList<>();
            }
            imageRenderers.clear();
            for (int i = 0; i < toneImgs.size(); i++) {
                ToneImageRenderer imageRenderer = new ToneImageRenderer();
                imageRenderer.setEnabled(true);
                imageRenderers.add(imageRenderer);
            }
        }

        // 对每张图片进行调色
        for (int i = imageRenderers.size() - 1; i >= 0; i--){
            imageRenderers.get(i).applyTone(canvas, toneImgs.get(i), sectionFrame);
        }
        return true;
    }

    public boolean drawImagesFrame(Canvas canvas, ExpressSection section, int sectionFrame, int imageCount) throws SlideException {
        if (section == null || section.getBackConf()==null) {
            return false;
        }
        List<ToneImg> toneImgs = section.getBackConf().getImgs();
        if (toneImgs == null || toneImgs.size() == 0) {
            return false;
        }
        isEnabled();
        // Renderers are matched to images by index, so drawImages must already have run for the
        // same image list.
        for (int i = 0; i < toneImgs.size(); i++) {
            ToneImg toneImg = toneImgs.get(i);
            ToneImageRenderer toneImgRenderer = imageRenderers.get(i);
            toneImgRenderer.drawImage(canvas, toneImg,  sectionFrame);
        }
        setEnabled(false);
        return true;
    }
}
