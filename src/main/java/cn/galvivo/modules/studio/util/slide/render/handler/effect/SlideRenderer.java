/*
 * Draws one slideshow frame onto a Canvas, stacking background video, masked photo, overlay video,
 * text and logo layers. start must run first: it builds the SlideModel and SlideLayout from the
 * cached album and creates the layers. Each renderFrame call then maps the frame index into the
 * head, photo or tail segment; the tail fades a snapshot of the last photo frame, and each new
 * photo slot starts a background preload of the next photo, mask and overlay video. Progress,
 * errors and the end go to the optional listener.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.TextUtils;

import cn.galvivo.bean.Photo;
import cn.galvivo.bean.config.TemplateColorful;
import cn.galvivo.cache.SlideAlbumCache;
import cn.galvivo.cache.SlideCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.render.handler.SlideRenderHandler;
import cn.galvivo.modules.studio.util.slide.render.handler.common.SlideLayout;
import cn.galvivo.modules.studio.util.slide.render.handler.common.SlideTransform;
import cn.galvivo.modules.studio.util.slide.render.handler.common.TextStyle2;
import cn.galvivo.modules.studio.util.slide.render.handler.overlay.BlurLogoRenderer;
import cn.galvivo.modules.studio.util.slide.render.handler.overlay.ImageFileRenderer;
import cn.galvivo.modules.studio.util.slide.render.handler.overlay.ImageLayer;
import cn.galvivo.modules.studio.util.slide.render.handler.overlay.LogoWatermark;
import cn.galvivo.modules.studio.util.slide.render.handler.overlay.PhotoRenderer;
import cn.galvivo.modules.studio.util.slide.render.handler.overlay.TextRenderer;
import cn.galvivo.server.bean.film.GpuFilter;
import cn.galvivo.util.ImageUtil;

import java.util.List;

/**
 * desc : 幻灯片渲染器
 */

public class SlideRenderer extends SlideRenderHandler {

    // 数据模型
    private SlideModel slideModel;

    // 渲染进度数据
    private SlideLayout layout;
    /**
     * Set to a fixed 48 in start and used to split photo-segment frames into slots, independently
     * of the seconds per photo that sized the segment in the layout.
     */
    private int framesPerPhoto;

    // 图层
    private ImageLayer backgroundLayer;
    private PhotoRenderer photoLayer;
    private ImageFileRenderer maskLayer;
    private ImageLayer overlayLayer;
    private TextRenderer textLayer;
    private LogoWatermark effectLayer;

    // transition fade helper
    private BlurLogoRenderer transitionLayer;
    /**
     * Offscreen copy of the last photo frame, created once at canvas size and reused as the source
     * of the tail fade.
     */
    private Bitmap transitionBitmap;

    Paint paint;

    private SlideRenderListener listener;

    /**
     * When true, the first frame of each photo slot starts a background preload for the next slot.
     */
    boolean preloadEnabled = true;

    @Override
    public void start() {
        // Order matters: initLayers reads the layout's tail frame count, so the layout has to be
        // built before it.
        SlideAlbumCache slideAlbum = SlideCache.INS().album();

        // 初始化模型
        slideModel = SlideLayoutBuilder.buildSlideModel(slideAlbum);

        // 初始化时长信息
        layout = SlideLayoutBuilder.buildLayout(slideAlbum);
        framesPerPhoto = 48;

        // 初始化图层
        initLayers();
    }

    @Override
    public boolean renderFrame(Canvas canvas, int num_fram) {
        boolean isNotEnd = false;

        // The listener gets the caller's frame number, not the clamped one drawFrame may draw.
        try {
            isNotEnd = drawFrame(canvas, num_fram);
            if (listener != null) {
                listener.onFrameRendered(layout.getTotalFrames(), num_fram);
            }

        } catch (Exception e) {
            e.printStackTrace();

            if (listener != null) {
                listener.onError(new SlideException(e));
            }

            return false; // 停止渲染
        }

        // onFinish fires once drawFrame reports the last frame.
        if (!isNotEnd && listener != null) {
            listener.onFinish();
        }

        return isNotEnd;
    }

    /**
     * 绘制一帧
     * @param canvas the canvas to draw on.
     * @param currentFrame 当前帧
     * @return 未到最后一帧时返回true
     */
    public boolean drawFrame(Canvas canvas, int currentFrame) {
        // Frames at or past totalFrames - 1, and negative ones, are drawn as the last frame and
        // end rendering; with 363 total frames, frame 362 returns false.
        boolean isNotEnd = true;
        if (currentFrame >= layout.getTotalFrames() - 1 || currentFrame < 0) {
            currentFrame = layout.getTotalFrames() - 1;
            isNotEnd = false;
        }

        // Index of the final photo frame; with 48 head and 300 photo frames it is 347, and every
        // frame after it belongs to the tail.
        int photoIndexTransEnd = layout.getHeadFrames() + layout.getPhotoFrames() - 1;
        boolean photoTransEnd = currentFrame == photoIndexTransEnd;
        boolean photoTransNeeded = currentFrame > photoIndexTransEnd;

        // draw photo frames
        if (!photoTransEnd && !photoTransNeeded) {
            drawPhotoFrame(canvas, currentFrame);
        } else {
           // The snapshot is redrawn at the last photo frame, or on a tail frame when no valid
           // bitmap exists yet, e.g. when rendering jumps straight into the tail.
           if (photoTransEnd || (photoTransNeeded && !ImageUtil.isBitmapValid(transitionBitmap))) {
                if (!ImageUtil.isBitmapValid(transitionBitmap)) {
                    transitionBitmap = Bitmap
                            .createBitmap(canvas.getWidth(), canvas.getHeight(),
                                    Bitmap.Config.ARGB_8888);
                    Canvas tempCanvas = new Canvas(transitionBitmap);
                }
                Canvas tempCanvas = new Canvas(transitionBitmap);
                tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                drawPhotoFrame(tempCanvas, photoIndexTransEnd);
            }

            if (photoTransEnd) {
                // At the last photo frame the snapshot is drawn as is, so that frame matches what
                // the fade starts from.
                canvas.drawBitmap(transitionBitmap, 0f, 0f, getPaint());
            } else if (photoTransNeeded) {
                // Tail frames pass a 0-based offset into the fade, so frame 348 becomes step 0 of
                // the tail frame count given in initLayers.
                transitionLayer
                        .drawFadeFrame(canvas, currentFrame - (photoIndexTransEnd + 1), transitionBitmap);
            }
        }

        return isNotEnd;
    }

    public boolean drawPhotoFrame(Canvas canvas, int currentFrame) {
        // Only head and photo frames are drawn here; beyond them it returns false without touching
        // the canvas.
        if (currentFrame >= (layout.getHeadFrames() + layout.getPhotoFrames())) {
            return false;
        }

        int photoIndex = -1;
        int photoFrameId = -1;

        // Photo slot and frame within it; with 48 head frames, frame 150 is offset 102, so slot 2
        // and frame 6 of 48. During the head both stay -1.
        if (currentFrame >= layout.getHeadFrames()
                && currentFrame < (layout.getHeadFrames() + layout.getPhotoFrames())) {
            int photoCurrentFrame = currentFrame - layout.getHeadFrames();
            photoIndex = photoCurrentFrame / framesPerPhoto;
            photoFrameId  = photoCurrentFrame % framesPerPhoto;
        }

        canvas.drawColor(Color.BLACK);


        // 绘制背景视频
        if (currentFrame == 0) {
            TemplateColorful template = (TemplateColorful) SlideCache.INS().album().getTemplate();
            String backgroundPath = AppConfig.rootDir + template.getBgVideo();
            backgroundLayer.setFilePath(backgroundPath);
        }

        backgroundLayer.drawWithAlpha(canvas, 1f);

        // 绘制文字
        if (currentFrame < layout.getHeadFrames()) {
            textLayer.draw(canvas, SlideCache.INS().album().getHeadWords(),
                    slideModel.getHeadStyle(), 1f, true);
        } else if (currentFrame < layout.getHeadFrames() + layout.getPhotoFrames()) {
            List<Photo> photos = SlideCache.INS().album().getPhotos();
            // With no photos the frame stops after the background, so no logo is drawn and no
            // preload starts.
            if (photos == null || photos.size() <= 0) {
                return false;
            }

            // 绘制当前图片
            Photo photo = photos.get(photoIndex % photos.size());

            // 绘制效果
            List<SlideTransform> transforms = slideModel.getPhotoTransforms();
            SlideTransform transform = null;
            if (transforms != null && transforms.size() > 0) {
                // Transforms, masks and text styles each cycle by their own list length, so
                // templates with fewer rules than photos repeat them.
                transform = transforms.get(photoIndex % transforms.size());
            }

            // 用于展示擦除模式的mask
            List<String> masks = slideModel.getMasks();
            String maskPath = null;
            if (masks != null && masks.size() > 0) {
                maskPath = masks.get(photoIndex % masks.size());
            }

            if (maskPath != null) {
                maskPath = AppConfig.rootDir + maskPath;
            }

            // 绘制layer，当前位置为顶层，故可绘制蒙版效果
            int saveLayerCount = canvas
                    .saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null,
                            Canvas.ALL_SAVE_FLAG);


            // 绘制当前图片
            GpuFilter filter = SlideCache.INS().album().getFilter();
            // Without a chosen filter the photo is drawn with the filter id "origin".
            String mGpuFilter = filter == null ? "origin" : filter.getId();
            photoLayer.drawPhoto(canvas, photo, transform, photoFrameId, 1f, mGpuFilter);

            // 绘制蒙版图片，用于营造出蒙版效果
            maskLayer.draw(canvas, maskPath, 1f);

            // restore layer 和上面saveLayer配对使用
            canvas.restoreToCount(saveLayerCount);

            // 绘制叠加视频
            overlayLayer.drawWithAlpha(canvas, 1f);

            // 绘制当前文字
            List<String> sentences = SlideCache.INS().album().getWords();
            // Sentences are indexed directly, not by modulo, so slots past the last sentence show
            // no text.
            if (sentences != null && sentences.size() > photoIndex) {
                List<TextStyle2> styles = slideModel.getTextStyles();
                TextStyle2 textStyle2 = null;
                if (styles != null && styles.size() > 0) {
                    textStyle2 = styles.get(photoIndex % styles.size());
                }

                textLayer.draw(canvas, sentences.get(photoIndex), textStyle2, 1f, false);
            }
        }

        // 前6张图片期间绘制logo
        if (currentFrame >= layout.getHeadFrames()
             && currentFrame < (layout.getHeadFrames() + layout.getPhotoFrames())) {
            int photoIdxInLogo = (currentFrame - layout.getHeadFrames()) / framesPerPhoto;
            // The logo shows only in the first six slots, i.e. frames below 6 × 48 = 288 into the
            // photo segment.
            if (photoIdxInLogo < 6) {
                effectLayer.drawLogo(canvas);
            }
        }

        // 预加载下一张图片
        if (preloadEnabled) {
            // Runs at frame 0 and at each slot's first frame; during the head photoFrameId is -1,
            // so frame 0 is the only trigger there, and photoIndex + 1 then names slot 0.
            if ((currentFrame == 0 || photoFrameId == 0)
                    && currentFrame < (layout.getHeadFrames() + layout.getPhotoFrames())) {
                Photo nextPhoto = null;
                List<Photo> photos = SlideCache.INS().album().getPhotos();
                if (photos != null && photos.size() > 0) {
                    nextPhoto = photos.get((photoIndex + 1) % photos.size());
                }

                List<String> masks = slideModel.getMasks();
                String nextMaskPath = null;
                if (masks != null && masks.size() > 0) {
                    nextMaskPath = masks.get((photoIndex + 1) % masks.size());
                }

                if (nextMaskPath != null) {
                    nextMaskPath = AppConfig.rootDir + nextMaskPath;
                }

                List<String> videos = slideModel.getGcVideos();
                String gcVideoPath = null;
                if (videos != null && videos.size() > 0) {
                    // Frame 0 loads the first overlay video; later triggers load the one after the
                    // current slot.
                    int nextVideoIdx = ((currentFrame == 0) ? 0 : (photoIndex + 1));
                    gcVideoPath = AppConfig.rootDir + videos.get(nextVideoIdx % videos.size());
                }

                preloadNext(nextPhoto, nextMaskPath, gcVideoPath);
            }
        }

        return true;
    }

    /**
     * Each call starts a new minimum-priority thread and does not wait for it; the layers receive
     * the preloaded photo, mask and overlay path from that thread.
     */
    private void preloadNext(final Photo photo, final String maskPath, final String gcVideoPath) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            // preload photo
            if (photo != null) {
                // The filter is read when the thread runs, so a filter change in between is picked
                // up.
                String mGpuFilter = SlideCache.INS().album().getFilter() == null ? "origin" : SlideCache.INS().album().getFilter().getId();
                photoLayer.preloadPhoto(photo, true, mGpuFilter);
            }

            // preload mask
            if (!TextUtils.isEmpty(maskPath)) {
                maskLayer.preloadImage(maskPath);
            }

            // preload gc_video if have
            if (!TextUtils.isEmpty(gcVideoPath)) {
                overlayLayer.setAssetPath(gcVideoPath);
            }
            }
        });

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Each layer is created only once, so a repeated start reuses them; the fade length is reset
     * every time to the current tail frame count.
     */
    private void initLayers() {
        if (backgroundLayer == null) {
            backgroundLayer = new ImageLayer();
            backgroundLayer.setSourceFlag(true);
        }

        // 初始化所需图层
        if (photoLayer == null) {
            photoLayer = new PhotoRenderer();
        }

        if (maskLayer == null) {
            maskLayer = new ImageFileRenderer();
            // The mask layer erases rather than paints, and its images pass through
            // ImageUtil.sRedToAlphaFilter before use.
            maskLayer.setEraseMode(true);
            maskLayer.setColorFilter(ImageUtil.sRedToAlphaFilter);
        }

        if (overlayLayer == null) {
            overlayLayer = new ImageLayer();
            overlayLayer.setSourceFlag(true);
        }

        if (textLayer == null) {
            textLayer = new TextRenderer();
        }

        if (effectLayer == null) {
            effectLayer = new LogoWatermark();
        }

        if (transitionLayer == null) {
            transitionLayer = new BlurLogoRenderer();
        }

        transitionLayer.setFrameCount(layout.getTailFrames());
    }

    private Paint getPaint() {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }

        return paint;
    }

    @Override
    public void finish() {
        // Only notifies the listener, which may then see onFinish a second time after renderFrame
        // has already sent it.
        if (listener != null) {
            listener.onFinish();
        }
    }

    public void setListener(SlideRenderListener listener) {
        this.listener = listener;
    }

    @Override
    public float getWidthRatio() {
        // Both ratios are 15, so callers get equal width and height ratios.
        return 15;
    }

    @Override
    public float getHeightRatio() {
        return 15;
    }
}
