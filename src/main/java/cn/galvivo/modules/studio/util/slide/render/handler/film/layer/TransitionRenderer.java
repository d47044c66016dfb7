/*
 * Renders one frame of a transition in three calls that must run in order for every frame: draw
 * paints the back video and applies the enter transform, beginMask undoes that transform and opens
 * an offscreen layer with the exit transform, and end cuts the layer with the mask, composites it
 * and blends the front video on top. The three SlideImageHolder fields supply bitmaps by frame
 * count. When needsLoad is set, prepare points the holders at the transition's files. The restore
 * calls in beginMask and end use canvas save counts recorded by the earlier calls, so the calls
 * cannot be skipped or reordered. release repoints the holders quietly.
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
import cn.galvivo.modules.studio.util.slide.exception.SlideFileValidator;
import cn.galvivo.modules.studio.util.slide.render.image.SlideImageHolder;
import cn.galvivo.server.TemplateConst;
import cn.galvivo.server.bean.film.Position;
import cn.galvivo.server.bean.film.Transition;
import cn.galvivo.server.bean.film.VideoFrame;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.PaintUtils;

/**
 * 转场的渲染器
 */
public class TransitionRenderer {

    /**
     * Canvas save counts handed from draw to beginMask to end; they stay -1 until the first frame
     * stores them.
     */
    private int backSave = -1;
    private int maskSave = -1;
    private int layerSave = -1;

    /**
     * True at construction, so the first draw calls prepare; end clears it after the first
     * complete frame, and drawFront rebuilds the blend paint only while it is still true.
     */
    private boolean needsLoad = true;

    /**
     * Frame sources for the back video, the mask and the front video; each starts inactive and
     * gets its file in prepare.
     */
    private SlideImageHolder backVideo = new SlideImageHolder();
    private SlideImageHolder backMask;
    private SlideImageHolder frontVideo;

    private Paint blendPaint;
    private Paint maskPaint;

    /**
     * Center-crop matrices are built lazily from the first bitmap and the canvas size, and prepare
     * nulls them so a new transition recomputes them.
     */
    private Matrix maskMatrix;
    private Matrix frontMatrix;
    private Matrix backMatrix;

    /**
     * Perspective matrices for the enter and exit transforms, reused across frames and reset on
     * every use.
     */
    private Matrix enterMatrix;
    private Matrix exitMatrix;
    

    public TransitionRenderer() {
        backVideo.setActive(false);

        backMask = new SlideImageHolder();
        backMask.setActive(false);

        frontVideo = new SlideImageHolder();
        frontVideo.setActive(false);
    }

    /**
     * Setting this to true makes the next draw run prepare again and makes that frame rebuild the
     * blend paint.
     */
    public void setNeedsLoad(boolean needsLoad) {
        this.needsLoad = needsLoad;
    }

//     * 开始渲染Transition
//     *
//     * @param canvas
//     *            绘图用的canvas
//     * @param transition
//     *            转场视频
//     * @param count
//     *            转场循环边界 0-lastFrameCount为第一次循环 lastFrameCount-transitionFrameCount为第二次循环
    public void draw(Canvas canvas, Transition transition, int count) throws SlideException {
        // Loading happens before anything is drawn, so the holders and matrices are ready when
        // drawBack runs.
        if (needsLoad) prepare(transition);

        // 背景视频，直接绘制
        drawBack(canvas, transition, count);

        // 记录canvas状态
        backSave = canvas.save();

        // 按转场位置变换画面
        applyEnterMatrix(canvas, transition, count);
    }

    // 这个方法里有一个SaveLayer方法会创建Bitmap占用大量资源，使用时注意耗电和发热
    public void beginMask(Canvas canvas, Transition transition, int count) {
        // 撤销之前的画面变换
        canvas.restoreToCount(backSave);

        // 在新的图层上绘制
        layerSave = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);

        // 记录canvas (transform, clip) 可以画在子图层上了
        maskSave = canvas.save();

        // 应用后一页画面进入逻辑
        applyExitMatrix(canvas, transition, count);

    }

    /**
     * Must follow beginMask in the same frame, because it restores to maskSave and layerSave,
     * which beginMask recorded.
     */
    public void end(Canvas canvas, Transition transition, int count) {

        // 撤销画面变换
        canvas.restoreToCount(maskSave);

        // 绘制MASK层
        drawMask(canvas, transition, count);

        // 回到主层上，可以画在主图层上了
        canvas.restoreToCount(layerSave);

        // 鉴于canvas的变换才能绘制，在canvas变换回去之后在绘制这些视频
        drawFront(canvas, transition, count);

        // Cleared only here, after drawFront, so the first frame both loads the files and
        // configures the blend paint.
        needsLoad = false;
    }

    /**
     * Picks the corner positions for frame count and warps the whole canvas to them. Non-overlay
     * transitions use the last frame's positions first and then the next frame's: with
     * lastFrameCount 30, count 12 uses last index 12 and count 35 uses next index 5. Overlay
     * transitions index by count directly, using the last frame unless the scenario order is
     * TransNextDown, in which case they use the next frame. If the chosen list is missing or too
     * short, no transform is applied.
     */
    private void applyEnterMatrix(Canvas canvas, Transition transition, int count) {
        Position position = null;

        boolean isType1 = transition.getType() != Transition.TransOverlay;
        // Evaluated only when the type is overlay, so here it reduces to the scenario order not
        // being TransNextDown.
        boolean isType2 = transition.getType() != Transition.TransOverlay ||
                              transition.getScenarioOrder() != Transition.TransNextDown;

        if (isType1) {
            if (count < transition.getLastFrameCount()) {
                VideoFrame last = transition.getLastFrame();
                if ((last != null) && (last.getPositions() != null)) {
                    if (last.getPositions().size() > count) {
                        position = last.getPositions().get(count);
                    }
                }
            } else {
                VideoFrame next = transition.getNextFrame();
                if ((next != null) && (next.getPositions() != null)) {
                    if (next.getPositions().size() > count - transition.getLastFrameCount()) {
                        position = next.getPositions().get(count - transition.getLastFrameCount());
                    }
                }
            }
        } else if (isType2) {
            VideoFrame last = transition.getLastFrame();
            if ((last != null) && (last.getPositions() != null)) {
                if (last.getPositions().size() > count) {
                    position = last.getPositions().get(count);
                }
            }
        } else {
            VideoFrame next = transition.getNextFrame();
            if ((next != null) && (next.getPositions() != null)) {
                if (next.getPositions().size() > count) {
                    position = next.getPositions().get(count);
                }
            }
        }

        if (position != null) {
            int width = canvas.getWidth(), height = canvas.getHeight();
            // Position coordinates are in template units; multiplying by canvas width over
            // TemplateConst.code maps them to canvas pixels, and the same factor is applied to y.
            float scale = 1.0f * canvas.getWidth() / TemplateConst.code ;
            if (enterMatrix == null) enterMatrix = new Matrix();
            enterMatrix.reset();
            // The corners are listed top-left, top-right, bottom-left, bottom-right, matching dst,
            // so the four point pairs give a full perspective mapping.
            float[] src = {0, 0, width, 0, 0, height, width, height};
            float[] dst = {
                    position.getTopLeftX() * scale, position.getTopLeftY() * scale,
                    position.getTopRightX() * scale, position.getTopRightY() * scale,
                    position.getBottomLeftX() * scale, position.getBottomLeftY() * scale,
                    position.getBottomRightX() * scale, position.getBottomRightY() * scale
            };
            enterMatrix.setPolyToPoly(src, 0, dst, 0, src.length / 2);
            // concat stacks onto the current transform, which is why beginMask and end restore to
            // saved counts before the next stage.
            canvas.concat(enterMatrix);
        }
    }

    /**
     * Transforms the offscreen layer only for overlay transitions, and takes the frame opposite to
     * the one applyEnterMatrix uses: the next frame's positions unless the scenario order is
     * TransNextDown, in which case the last frame's, both indexed by count. Other types leave the
     * layer untransformed.
     */
    private void applyExitMatrix(Canvas canvas, Transition transition, int count) {
        Position position = null;

        boolean isOverlay = transition.getType() == Transition.TransOverlay;
        boolean isType = transition.getType() != Transition.TransOverlay ||
                                          transition.getScenarioOrder() != Transition.TransNextDown;
        // 只有叠加转场才变换这一层
        if (isOverlay) {
            if (isType) {
                VideoFrame next = transition.getNextFrame();
                if ((next != null) && (next.getPositions() != null)) {
                    if (next.getPositions().size() > count) {
                        position = next.getPositions().get(count);
                    }
                }
            } else {
                VideoFrame last = transition.getLastFrame();
                if ((last != null) && (last.getPositions() != null)) {
                    if (last.getPositions().size() > count) {
                        position = last.getPositions().get(count);
                    }
                }
            }
        }
        if (position != null) {
            int width = canvas.getWidth(), height = canvas.getHeight();
            // Uses the same template-to-canvas scaling as applyEnterMatrix.
            float scale = 1.0f * canvas.getWidth() / TemplateConst.code ;
            if (exitMatrix == null) exitMatrix = new Matrix();
            exitMatrix.reset();
            float[] src = {0, 0, width, 0, 0, height, width, height};
            float[] dst = {
                    position.getTopLeftX() * scale, position.getTopLeftY() * scale,
                    position.getTopRightX() * scale, position.getTopRightY() * scale,
                    position.getBottomLeftX() * scale, position.getBottomLeftY() * scale,
                    position.getBottomRightX() * scale, position.getBottomRightY() * scale
            };
            exitMatrix.setPolyToPoly(src, 0, dst, 0, src.length / 2);
            canvas.concat(exitMatrix);
        }
    }

    /**
     * Draws onto the base canvas before any save, so the enter and exit transforms never move the
     * back video; if the bitmap for this count is null, the back video is skipped.
     */
    private void drawBack(Canvas canvas, Transition transition, int count) {
        Bitmap bitmap = backVideo.getBitmap(count);
        if (bitmap == null) return;
        if (backMatrix == null)
            backMatrix = ImageUtil.INS.getCenterCropMatrix(bitmap, canvas.getWidth(), canvas.getHeight());
        canvas.drawBitmap(bitmap, backMatrix, null);

    }

    /**
     * Runs inside the offscreen layer after its transform is restored. DST_OUT removes layer
     * pixels wherever the filtered mask bitmap has alpha, so only the layer's content is cut and
     * the back video underneath is kept.
     */
    private void drawMask(Canvas canvas, Transition transition, int count) {
        Bitmap bitmap = backMask.getBitmap(count);
        if (bitmap == null) return;
        if (maskMatrix == null)
            maskMatrix = ImageUtil.INS.getCenterCropMatrix(bitmap, canvas.getWidth(), canvas.getHeight());

        // Built once and reused across frames and transitions.
        if (maskPaint == null) {
            maskPaint = new Paint();
            maskPaint.setColorFilter(PaintUtils.maskColorFilter);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        canvas.drawBitmap(bitmap, maskMatrix, maskPaint);
    }

    /**
     * Runs after the layer is composited and all transforms are undone, so the front video covers
     * the full canvas with center-crop.
     */
    private void drawFront(Canvas canvas, Transition transition, int count) {
        Bitmap bitmap = frontVideo.getBitmap(count);
        if (bitmap == null) return;
        if (frontMatrix == null) {
            frontMatrix = ImageUtil.INS.getCenterCropMatrix(bitmap, canvas.getWidth(), canvas.getHeight());
        }

        // The blend mode is chosen only on the loading frame; later frames reuse blendPaint as it
        // was configured then.
        if (needsLoad) {
            if (blendPaint == null) {
                blendPaint = new Paint();
            }
            // The front type is an index into BlendType; a null, negative or out-of-range value,
            // such as -1, falls back to screen.
            TemplateConst.BlendType blendType = TemplateConst.BlendType.screen;
            if ((transition.getFront() != null) && (transition.getFront().getType()!= null)
                    && (transition.getFront().getType() >= 0)
                    && (transition.getFront().getType() < TemplateConst.BlendType.values().length)) {
                blendType = TemplateConst.BlendType.values()[transition.getFront().getType()];
            }
            // Keeps the paint that getBlendPaint returns.
            blendPaint = PaintUtils.getBlendPaint(blendType, blendPaint);
        }

        canvas.drawBitmap(bitmap, frontMatrix, blendPaint);
    }

    /**
     * Points each holder at the transition's file for the back video, the mask and the front
     * video; a missing part leaves path null going into the existence check. A holder already on
     * the same path is reset instead of reloaded, and every crop matrix is cleared so the next
     * draw rebuilds it from the new bitmaps.
     */
    public void prepare(Transition transition) throws SlideException {

        String path = null;
        if (transition.getBack() != null && transition.getBack().getVideo() != null) {
            path = transition.getBack().getVideo().getPath();
        }
        // The check runs before the holder is touched, so if it throws, the holder keeps its
        // previous source.
        SlideFileValidator.checkTemplateExists(path);
        // Compares against the stored relative path, while the source gets rootDir prepended.
        if (!backVideo.getPath().equals(path)) {
            backVideo.setSource(AppConfig.rootDir + path);
            backVideo.setPath(path);
        } else {
            backVideo.reset();
        }
        backMatrix = null;

        path = null;
        if (transition.getBack() != null && transition.getBack().getMask() != null) {
            path = transition.getBack().getMask().getPath();
        }
        SlideFileValidator.checkTemplateExists(path);
        if (!backMask.getPath().equals(path)) {
            backMask.setSource(AppConfig.rootDir + path);
            backMask.setPath(path);
        } else {
            backMask.reset();
        }
        maskMatrix = null;

        path = null;
        if (transition.getFront() != null && transition.getFront().getVideo() != null) {
            path = transition.getFront().getVideo().getPath();
        }
        SlideFileValidator.checkTemplateExists(path);
        if (!frontVideo.getPath().equals(path)) {
            frontVideo.setSource(AppConfig.rootDir + path);
            frontVideo.setPath(path);
        } else {
            frontVideo.reset();
        }
        frontMatrix = null;
    }

    /**
     * 释放
     *
     * @param transition
     * @throws SlideException
     */
    public void release(Transition transition) throws SlideException {
        // A null transition does nothing.
        if (transition == null) {
            return;
        }
        // Each part has its own try, so a missing back, mask or front object raises a
        // NullPointerException that is swallowed while the other parts still run; empty paths are
        // skipped.
        try {
            String path = transition.getBack().getVideo().getPath();
            if (!TextUtils.isEmpty(path)) {
                SlideFileValidator.checkTemplateExists(path);
                // Only the source is set here; unlike prepare, no setPath call follows.
                backVideo.setSourceQuietly(AppConfig.rootDir + path);
            }
        } catch (NullPointerException e) {
            // dont care
        }

        try {
            String path = transition.getBack().getMask().getPath();
            if (!TextUtils.isEmpty(path)) {
                SlideFileValidator.checkTemplateExists(path);
                backMask.setSourceQuietly(AppConfig.rootDir + path);
            }
        } catch (NullPointerException e) {
            // dont care
        }


        try {
            String path = transition.getFront().getVideo().getPath();
            if (!TextUtils.isEmpty(path)) {
                SlideFileValidator.checkTemplateExists(path);
                frontVideo.setSourceQuietly(AppConfig.rootDir + path);
            }
        } catch (NullPointerException e) {
            // dont care
        }
    }

}
