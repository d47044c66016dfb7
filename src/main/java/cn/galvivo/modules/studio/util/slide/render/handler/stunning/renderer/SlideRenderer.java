/*
 * Renders the slideshow frame by frame onto a canvas. start builds the clip list and its
 * SlideLayout summary from the album cache, then creates the drawing layers, and it must run
 * before renderFrame. Each frame index is mapped to a clip and an offset within it, and drawClip
 * stacks that clip's video frame, its mask, the photo warped to the per-frame position, the
 * caption and a logo. After the last clip frame the final image is captured into transitionBuffer,
 * and the tail frames fade it through BlurLogoRenderer. The listener is told of each frame, of
 * errors and of the end.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.stunning.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.TextUtils;

import cn.galvivo.bean.Photo;
import cn.galvivo.bean.config.FrameConfig;
import cn.galvivo.bean.config.PositionConfig;
import cn.galvivo.bean.config.TemplateStunning;
import cn.galvivo.bean.config.VideoConfig;
import cn.galvivo.cache.SlideAlbumCache;
import cn.galvivo.cache.SlideCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.FilmDefaults;
import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.render.handler.SlideRenderHandler;
import cn.galvivo.modules.studio.util.slide.render.handler.common.SlideItem;
import cn.galvivo.modules.studio.util.slide.render.handler.common.SlideLayout;
import cn.galvivo.modules.studio.util.slide.render.handler.overlay.BlurLogoRenderer;
import cn.galvivo.modules.studio.util.slide.render.handler.overlay.ImageLayer;
import cn.galvivo.modules.studio.util.slide.render.handler.overlay.LogoWatermark;
import cn.galvivo.modules.studio.util.slide.render.handler.overlay.PhotoRenderer;
import cn.galvivo.modules.studio.util.slide.render.handler.overlay.TextRenderer;
import cn.galvivo.server.bean.film.GpuFilter;
import cn.galvivo.util.ImageUtil;

import java.util.List;

public class SlideRenderer extends SlideRenderHandler {
    private List<SlideItem> clips;
    private SlideLayout summary;

    private PhotoRenderer photoLayer;// 拍照渲染
    private TextRenderer textLayer;// 文本渲染
    private ImageLayer imageLayer;// 主体画布
    private ImageLayer maskLayer;// 蒙层画布
    private LogoWatermark effectLayer;// logo位置
    private BlurLogoRenderer transitionLayer;// 过渡渲染

    /**
     * Snapshot of the last clip frame, reused by every tail frame and rebuilt if it becomes
     * invalid.
     */
    private Bitmap transitionBuffer;
    private SlideRenderListener listener;
    /**
     * When true, the first frame of a clip starts a background load of the next clip's assets.
     */
    private boolean preloadEnabled = true;

    @Override
    public void start() {
        clips = SlideBuilder.buildClips(SlideCache.INS().album());
        summary = SlideBuilder.buildSummary(clips);
        // initLayers reads summary, so it must follow buildSummary.
        initLayers(false);
    }

    @Override
    public boolean renderFrame(Canvas canvas, int currentFrame) {
        boolean result;
        try {
            result = drawSlideFrame(canvas, currentFrame);
            if (listener != null) {
                listener.onFrameRendered(summary.getTotalFrames(), currentFrame);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(new SlideException(e));
            }
            return false;
        }
        // A false drawing result marks the end, so onFinish fires; after an exception only onError
        // fires.
        if (!result) {
            if (listener != null) {
                listener.onFinish();
            }
        }
        return result;
    }

    public boolean drawSlideFrame(Canvas c, int sheetIndex) {
        if (summary.getTotalFrames() <= 0) {
            return false;
        }
        boolean result = true;
        // Negative indices and those at or past the last frame are clamped to the last frame and
        // reported as false so the caller stops. With 245 total frames, frame 244 and beyond draw
        // frame 244 and return false.
        if (sheetIndex >= summary.getTotalFrames() - 1 || sheetIndex < 0) {
            sheetIndex = summary.getTotalFrames() - 1;
            result = false;
        }

        // head + photo frames - 1 is the last clip frame. With 30 head and 200 photo frames,
        // frames 0 to 228 draw directly, frame 229 renders into transitionBuffer and draws it, and
        // frames from 230 on fade the buffer with offsets starting at 0.
        boolean transitionJustFinished = sheetIndex == summary.getHeadFrames() + summary.getPhotoFrames() - 1;
        boolean transitionStarted = sheetIndex > summary.getHeadFrames() + summary.getPhotoFrames() - 1;
        if (transitionJustFinished || transitionStarted) {
            if (transitionJustFinished || (transitionStarted && !ImageUtil.isBitmapValid(transitionBuffer))) {
                if (!ImageUtil.isBitmapValid(transitionBuffer)) {
                    transitionBuffer = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas transitionCanvas = new Canvas(transitionBuffer);
                }
                Canvas transC = new Canvas(transitionBuffer);
                transC.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                int transitionFrame = summary.getHeadFrames() + summary.getPhotoFrames() - 1;
                // The buffer always holds the last clip frame, even when it is rebuilt partway
                // through the tail.
                drawClip(transC, transitionFrame);
            }
            if (transitionJustFinished) {
                c.drawBitmap(transitionBuffer, 0, 0, getOverlayPaint());
            } else if (transitionStarted) {
                transitionLayer.drawFadeFrame(c, sheetIndex - (summary.getHeadFrames() + summary.getPhotoFrames()),
                        transitionBuffer);
            }
        } else {
            drawClip(c, sheetIndex);
        }
        return result;
    }

    public boolean drawClip(Canvas canvas, int totalFrame) {
        // Tail frames have no clip; false tells the caller nothing was drawn.
        if (totalFrame >= summary.getHeadFrames() + summary.getPhotoFrames()) {
            return false;
        }
        ClipPosition clipPosition = findClipAt(totalFrame);
        SlideItem currentClip = clipPosition.clip;
        if (currentClip == null) {
            return false;
        }
        // Opaque black sits under every clip so the previous frame never shows through.
        canvas.drawColor(0xFF000000);
        if (currentClip.getIndex() == SlideItem.MODE_NONE) {
            // The comparison is against the relative video path, and setRelativePath records that
            // path after the full path is loaded, so the layer reloads only when the clip's video
            // changes.
            if (!imageLayer.getPath().equals(clipPosition.clip.getVideoConfig().getPath())) {
                imageLayer.setFilePath(AppConfig.rootDir
                        + clipPosition.clip.getVideoConfig().getPath());
                imageLayer.setRelativePath(clipPosition.clip.getVideoConfig().getPath());
            }
            imageLayer.drawFrame(canvas, clipPosition.frameOffset);
            SlideAlbumCache albumCache = SlideCache.INS().album();
            textLayer.draw(canvas, albumCache.getHeadWords(), null, 1, true);
        } else {
            VideoConfig videoConfig = currentClip.getVideoConfig();
            if (!imageLayer.getPath().equals(videoConfig.getPath())) {
                imageLayer.setFilePath(AppConfig.rootDir + videoConfig.getPath());
                imageLayer.setRelativePath(videoConfig.getPath());
            }
            // A missing mask becomes an empty path so the comparison below still has a string to
            // match.
            String maskPath = videoConfig.getMask() == null ? "" : videoConfig.getMask();
            if (!maskLayer.getPath().equals(maskPath)) {
                maskLayer.setFilePath(AppConfig.rootDir + maskPath);
                maskLayer.setRelativePath(maskPath);
            }
            Photo slidePhoto = currentClip.getPhoto();
            if (slidePhoto != null) {
                Rect targetArea = slidePhoto.getCropedSquareSize();
                // Type 0 and type 1 videos use fixed landscape and portrait frames; other types
                // use the photo's cropped square.
                if (videoConfig.getType() == 0) {
                    targetArea = FilmDefaults.landscape1280Frame;
                } else if (videoConfig.getType() == 1) {
                    targetArea = FilmDefaults.portrait1280Frame;
                }

                int offset = clipPosition.frameOffset;
                PositionConfig ps = null;
                List<FrameConfig> framesConfigs = videoConfig.getFrames();
                if (framesConfigs != null && framesConfigs.size() > 0) {
                    List<PositionConfig> allPosition = framesConfigs.get(0).getPositions();
                    // Positions come only from the first FrameConfig and cycle by frame offset:
                    // with 40 positions, offset 45 uses position 5.
                    ps = allPosition.get(offset % allPosition.size());
                }
                int areaWidth = targetArea.width();
                int areaHeight = targetArea.height();
                canvas.save();
                if (ps != null) {
                    int base = TemplateStunning.positionNumberBase;
                    // Position coordinates are in units of positionNumberBase across the width;
                    // factor turns them into canvas pixels, so x equal to the base lands on the
                    // right edge.
                    float factor = 1f * canvas.getWidth() / base;
                    Matrix matrix = new Matrix();
                    float[] src = new float[]{0, 0, areaWidth, 0, 0, areaHeight,
                            areaWidth, areaHeight};
                    float[] dest = new float[]{
                            ps.getTopLeft().getX() * factor, ps.getTopLeft().getY() * factor,
                            ps.getTopRight().getX() * factor, ps.getTopRight().getY() * factor,
                            ps.getBottomLeft().getX() * factor, ps.getBottomLeft().getY() * factor,
                            ps.getBottomRight().getX() * factor, ps.getBottomRight().getY() * factor};
                    // setPolyToPoly with four point pairs maps the area's four corners onto the
                    // four scaled corners, giving a perspective warp; save and restore keep it
                    // from affecting the layers drawn afterwards.
                    matrix.setPolyToPoly(src, 0, dest, 0, src.length >> 1);
                    canvas.concat(matrix);
                }

                GpuFilter filter = SlideCache.INS().album().getFilter();
                String filterType = filter == null ? "origin" : filter.getId();
                photoLayer.drawPhotoInRect(canvas, slidePhoto, targetArea, filterType);
                canvas.restore();
            }

            // The video frame and the mask share an offscreen layer, so the erase-mode mask cuts
            // holes only in the video frame and the photo beneath shows through them when the
            // layer is composited.
            int save = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null,
                    Canvas.ALL_SAVE_FLAG);
            {
                imageLayer.drawFrame(canvas, clipPosition.frameOffset);
                maskLayer.drawFrame(canvas, clipPosition.frameOffset);
            }
            canvas.restoreToCount(save);

            String content = currentClip.getMaskPath();
            if (!TextUtils.isEmpty(content)) {
                textLayer.draw(canvas, content, null, 1, false);
            }

            // The logo appears only on clips at positions 1 to 5.
            boolean showLogo = clipPosition.clipIndex != 0 && clipPosition.clipIndex < 6;
            if (showLogo) {
                effectLayer.drawLogo(canvas);
            }
        }
        // Preloading starts once per clip, on its first frame.
        if (preloadEnabled && clipPosition.frameOffset == 0 && clipPosition.clip != null) {
            preloadNext(clipPosition.clip);
        }
        return true;
    }

    private void preloadNext(final SlideItem current) {
        // indexOf finds the first matching item, so nextIndex points to the clip after the current
        // one in play order.
        final int nextIndex = clips.indexOf(current) + 1;
        if (nextIndex >= clips.size()) {
            return;
        }
        // The thread runs at minimum priority and loads into the same imageLayer, maskLayer and
        // photoLayer that drawing uses.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                SlideItem nextSlideItem = clips.get(nextIndex);
                VideoConfig vc = nextSlideItem.getVideoConfig();
                if (vc != null) {
                    imageLayer.setAssetPath(AppConfig.rootDir + vc.getPath());
                    maskLayer.setAssetPath(AppConfig.rootDir + vc.getMask());
                }
                Photo slidePhoto = nextSlideItem.getPhoto();
                if (slidePhoto != null) {
                    GpuFilter filter = SlideCache.INS().album().getFilter();
                    String filterType = filter == null ? "Hudson" : filter.getId();
                    boolean smallPreview = vc.getType() == 2;
                    photoLayer.preloadPhoto(slidePhoto, smallPreview, filterType);
                }
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * With redo false only missing layers are created, and with redo true every layer is replaced.
     * The mask layer gets erase mode and a color filter so its pixels remove video pixels rather
     * than add to them.
     */
    private void initLayers(boolean redo) {
        if (redo || imageLayer == null) {
            imageLayer = new ImageLayer();
        }

        if (redo || maskLayer == null) {
            maskLayer = new ImageLayer();
            maskLayer.setEraseMode(true);
            maskLayer.setColorFilter(ImageUtil.sRedToAlphaFilter);
        }
        if (redo || photoLayer == null) {
            photoLayer = new PhotoRenderer();
        }
        if (redo || textLayer == null) {
            textLayer = new TextRenderer();
        }
        if (redo || effectLayer == null) {
            effectLayer = new LogoWatermark();
        }
        if (redo || transitionLayer == null) {
            transitionLayer = new BlurLogoRenderer();
        }
        // The tail fade runs for exactly the summary's tail frames, so summary must exist before
        // this call.
        transitionLayer.setFrameCount(summary.getTailFrames());
    }

    private ClipPosition findClipAt(int frameIndex) {
        ClipPosition cp = new ClipPosition();
        // Frames before headFrames map to clip 0, the head.
        if (frameIndex < summary.getHeadFrames()) {
            cp.clip = clips.get(0);
            cp.clipIndex = 0;
            cp.frameOffset = frameIndex;
        } else if (frameIndex < summary.getHeadFrames() + summary.getPhotoFrames()) {
            // Frame counts are summed from clip 0, the head's frames included, until the sum
            // passes frameIndex. With a 30-frame head and a 50-frame first photo clip, frame 60
            // lands in clip 1 at offset 30.
            int count = 0;
            for (int i = 0; i < clips.size(); i++) {
                SlideItem current = clips.get(i);
                count += current.getVideoConfig().getFrameCount();
                if (count > frameIndex) {
                    cp.clip = current;
                    cp.clipIndex = i;
                    cp.frameOffset = frameIndex
                            - (count - clips.get(i).getVideoConfig().getFrameCount());
                    break;
                }
            }
        } else {
            // Tail frames get no clip; clipIndex is set past the end and frameOffset counts from
            // the first tail frame.
            cp.clipIndex = clips.size();
            cp.frameOffset = frameIndex - (summary.getHeadFrames() + summary.getPhotoFrames());
        }
        return cp;
    }

    private static class ClipPosition {
        public SlideItem clip = null;
        public int clipIndex = 0;
        public int frameOffset = 0;
    }

    Paint overlayPaint;

    private Paint getOverlayPaint() {
        if (overlayPaint == null) {
            overlayPaint = new Paint();
            overlayPaint.setAntiAlias(true);
        }
        return overlayPaint;
    }

    @Override
    public void finish() {
        if (listener != null) {
            listener.onFinish();
        }
    }

    public void setListener(SlideRenderListener l) {
        listener = l;
    }

    @Override
    public float getWidthRatio() {
        return 15f;
    }

    @Override
    public float getHeightRatio() {
        return 15f;
    }
}
