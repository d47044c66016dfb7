/*
 * Lets the user position a bitmap under a fixed crop frame by dragging and pinching, and reports
 * the result in a form independent of the view size. The frame keeps the aspect ratio of a given
 * standard size and is fitted to the view; an input matrix in that standard space is scaled and
 * shifted onto the frame to give imageMatrix. Touch handling rewrites imageMatrix from a snapshot
 * taken at gesture start, and on release or rotation fitScale and then centerImage enforce the fit
 * mode and keep the frame covered. getStandardMatrixBySelf and getStandardMatrixBeanBySelf map the
 * current state back to standard space and to a crop rectangle in bitmap pixels.
 */
package cn.galvivo.modules.album_new.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.galvivo.modules.album_new.ui.activity.PhotoCropActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.PointTransformUtil;

public class PhotoCropView extends View implements View.OnTouchListener {
    Bitmap bitmap;
    /**
     * Bitmap-to-standard-space matrix supplied by the caller; replaced by an identity matrix when
     * null.
     */
    Matrix sourceMatrix;

    int viewWidth, viewHeight;
    /**
     * Crop frame in view pixels with the standard aspect ratio, recomputed on every size change
     * and every setStandardSize.
     */
    Rect cropRect;
    Rect startMask, endMask;
    int radius;
    /**
     * FIT_CONTAIN by default; setImageWithRotation switches to FIT_FILL when
     * PhotoCropActivity.autoFit is set, and nothing here switches it back.
     */
    int fitMode = FIT_CONTAIN;
    private OnCropChangeListener cropListener;

    public void setListener(OnCropChangeListener listener) {
        this.cropListener = listener;
    }

    public interface OnCropChangeListener {
        void onCropChanged();
    }

    static final int FIT_ORIGIN = 0;
    static final int FIT_CONTAIN = 1;
    static final int FIT_FILL = 2;

    int touchMode = NONE;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Bitmap-to-view transform used for drawing; savedMatrix holds its value at the start of the
     * current gesture.
     */
    Matrix imageMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    int standardWidth = 720;
    int standardHeight = 960;
    private float lastDx, lastDy, lastScale;
    /**
     * Quarter turns clockwise applied to the image, seeded by setImageWithRotation and increased
     * by one on each rotateImage.
     */
    private int rotationSteps = 0;
    PointF topLeft, topRight, bottomLeft, bottomRight;
    /**
     * Bitmap corners in bitmap pixels; mapping them through a matrix gives the image bounds on
     * screen.
     */
    PointF[] corners;//bitmap的四个角点的坐标,相对于左上角点

    /**
     * Result of getStandardMatrixBeanBySelf: the standard-space matrix, the crop edges in bitmap
     * pixels and the rotation count.
     */
    public static class StandardMatrixBean {
        public Matrix matrix;
        public int top, left, bottom, right;
        public int rotation;
    }

    PointF lastTouch = new PointF();
    /**
     * Pinch midpoint, also used by fitScale as its scaling center, so it holds the last pinch
     * midpoint or (0,0) before any pinch.
     */
    PointF pivot = new PointF();
    float startSpan = 1.0f;
    Point center;
    Rect fillBounds, strokeBounds;

    int overlayColor = Color.parseColor("#80000000");
    Paint borderPaint = new Paint();
    int borderWidth = AppUtil.dp2px(1);
    private boolean rectMode = false;
    Paint basePaint;
    Paint overlayPaint;
    Paint bitmapPaint;
    Paint highlightPaint;
    Paint clearPaint;


    /**
     * Set once an image is supplied; touches before that are consumed without effect.
     */
    private boolean ready;

    public PhotoCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor no paints or listener are created, and onDraw returns early to
        // match.
        if (isInEditMode()) return;
        setOnTouchListener(this);
        basePaint = new Paint();
        overlayPaint = new Paint();
        overlayPaint.setColor(Color.parseColor("#c0000000"));
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        highlightPaint = new Paint();
        highlightPaint.setStrokeWidth(2);
        highlightPaint.setColor(0x80FFFFFF);
        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode erases pixels of the saved layer, punching a transparent hole in the overlay
        // through which the bitmap shows.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setImage(Bitmap bitmap, Matrix matrix, int standardWidth, int standardHeight) {
        setImageWithRotation(bitmap, matrix, 0, standardWidth, standardHeight);
    }

    public void setImageWithRotation(Bitmap bitmap, Matrix matrix, int rotation, int standardWidth, int standardHeight) {
        if (PhotoCropActivity.autoFit) {
            fitMode = FIT_FILL;
        }
        this.rotationSteps = rotation;
        // The crop rect has to be computed before setBitmap, because the initial imageMatrix is
        // derived from it.
        setStandardSize(standardWidth, standardHeight);
        setBitmap(bitmap, matrix);
        ready = true;
    }

    private void setStandardSize(int standardWidth, int standardHeight) {
        this.standardWidth = standardWidth;
        this.standardHeight = standardHeight;
        computeCropRect();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        computeCropRect();
    }

    private void setBitmap(Bitmap bitmap, Matrix sourceMatrix) {
        this.bitmap = bitmap;
        this.sourceMatrix = sourceMatrix;
        topLeft = new PointF(0, 0);
        topRight = new PointF(bitmap.getWidth(), 0);
        bottomLeft = new PointF(0, bitmap.getHeight());
        bottomRight = new PointF(bitmap.getWidth(), bitmap.getHeight());
        corners = new PointF[]{topLeft, topRight, bottomLeft, bottomRight};
        getMatrixByStandardMatrix();
        invalidate();
    }

    /**
     * 根据标准长宽得到自适应长宽的matrix
     */
    private void getMatrixByStandardMatrix() {
        imageMatrix = new Matrix();//真实matrix
        if (sourceMatrix != null) {
            // Example: standard width 720 and a 1080-wide frame give scale 1.5; the standard-space
            // matrix is applied first, then scaled and moved to the frame's top-left corner.
            float scale = 1.0f * cropRect.width() / standardWidth;//裁剪框宽与标准宽之比
            imageMatrix.postConcat(sourceMatrix);
            imageMatrix.postScale(scale, scale);
            imageMatrix.postTranslate(cropRect.left, cropRect.top);
        } else {
            // Without an input matrix the bitmap is scaled to the frame width and centered
            // vertically in the frame, with no horizontal offset.
            sourceMatrix = new Matrix();
            float scale = 1.0f * cropRect.width() / bitmap.getWidth();
            imageMatrix.postScale(scale, scale);
            int topPadding = (int) ((cropRect.height() - bitmap.getHeight() * scale) / 2);
            imageMatrix.postTranslate(0, topPadding + cropRect.top);
        }
    }

    /**
     * 当前变换矩阵对应的标准尺寸下的变换矩阵
     */
    public Matrix getStandardMatrixBySelf() {
        // Inverts the mapping in getMatrixByStandardMatrix by undoing the frame offset and then
        // scaling by standardWidth over frame width, so right after setImage this yields the input
        // matrix up to rounding.
        Matrix matrix = new Matrix();
        float scale = 1.0f * standardWidth / cropRect.width();
        matrix.postConcat(imageMatrix);
        matrix.postTranslate(-cropRect.left, -cropRect.top);
        matrix.postScale(scale, scale);
        return matrix;
    }

    public StandardMatrixBean getStandardMatrixBeanBySelf() {
        StandardMatrixBean bean = new StandardMatrixBean();
        int top = 0, left = 0, bottom = 0, right = 0;
        Matrix matrix = new Matrix();
        float scale = 1.0f * standardWidth / cropRect.width();
        matrix.postConcat(imageMatrix);
        matrix.postTranslate(-cropRect.left, -cropRect.top);
        matrix.postScale(scale, scale);
        // Crop edges are measured against the axis-aligned bounds of the transformed bitmap and
        // converted to bitmap pixels in proportion.
        RectF bounds = getImageBounds(imageMatrix);
        float bl = bounds.left;//bitmap经imageMatrix变换后在控件中的边界
        float bt = bounds.top;
        float br = bounds.right;
        float bb = bounds.bottom;
        int quarterTurns = rotationSteps % 4;
        if (quarterTurns == 0) {
            // Example without rotation: bounds left 0 and width 2160 for a 1000-px-wide bitmap,
            // with frame left 540, give left = 540/2160*1000 = 250.
            top = (int) ((cropRect.top - bt) * 1.0f / bounds.height() * bitmap.getHeight());
            left = (int) ((cropRect.left - bl) * 1.0f / bounds.width() * bitmap.getWidth());
            bottom = (int) ((cropRect.bottom - bt) * 1.0f / bounds.height() * bitmap.getHeight());
            right = (int) ((cropRect.right - bl) * 1.0f / bounds.width() * bitmap.getWidth());
        } else if (quarterTurns == 1) {
            // After one clockwise quarter turn the bitmap's top edge is on the right of the
            // screen, so rows are measured leftward from the right bound and columns downward from
            // the top bound, with screen width matching bitmap height.
            top = (int) ((br - cropRect.right) * 1.0f / bounds.width() * bitmap.getHeight());
            left = (int) ((cropRect.top - bt) * 1.0f / bounds.height() * bitmap.getWidth());
            bottom = (int) ((br - cropRect.left) * 1.0f / bounds.width() * bitmap.getHeight());
            right = (int) ((cropRect.bottom - bt) * 1.0f / bounds.height() * bitmap.getWidth());
        } else if (quarterTurns == 2) {
            // After a half turn both axes are measured inward from the bottom-right bound.
            top = (int) ((bb - cropRect.bottom) * 1.0f / bounds.height() * bitmap.getHeight());
            left = (int) ((br - cropRect.right) * 1.0f / bounds.width() * bitmap.getWidth());
            bottom = (int) ((bb - cropRect.top) * 1.0f / bounds.height() * bitmap.getHeight());
            right = (int) ((br - cropRect.left) * 1.0f / bounds.width() * bitmap.getWidth());
        } else if (quarterTurns == 3) {
            // After three quarter turns the bitmap's top edge is on the left, so rows run
            // rightward from the left bound and columns upward from the bottom bound.
            top = (int) ((cropRect.left - bl) * 1.0f / bounds.width() * bitmap.getHeight());
            left = (int) ((bb - cropRect.bottom) * 1.0f / bounds.height() * bitmap.getWidth());
            bottom = (int) ((cropRect.right - bl) * 1.0f / bounds.width() * bitmap.getHeight());
            right = (int) ((bb - cropRect.top) * 1.0f / bounds.height() * bitmap.getWidth());
        }
        bean.matrix = matrix;
        bean.top = top;
        bean.left = left;
        bean.bottom = bottom;
        bean.right = right;
        // Top and left are floored at zero; bottom and right are capped so their extent from the
        // unclamped top and left does not exceed the bitmap height and width.
        if (bean.top < 0) bean.top = 0;
        if (bean.left < 0) bean.left = 0;
        if (bean.bottom - top > bitmap.getHeight())
            bean.bottom = bitmap.getHeight() + top;
        if (bean.right - left > bitmap.getWidth())
            bean.right = bitmap.getWidth() + left;
        bean.rotation = rotationSteps;
        return bean;
    }

    public void rotateImage() {
        float cx = cropRect.centerX();
        float cy = cropRect.centerY();
        // Rotating about the frame center keeps the frame over the same area before
        // applyConstraints rescales and recenters.
        imageMatrix.postRotate(90, cx, cy);
        rotationSteps++;
        applyConstraints();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (isInEditMode()) return;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);
        }
        if (center != null) {
            // Drawing the overlay into its own layer lets CLEAR erase only the overlay and not the
            // bitmap drawn beneath it.
            canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
            canvas.drawColor(overlayColor);
            if (rectMode) {
                canvas.drawRect(fillBounds, clearPaint);
                canvas.drawRect(strokeBounds, borderPaint);
            } else {
                // Circle mode clears a circle whose radius is half the frame's shorter side,
                // centered on the frame.
                canvas.drawCircle(center.x, center.y, radius, clearPaint);
            }
        }
    }

    private void computeCropRect() {
        float ratioView = 1.0f * viewWidth / viewHeight;
        float ratioCrop = 1.0f * standardWidth / standardHeight;
        // A view narrower than the standard ratio gets a full-width frame centered vertically; a
        // 1080x1920 view with standard 720x960 gives a 1080x1440 frame from y=240 to 1680.
        if (ratioView < ratioCrop) { //宽会满
            int cropWidth = viewWidth;
            int cropHeight = (int) (1.0f * viewWidth / ratioCrop);
            int left = 0;
            int right = viewWidth;
            int top = (viewHeight - cropHeight) / 2;
            int bottom = viewHeight - top;
            cropRect = new Rect(left, top, right, bottom);
            startMask = new Rect(0, 0, viewWidth, top - 1);
            endMask = new Rect(0, bottom + 1, viewWidth, viewHeight);
        } else { //高会满
            int cropHeight = viewHeight;
            int cropWidth = (int) (1.0f * viewHeight * ratioCrop);
            int top = 0;
            int bottom = viewHeight;
            int left = (viewWidth - cropWidth) / 2;
            int right = viewWidth - left;
            cropRect = new Rect(left, top, right, bottom);
            startMask = new Rect(0, 0, left - 1, viewHeight);
            endMask = new Rect(right + 1, 0, viewWidth, viewHeight);
        }
        fillBounds = new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        // The stroke rect is inset by the border width so the border lines fall inside the frame.
        strokeBounds = new Rect(cropRect.left + borderWidth, cropRect.top + borderWidth,
                cropRect.right - borderWidth, cropRect.bottom - borderWidth);
        center = new Point((cropRect.left + cropRect.right) / 2, (cropRect.top + cropRect.bottom) / 2);
        radius = Math.min(cropRect.width() / 2, cropRect.height() / 2);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!ready) {
            return true;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Drag offsets are measured from this down point and applied to savedMatrix, so
                // each move replaces the previous translation instead of adding to it.
                savedMatrix.set(imageMatrix);
                lastTouch.set(event.getX(), event.getY());
                touchMode = DRAG;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture, and a remaining finger does not drag until
                // the next down; applyConstraints then refits and recenters.
                touchMode = NONE;
                applyConstraints();
                if (lastDx != 0 || lastDy != 0) {
                    lastDx = 0;
                    lastDy = 0;
                }
                if (lastScale != 0) {
                    lastScale = 0;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The listener fires on every move, before the new matrix is applied.
                if (cropListener != null) {
                    cropListener.onCropChanged();
                }
                if (touchMode == DRAG) {
                    float dx = event.getX() - lastTouch.x;
                    float dy = event.getY() - lastTouch.y;
                    float[] delta = constrainTranslation(dx, dy, savedMatrix);
                    imageMatrix.set(savedMatrix);
                    imageMatrix.postTranslate(delta[0], delta[1]);
                    lastDx = delta[0];
                    lastDy = delta[1];
                } else if (touchMode == ZOOM) {
                    float newSpan = getFingerSpan(event);
                    // Spans of 10 px or less are ignored, which avoids scaling by a near-zero
                    // ratio.
                    if (newSpan > 10) {
                        imageMatrix.set(savedMatrix);
                        // Scale is relative to the span at pointer-down; fingers moving from 200
                        // to 300 px apart scale savedMatrix by 1.5 around the midpoint.
                        float scale = newSpan / startSpan;
                        imageMatrix.postScale(scale, scale, pivot.x, pivot.y);
                        lastScale = scale;
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                startSpan = getFingerSpan(event);
                // Zoom starts only when the second finger lands more than 10 px from the first;
                // otherwise the mode stays DRAG.
                if (getFingerSpan(event) > 10) {
                    savedMatrix.set(imageMatrix);
                    setMidpoint(pivot, event);
                    touchMode = ZOOM;
                }
                break;
        }
        invalidate();
        return true;
    }

    private RectF getImageBounds(Matrix matrix) {
        // Null until setBitmap supplies corners; taking the bounds of all four mapped corners
        // keeps the result right after rotation.
        if (corners == null) return null;
        return PointTransformUtil.getBounds(PointTransformUtil.transformPoints(corners, matrix));
    }

    private float getFingerSpan(MotionEvent event) {
        // Needs at least two pointers and uses pointer indices 0 and 1.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void setMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public Matrix getFinalMatrix() {
        return imageMatrix;
    }

    /**
     * Constrains a pending translation so that an image larger than the crop rect keeps covering it.
     * <p/>
     * An axis on which the image is not larger than the crop rect is not moved.
     */
    public float[] constrainTranslation(float dx, float dy, Matrix matrix) {
        float resultDx = dx;
        float resultDy = dy;
        RectF imageBounds = getImageBounds(matrix);
        if (imageBounds != null) {

            //左右边界 Left and right bounds.
            if (imageBounds.width() > cropRect.width()) {
                // Example: bounds left -100, frame left 0 and dx 150 would open a gap, so dx
                // becomes 100 and the image edge stops on the frame edge.
                if (imageBounds.left + dx >= cropRect.left) {
                    resultDx = cropRect.left - imageBounds.left;
                } else if (imageBounds.right + dx <= cropRect.right) {
                    resultDx = cropRect.right - imageBounds.right;
                }
            } else {
                resultDx = 0;
            }

            //上下边界 Top and bottom bounds.
            if (imageBounds.height() > cropRect.height()) {
                if (imageBounds.top + dy > cropRect.top) {
                    resultDy = cropRect.top - imageBounds.top;
                } else if (imageBounds.bottom + dy < cropRect.bottom) {
                    resultDy = cropRect.bottom - imageBounds.bottom;
                }
            } else {
                resultDy = 0;
            }
        } else {
            // With no bitmap corners there is nothing to move.
            resultDx = 0;
            resultDy = 0;
        }

        return new float[]{resultDx, resultDy};
    }

    /**
     * 调整缩放、定位
     */
    private void applyConstraints() {
        // Scaling comes first because it can shift the image; centerImage then corrects the
        // position for the new size.
        fitScale(imageMatrix);
        centerImage(imageMatrix);
        invalidate();
    }

    /**
     * 按宽高比判断，照片比裁剪框小时放大
     */
    private void fitScale(Matrix matrix) {
        // FIT_ORIGIN keeps whatever scale the user left.
        if (fitMode == FIT_ORIGIN) return;
        //计算图片实际应有宽高
        RectF imageBounds = getImageBounds(matrix);
        if (imageBounds == null) return;

        float xScale = imageBounds.width() * 1f / cropRect.width(); //图片宽高与裁剪框宽高之比
        float yScale = imageBounds.height() * 1f / cropRect.height();
        // Chooses the axis on which the image is relatively larger than the frame.
        boolean shouldFitWidth = (xScale >= yScale);//谁大用谁
        // Contain: if that larger axis falls short of the frame it is scaled up to match, so the
        // image fits inside; a 540x1080 image under a 1080x1440 frame has ratios 0.5 and 0.75, so
        // it is scaled by 4/3 to 720x1440.
        if (fitMode == FIT_CONTAIN) {//内切匹配
            if (shouldFitWidth && imageBounds.width() < cropRect.width()) {
                float scaleBy = 1 / xScale;
                // Scaling is about pivot, the last pinch midpoint, which can move the image;
                // centerImage repositions it afterwards.
                matrix.postScale(scaleBy, scaleBy, pivot.x, pivot.y);
            } else if (!shouldFitWidth && imageBounds.height() < cropRect.height()) {
                float scaleBy = 1 / yScale;
                matrix.postScale(scaleBy, scaleBy, pivot.x, pivot.y);
            }
            return;
        }
        // Fill: the relatively smaller axis is scaled up to the frame so both axes reach it; the
        // same example scales by 2 to 1080x2160. In both modes an image already large enough is
        // not shrunk.
        if (fitMode == FIT_FILL) {//围切匹配  正好相反
            if (shouldFitWidth && imageBounds.height() < cropRect.height()) {
                float scaleBy = 1 / yScale;
                matrix.postScale(scaleBy, scaleBy, pivot.x, pivot.y);
            } else if (!shouldFitWidth && imageBounds.width() < cropRect.width()) {
                float scaleBy = 1 / xScale;
                matrix.postScale(scaleBy, scaleBy, pivot.x, pivot.y);
            }
            return;
        }
    }

    /**
     * Centers the image in the view, but respects the crop boundaries. This
     * optimizes for filling the crop rect with the image wherever possible.
     */
    private void centerImage(Matrix matrix) {
        RectF imageBounds = getImageBounds(matrix);
        float deltaX = 0;
        float deltaY = 0;
        // An image no larger than the frame on an axis is centered on it; a larger one is shifted
        // only when an edge has moved inside the frame, closing that gap.
        if (imageBounds != null) {
            //横向修正 水平居中，左边偏，右边偏
            if (imageBounds.width() <= cropRect.width()) {
                deltaX = cropRect.centerX() - imageBounds.centerX();
            } else if (imageBounds.left > cropRect.left) {
                deltaX = cropRect.left - imageBounds.left;
            } else if (imageBounds.right < cropRect.right) {
                deltaX = cropRect.right - imageBounds.right;
            }

            // Vertical
            if (imageBounds.height() <= cropRect.height()) {
                deltaY = cropRect.centerY() - imageBounds.centerY();
            } else if (imageBounds.top > cropRect.top) {
                deltaY = cropRect.top - imageBounds.top;
            } else if (imageBounds.bottom < cropRect.bottom) {
                deltaY = cropRect.bottom - imageBounds.bottom;
            }
        }
        // When bounds are null the deltas stay zero and the matrix is unchanged.
        matrix.postTranslate(deltaX, deltaY);
    }

    public void setRectMode(boolean rectMode) {
        // No redraw is requested here; the new shape shows on the next draw.
        this.rectMode = rectMode;
    }
}
