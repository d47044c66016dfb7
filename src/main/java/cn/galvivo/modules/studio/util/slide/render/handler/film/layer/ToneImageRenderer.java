package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.exception.SlideFileValidator;
import cn.galvivo.modules.studio.util.slide.render.image.BitmapCache;
import cn.galvivo.server.TemplateConst;
import cn.galvivo.server.bean.film.ToneImg;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.PaintUtils;

/**
 * Draws a tone image: a color filtered layer, then the image drawn with a blend mode.
 */
public class ToneImageRenderer extends Layer {
    /**
     * We need 2 paints: one to apply the filter (tone), another to draw the image.
     */
    private Paint toneFilterPaint; // tone filter for the saved layer
    private Paint imagePaint;      // blend paint for the image
    /**
     * Set by applyTone and restored by drawImage, so the two calls must pair on the same canvas.
     */
    private int saveCount;
    private BitmapCache imageLoader;
    private Matrix cropMatrix;

    public ToneImageRenderer() {
    }


    /**
     * 应用调色滤镜
     */
    public boolean applyTone(Canvas canvas, ToneImg toneImg, int sectionFrame) {
        // Opens a full-canvas layer that is composited through the tone paint when drawImage
        // restores it. The filter is recomputed only while enabled.
        if (toneImg == null) {
            return false;
        }
        // apply tone filter to the layer first
        if(isEnabled()) {
            // If the renderer is never enabled, the paint stays null and the layer is composited
            // without a filter.
            if (toneFilterPaint == null) {
                toneFilterPaint = new Paint();
            }
            float brightness = toneImg.getBrightness();
            // Saturation and contrast are neutral at 1 and brightness at 0. Shifting them puts all
            // three at 0, so saturation 1.2 becomes 0.2.
            float saturation = toneImg.getSaturation() - 1.0f;
            float contrast = toneImg.getContrast() - 1.0f;
            // if all 3 tone parameters are at their neutral value, no filter is required
            ColorFilter toneFilter = (brightness != 0 || saturation != 0 || contrast != 0)
                    ? PaintUtils.createToneFilter(brightness, saturation, contrast) : null;
            toneFilterPaint.setColorFilter(toneFilter);
        }
        // save a layer that is composited with the tone paint when restored
        saveCount = canvas.saveLayer(0, 0,
                canvas.getWidth(), canvas.getHeight(),
                toneFilterPaint,
                Canvas.ALL_SAVE_FLAG);
        return true;
    }

    /**
     * Draws the image into the layer opened by applyTone, then restores that layer so the tone
     * filter is applied.
     */
    public boolean drawImage(Canvas canvas, ToneImg toneImg, int sectionFrame) throws SlideException {
        if (toneImg == null) {
            return false;
        }
        // 如果使能，重新计算裁剪矩阵
        if(isEnabled()) {
            // The cleared matrix is rebuilt below from this bitmap and the canvas size.
            cropMatrix = null;
        }

        // 如果没有图片，跳过
        String imagePath = toneImg.getImg().getPath();
        if(TextUtils.isEmpty(imagePath)) {
            canvas.restoreToCount(saveCount); // 恢复调色图层
            setEnabled(false);
            return true;
        }
        // 检查模板是否存在
        SlideFileValidator.checkTemplateExists(imagePath);
        // 加载图片
        if (imageLoader == null) {
            imageLoader = new BitmapCache();
        }
        // Image paths are relative to AppConfig.rootDir.
        Bitmap bitmap = imageLoader.loadBitmap(AppConfig.rootDir+imagePath);
        if(bitmap==null)
            return false;
        // 初始化绘制图片的画笔
        if (imagePaint == null) {
            imagePaint = new Paint();
        }
        // The crop matrix is kept across frames, so it stays tied to the first bitmap and canvas
        // size until the renderer is enabled again.
        if (cropMatrix == null) {
            cropMatrix = ImageUtil.INS.getCenterCropMatrix(bitmap, canvas.getWidth(), canvas.getHeight());
        }
        // 设置混合模式
        if(isEnabled()) {
            // imgType indexes BlendType. Any value outside its range, such as -1, falls back to
            // screen.
            TemplateConst.BlendType blendType = TemplateConst.BlendType.screen;
            blendType = toneImg.getImgType()>=0 && toneImg.getImgType()<TemplateConst.BlendType.values().length ? TemplateConst.BlendType.values()[toneImg.getImgType()] : blendType;
            imagePaint = PaintUtils.applyBlendType(blendType, imagePaint);
        }
        // draw the image to the buffered layer
        canvas.drawBitmap(bitmap, cropMatrix, imagePaint);
        // restore the layer, applying the tone paint
        canvas.restoreToCount(saveCount);
        // After this, later frames reuse the filter, the crop matrix and the blend paint.
        setEnabled(false);
        return true;
    }
}
