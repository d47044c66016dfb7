/*
 * Foreground video layer: draws a centre-cropped video frame, cuts it with a matching mask frame,
 * and blends the result onto the canvas with a blend mode chosen by the front config.
 * releaseSources opens the sources during background preparation. loadSources reopens or rewinds
 * them on the first draw after the layer is enabled. Crop matrices are built lazily from the first
 * bitmap and cleared whenever the sources reload.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.exception.SlideFileNotFoundException;
import cn.galvivo.modules.studio.util.slide.exception.SlideFileValidator;
import cn.galvivo.modules.studio.util.slide.render.handler.film.ExpressSection;
import cn.galvivo.modules.studio.util.slide.render.image.SlideImageHolder;
import cn.galvivo.server.TemplateConst;
import cn.galvivo.server.bean.film.ConfFront;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.PaintUtils;

public class VideoMaskLayer extends Layer {

    private Matrix videoMatrix, maskMatrix;

    private Paint videoPaint, maskPaint, blendPaint;
    private SlideImageHolder videoSource;
    private SlideImageHolder maskSource;

    public VideoMaskLayer() {
        videoSource = new SlideImageHolder();
        videoSource.setActive(false);
        maskSource = new SlideImageHolder();
        maskSource.setActive(false);
    }

    /**
     * On the first draw after enabling, reloads the sources and rebuilds the blend paint. The
     * front type indexes BlendType and falls back to screen when out of range, for example a
     * negative type. A negative frame returns false after this setup without drawing.
     */
    public boolean draw(Canvas c, ExpressSection section, int frame, int sectionFrame) throws SlideException {
        if(section == null || section.getFrontConf() == null) return false;
        ConfFront front = section.getFrontConf();

        if(isEnabled()) {
            loadSources(section);
            setEnabled(false);

            if(blendPaint == null) blendPaint = new Paint();
            TemplateConst.BlendType bt = TemplateConst.BlendType.screen;
            if(front.getType() >= 0 && front.getType() < TemplateConst.BlendType.values().length) {
                bt = TemplateConst.BlendType.values()[front.getType()];
            }
            blendPaint = PaintUtils.applyBlendType(bt, blendPaint);
        }

        if(frame < 0) {
            return false;
        }

        // The video and mask are combined in an offscreen layer, and blendPaint applies the blend
        // mode only when that layer is merged onto what is already drawn.
        int sc = c.saveLayer(0, 0, c.getWidth(), c.getHeight(), blendPaint, Canvas.ALL_SAVE_FLAG);

        // The mask is only drawn over a video frame that exists.
        if(drawVideo(c, front, frame)) {
            drawMask(c, front, frame);
        }
        c.restoreToCount(sc);
        return true;
    }
    private boolean drawVideo(Canvas c, ConfFront front, int frame) throws SlideException {
        Bitmap b = videoSource.getBitmap(frame);
        if(b == null) return false;
        // Computed from the first frame and the canvas size, then reused until loadSources clears
        // it.
        if(videoMatrix == null) {
            videoMatrix = ImageUtil.INS.getCenterCropMatrix(b, c.getWidth(), c.getHeight());
        }
        if(videoPaint == null) {
            videoPaint = new Paint();
        }
        c.drawBitmap(b, videoMatrix, null);
        return true;
    }
    private boolean drawMask(Canvas c, ConfFront front, int frame) throws SlideException {
        Bitmap b = maskSource.getBitmap(frame);
        if(b == null){
            return false;
        }
        if(maskMatrix == null) {
            maskMatrix = ImageUtil.INS.getCenterCropMatrix(b, c.getWidth(), c.getHeight());
        }
        if(maskPaint == null) {
            maskPaint = new Paint();
            maskPaint.setColorFilter(PaintUtils.COLOR_FILTER);
            // DST_OUT keeps the video where the mask is transparent and removes it where the mask
            // is opaque; the colour filter is applied to the mask first.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        c.drawBitmap(b, maskMatrix, maskPaint);

        return true;
    }
    /**
     * For the video and the mask alike: checks the template path, then switches the holder to the
     * new file when the path changed, or rewinds the existing one when it is the same.
     */
    public void loadSources(ExpressSection section) throws SlideException {
        ConfFront front = section.getFrontConf();
        String path;
        //video
        path = front != null && front.getVideo() != null ? front.getVideo().getPath() : null;
        SlideFileValidator.checkTemplateExists(path);
        if(!videoSource.getPath().equals(path)) {
            videoSource.setSource(AppConfig.rootDir + path);
            videoSource.setPath(path);
        }else {
            videoSource.reset();
        }
        videoMatrix = null;

        //mask
        path = front != null && front.getMask() != null ? front.getMask().getPath() : null;
        SlideFileValidator.checkTemplateExists(path);
        if(!maskSource.getPath().equals(path)) {
            maskSource.setSource(AppConfig.rootDir + path);
            maskSource.setPath(path);
        }else {
            maskSource.reset();
        }
        maskMatrix = null;
    }
    /**
     * Points both holders at the configured files through setSourceQuietly, and an empty path is
     * skipped. A missing video or mask entry raises a NullPointerException in the lookup chain,
     * which is caught so the other source is still tried.
     */
    public void releaseSources(ExpressSection section) throws SlideFileNotFoundException {
        if(null == section.getFrontConf()){
            return;
        }
        try {
            String path = section.getFrontConf().getVideo().getPath();
            if(!TextUtils.isEmpty(path)) {
                SlideFileValidator.checkTemplateExists(path);
                videoSource.setSourceQuietly(AppConfig.rootDir + path);
            }
        }catch (NullPointerException npe) {

        }

        try {
            String path = section.getFrontConf().getMask().getPath();
            if(!TextUtils.isEmpty(path)) {
                SlideFileValidator.checkTemplateExists(path);
                maskSource.setSourceQuietly(AppConfig.rootDir + path);
            }
        }catch (NullPointerException npe) {

        }
    }
}
