/*
 * Draws a section's background into an offscreen layer and then cuts it with a mask. On the first
 * render after the layer is enabled, loadSection sets up either a frame holder for a video source
 * or, for index 1 and 4 stills, a decoded image with a blurred copy, and it resets the mask holder
 * and matrices. Each frame then draws either the still with a cross-fade and slow zoom, or the
 * current video frame, which goes through a GPUImage filter for sections of index 1 or 5. The mask
 * is drawn last with DST_OUT, which erases the background where the mask is opaque.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.slide.exception.SlideFileValidator;
import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.render.handler.film.ExpressSection;
import cn.galvivo.modules.studio.util.slide.render.image.SlideImageHolder;
import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.PaintUtils;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IF1977Filter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFBrannanFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFHefeFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFHudsonFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFInkwellFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFLomofiFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFNashvilleFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFSutroFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFValenciaFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFXprollFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class ImageSectionRenderer extends Layer {
    /**
     * Frame holders for the background source and the mask; each remembers its path, so a reload
     * with the same path only resets it.
     */
    private SlideImageHolder sourceCache;
    private SlideImageHolder maskCache;

    private int sectionStartFrame;
    private int sectionFrameCount;
    /**
     * Chosen at random on each source load; it decides whether the still-image animation zooms in
     * or out.
     */
    private boolean zoomIn;
    Paint paint;
    private Matrix bitmapMatrix;
    private Matrix maskMatrix;

    /**
     * GPUImage state lives across frames: gpuImage is destroyed on a section's last filtered
     * frame, and filterName holds the name seen at frame 0, so a change of name forces a new
     * filter.
     */
    private GPUImage gpuImage = null;
    private GPUImageFilter gpuFilter = null;
    private String filterName = null;
    /**
     * For stills, sourceBitmap is the decoded image and maskBitmap is its blurred copy; for video,
     * sourceBitmap holds the current frame. This maskBitmap is separate from the overlay mask in
     * maskCache.
     */
    private Bitmap sourceBitmap;
    private Bitmap maskBitmap;
    /**
     * True only after a still image and its blur have been built; it selects the still branch in
     * drawBackLayer.
     */
    private boolean imageLoaded = false;
    private Bitmap headBitmap;

    public ImageSectionRenderer() {
        sourceCache = new SlideImageHolder();
        maskCache = new SlideImageHolder();
    }

    /**
     * Returns false without drawing when the section or its back conf is null. The enabled flag
     * acts as a one-shot load trigger, so loading happens on the first frame after enabling and
     * later frames reuse the result.
     */
    public boolean render(Canvas canvas, ExpressSection section, int frame, int totalFrame) throws SlideException {
        if (section == null) {
            return false;
        }
        if (section.getBackConf() == null) {
            return false;
        }
        ConfBack back = section.getBackConf();
        if (isEnabled()) {
            loadSection(section);
            setEnabled(false);
        }
        // The offscreen layer confines the DST_OUT mask to this section's drawing; restoring the
        // count composites it onto the canvas.
        int count = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        drawBackLayer(canvas, back, frame, section);
        drawOverlay(canvas, back, frame);
        canvas.restoreToCount(count);

        return true;
    }

    private void drawBackLayer(Canvas canvas, ConfBack back, int frame, ExpressSection section) throws SlideException {
        try {
            if (imageLoaded) {
                // The matrix is rebuilt every frame, so the zoom scale is applied to a fresh
                // center crop instead of compounding.
                bitmapMatrix = ImageUtil.INS.getCenterCropMatrix(
                        sourceBitmap, canvas.getWidth(), canvas.getHeight());
                Paint maskPaint = new Paint();
                Paint sourcePaint = new Paint();
                System.out.printf("Start drawing frame\n");
                System.out.println(frame);

                // cross-fade from the source image to its blurred copy
                if (frame <= 25) {
                    maskPaint.setAlpha(0);
                    sourcePaint.setAlpha(255);
                } else if (frame > 25 && frame < 57) {
                    // From frame 26 to 56 the blur rises by 5 per frame and the source falls by 8:
                    // at frame 40 they are 75 and 135, and at frame 56 they are 155 and 7. After
                    // that they hold at 155 and 0.
                    maskPaint.setAlpha(5 * (frame - 25));
                    sourcePaint.setAlpha(255 - 8 * (frame - 25));
                } else {
                    maskPaint.setAlpha(155);
                    sourcePaint.setAlpha(0);
                }
                // Zoom is about the canvas center. Zooming in scales by 1 + 0.002 per frame,
                // giving 1.1 at frame 50; zooming out starts at 1.18 and shrinks by the same step,
                // giving 1.08 at frame 50.
                if (zoomIn) {
                    bitmapMatrix.postScale((float) (1 + 0.002 * frame), (float) (1 + 0.002 * frame),
                            canvas.getWidth() / 2, canvas.getHeight() / 2);
                } else {
                    bitmapMatrix.postScale((float) (1.18 - 0.002 * frame), (float) (1.18 - 0.002 * frame),
                            canvas.getWidth() / 2, canvas.getHeight() / 2);
                }
                if (sourceBitmap != null) {
                    canvas.drawBitmap(sourceBitmap, bitmapMatrix, sourcePaint);
                }
                if (maskBitmap != null) {
                    canvas.drawBitmap(maskBitmap, bitmapMatrix, maskPaint);
                }
            } else {
                System.out.printf("Start drawing back layer: drawing\n");
                System.out.println(System.currentTimeMillis());
                // Video frames come from the holder by frame number. The crop matrix is computed
                // once per load, since loadSection resets it to null.
                sourceBitmap = sourceCache.getBitmap(frame);
                if (bitmapMatrix == null) {
                    bitmapMatrix = ImageUtil.INS.getCenterCropMatrix(
                            sourceBitmap, canvas.getWidth(), canvas.getHeight());
                }
                // Only sections of index 5 or 1 go through a GPU filter; others draw the frame as
                // is. A null filter name counts as "Origin", which is drawn unfiltered.
                if (section.getSectionIndex() == 5 || section.getSectionIndex() == 1) {
                    String filterName = section.getFilterName();
                    if (filterName == null) {
                        filterName = "Origin";
                    }
                    System.out.printf(filterName);
                    if (gpuImage != null && !filterName.equalsIgnoreCase("Origin")){
                            gpuImage.deleteImage(false);
                    }
                    // The filter is rebuilt when none exists, when the name differs from the one
                    // stored at frame 0, or at frame 0 itself. Names compare case-insensitively,
                    // and a name that matches none of the cases leaves gpuFilter unchanged.
                    if (gpuFilter == null || !filterName.equalsIgnoreCase(this.filterName) || frame == 0) {
                        // The GPUImage is created only for names other than "Origin".
                        if (gpuImage == null && !filterName.equalsIgnoreCase("Origin")) {
                            gpuImage = new GPUImage(MyApplication.getContext());
                        }
                        if (filterName.equalsIgnoreCase("Hudson")) {
                            gpuFilter = new IFHudsonFilter(MyApplication.getContext());
                            gpuImage.setFilter(gpuFilter);
                        } else if (filterName.equalsIgnoreCase("NashVille")) {
                            gpuFilter = new IFNashvilleFilter(MyApplication.getContext());
                            gpuImage.setFilter(gpuFilter);
                        } else if (filterName.equalsIgnoreCase("Blur")) {
                            gpuFilter = new GPUImageGaussianBlurFilter();
                            gpuImage.setFilter(gpuFilter);
                        } else if (filterName.equalsIgnoreCase("Amatorka")) {
                            // The Amatorka lookup filter takes its second input from the bundled
                            // lookup_amatorka drawable.
                            gpuFilter = new GPUImageLookupFilter();
                            gpuImage.setFilter(gpuFilter);
                            ((GPUImageTwoInputFilter)gpuFilter).setBitmap(BitmapFactory.decodeResource(MyApplication.getContext().getResources(), R.drawable.lookup_amatorka));
                        } else if (filterName.equalsIgnoreCase("Old")) {
                            gpuFilter = new IF1977Filter(MyApplication.getContext());
                            gpuImage.setFilter(gpuFilter);
                        } else if (filterName.equalsIgnoreCase("Brannan")) {
                            gpuFilter = new IFBrannanFilter(MyApplication.getContext());
                            gpuImage.setFilter(gpuFilter);
                        }else if(filterName.equalsIgnoreCase("Hefe")){
                            gpuFilter = new IFHefeFilter(MyApplication.getContext());
                            gpuImage.setFilter(gpuFilter);
                        }else if(filterName.equalsIgnoreCase("Sutro")){
                            gpuFilter = new IFSutroFilter(MyApplication.getContext());
                            gpuImage.setFilter(gpuFilter);
                        }else if(filterName.equalsIgnoreCase("Valencia")){
                            gpuFilter = new IFValenciaFilter(MyApplication.getContext());
                            gpuImage.setFilter(gpuFilter);
                        }else if(filterName.equalsIgnoreCase("Lomo")){
                            gpuFilter = new IFLomofiFilter(MyApplication.getContext());
                            gpuImage.setFilter(gpuFilter);
                        }else if(filterName.equalsIgnoreCase("Inkwell")){
                            gpuFilter = new IFInkwellFilter(MyApplication.getContext());
                            gpuImage.setFilter(gpuFilter);
                        }else if(filterName.equalsIgnoreCase("Xproll")){
                            gpuFilter = new IFXprollFilter(MyApplication.getContext());
                            gpuImage.setFilter(gpuFilter);
                        }
                    }
                    // "Origin" draws the raw frame and returns before the frame-0 name store and
                    // the last-frame release below.
                    if (filterName.equalsIgnoreCase("Origin")){
                        canvas.drawBitmap(sourceBitmap, bitmapMatrix, null);
                        return;
                    }
                    if (filterName.equalsIgnoreCase("Blur")){
                        // Blur grows by 0.12 per frame from frame 26 to 40, for example 1.2 at
                        // frame 35 and 1.8 at frame 40, and then stays at 1.8.
                        if (frame <= 25) {
                            ((GPUImageGaussianBlurFilter)gpuFilter).setBlurSize(0f);
                        } else if (frame > 25 && frame < 41) {
                            ((GPUImageGaussianBlurFilter)gpuFilter).setBlurSize((float) (0.12 * (frame-25)));
                        } else {
                            ((GPUImageGaussianBlurFilter)gpuFilter).setBlurSize(1.8f);
                        }
                    }
                    headBitmap = gpuImage.getBitmapWithFilterApplied(sourceBitmap);
                    System.out.printf("Start drawing frame\n");
                    System.out.println(frame);
                    System.out.printf("total frame\n");
                    System.out.println(section.getFrameCount());

                    // An index 1 section with a self-background subtitle fades its filtered frame
                    // down from 255 by 3 per frame between frames 26 and 60, reaching 150 at frame
                    // 60 and holding there.
                    if (section.getSectionIndex() == 1	&& section.getSubtitle() != null) {
                        System.out.printf("Start drawing head frame\n");
                        Paint headPaint = new Paint();
                        if (frame <= 25) {
                            headPaint.setAlpha(255);
                        } else if (frame > 25 && frame < 61) {
                            headPaint.setAlpha(255 - 3 * (frame - 25));
                        } else {
                            headPaint.setAlpha(150);
                        }
                        canvas.drawBitmap(headBitmap, bitmapMatrix, headPaint);
                    } else {
                        canvas.drawBitmap(headBitmap, bitmapMatrix, null);
                    }

                    // Storing the name at frame 0 lets later frames of the same section reuse the
                    // filter instead of rebuilding it.
                    if (frame == 0) {
                        this.filterName = section.getFilterName();
                    }
                    // release the renderer on the last frame of the section
                    if (frame == section.getFrameCount() - 1) {
                        gpuImage.destroy(true);
                        gpuImage = null;
                        System.out.printf("release renderer\n");
                        // Clearing the stored name makes the next section build a fresh filter.
                        this.filterName = null;
                    } else {
                        if (gpuImage != null) {
                            // Between frames only deleteImage is called, and the GPUImage and its
                            // filter are kept.
                            gpuImage.deleteImage(true);
                        }
                    }
                } else {
                    if(gpuImage != null) {
                        gpuImage.deleteImage(true);
                    }
                    canvas.drawBitmap(sourceBitmap, bitmapMatrix, null);
                }
            }
        } catch (NullPointerException e) {
            // The frame goes on without its back layer, and the failure is written to the log.
            StringBuffer buffer = new StringBuffer();
            for (StackTraceElement str:e.getStackTrace()){
                buffer.append(str.toString());
            }
            System.out.println("Back layer not drawn: " + e + " at " + buffer);
        }

    }

    private void drawOverlay(Canvas canvas, ConfBack back, int frame) throws SlideException {
        // Nothing is drawn when the mask holder has no bitmap for this frame.
        Bitmap maskBitmap = maskCache.getBitmap(frame);
        if (maskBitmap == null) {
            return;
        }
        if (maskMatrix == null) {
            maskMatrix = ImageUtil.INS.getCenterCropMatrix(
                    maskBitmap, canvas.getWidth(), canvas.getHeight());
        }

        // The paint is built once, with the mask colour filter from PaintUtils. DST_OUT scales the
        // background by one minus the mask's alpha, so it survives only where the mask is
        // transparent.
        if (paint == null) {
            paint = new Paint();
            paint.setColorFilter(PaintUtils.maskColorFilter);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        canvas.drawBitmap(maskBitmap, maskMatrix, paint);
    }

    /**
     * Chooses a source path: an index 1 section's subtitle, an index 4 section's staring value, or
     * otherwise the back video path. A missing link in that chain leaves the path null.
     */
    public void loadSection(ExpressSection section) throws SlideException {
        sectionStartFrame = 0;
        sectionFrameCount = 0;
        String path = null;
        try{
            if (section.getSectionIndex() == 1	&& section.getSubtitle() != null) {
                //head frame have another source file
                path = section.getSubtitle();
            } else if(section.getSectionIndex() == 4	&& section.getStaring() != null){
                //cost frame have another source file
                path = section.getStaring();
            }else {
                path = section.getBackConf().getVideo().getPath();
            }
        }catch (NullPointerException e){}

        // Without a title or author, the path is a frame source. It is validated and applied with
        // the section duration only when it differs from the holder's current path; otherwise the
        // holder is reset. The still flag is then cleared.
        if (section.getTitle() == null && section.getAuthor() == null) {
            SlideFileValidator.checkTemplateExists(path);
            if (!sourceCache.getPath().equals(path)) {
                sourceCache.applySource(AppConfig.rootDir + path, section.getDuration());
                sourceCache.setPath(path);
            } else {
                sourceCache.reset();
            }
            imageLoaded = false;
            zoomIn = Math.random() > 0.5f;
        } else if (section.getSectionIndex() == 1) {
            // A title of "image" means a still at the subtitle path. It is decoded and blurred
            // once at size 1.8 into maskBitmap, then deleteImage is called; a null decode result
            // surfaces as a NullPointerException that turns still mode off.
            if (section.getTitle().equals("image") && section.getSubtitle() != null) {
                try{
                    sourceBitmap = BitmapFactory.decodeFile(AppConfig.rootDir + path);
                    gpuImage = new GPUImage(MyApplication.getContext());
                    gpuImage.setOutputSize(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                    gpuFilter = new GPUImageGaussianBlurFilter();
                    gpuImage.setFilter(gpuFilter);
                    ((GPUImageGaussianBlurFilter)gpuFilter).setBlurSize(1.8f);
                    maskBitmap = gpuImage.getBitmapWithFilterApplied(sourceBitmap);
                    gpuImage.deleteImage(true);
                    imageLoaded = true;
                }catch (NullPointerException e){
                    maskBitmap = null;
                    imageLoaded = false;
                }
            } else {
                SlideFileValidator.checkTemplateExists(path);
                if (!sourceCache.getPath().equals(path)) {
                    sourceCache.applySource(AppConfig.rootDir + path, section.getDuration());
                    sourceCache.setPath(path);
                } else {
                    sourceCache.reset();
                }
                imageLoaded = false;
                zoomIn = Math.random() > 0.5f;
            }
        } else if (section.getSectionIndex() == 4) {
            // Index 4 sections follow the same rules, with the author as the image marker and
            // staring as the path.
            if (section.getAuthor().equals("image") && section.getStaring() != null) {
                try{
                    sourceBitmap = BitmapFactory.decodeFile(AppConfig.rootDir + path);
                    gpuImage = new GPUImage(MyApplication.getContext());
                    gpuImage.setOutputSize(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                    gpuFilter = new GPUImageGaussianBlurFilter();
                    gpuImage.setFilter(gpuFilter);
                    ((GPUImageGaussianBlurFilter)gpuFilter).setBlurSize(1.8f);
                    maskBitmap = gpuImage.getBitmapWithFilterApplied(sourceBitmap);
                    gpuImage.deleteImage(true);
                    imageLoaded = true;
                }catch (NullPointerException e){
                    maskBitmap = null;
                    imageLoaded = false;
                }
            } else {
                SlideFileValidator.checkTemplateExists(path);
                if (!sourceCache.getPath().equals(path)) {
                    sourceCache.applySource(AppConfig.rootDir + path, section.getDuration());
                    sourceCache.setPath(path);
                } else {
                    sourceCache.reset();
                }
                imageLoaded = false;
                zoomIn = Math.random() > 0.5f;
            }
        }
        // Clearing both matrices makes the next draw recompute the crops for the new bitmaps.
        bitmapMatrix = null;
        String maskPath = null;
        try{
            // A missing back or mask gives a null mask path, which is still passed to the
            // validator and the holder.
            maskPath = section.getBackConf().getMask().getPath();
        }catch (NullPointerException e){}
        SlideFileValidator.checkTemplateExists(maskPath);
        if (!maskCache.getPath().equals(maskPath)) {
            maskCache.setSource(AppConfig.rootDir + maskPath);
            maskCache.setPath(maskPath);
        } else {
            maskCache.reset();
        }
        maskMatrix = null;
    }

    /**
     * Validates the back video path and hands it to the source holder through setSourceQuietly; a
     * missing back, video or path is ignored.
     */
    public void prepareVideo(ExpressSection section) throws SlideException {
        try{
            String video = section.getBackConf().getVideo().getPath();
            SlideFileValidator.checkTemplateExists(video);
            sourceCache.setSourceQuietly(AppConfig.rootDir + video);
        }catch (NullPointerException e){}
    }
}
