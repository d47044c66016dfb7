/*
 * Lets the user pan and pinch-zoom a bitmap behind a centred crop frame whose aspect ratio matches
 * a standard output size, and dims the area outside the frame. Matrices exchanged with callers use
 * standard-size coordinates. setBitmapWithSize turns the given matrix into a screen matrix by
 * scaling by crop width over standard width and shifting to the frame, and getStandardMatrixBySelf
 * reverses that. Touch moves rebuild displayMatrix from a copy saved when the gesture starts, and
 * lifting a finger runs scaleToFit and then centerMatrix so the image covers or fits the frame
 * without a gap it could fill. The crop frame is rebuilt whenever the view size or the standard
 * size changes.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.galvivo.util.PointTransformUtil;

/**
 * 1. 接口matrix为标准画幅下的matrix
 * 2. 原图按照初始位置显示
 */
public class StudioCoverEditImageView extends View implements View.OnTouchListener {
    Bitmap bitmap;
    // 原图转换为标准画幅下的matrix
    Matrix bitmapMatrix;
    // 用于显示的的matrix
    Matrix displayMatrix = new Matrix();
    /**
     * The measured view size, which stays 0 until onSizeChanged runs.
     */
    int viewWidth, viewHeight;
    // 最终的裁剪图片尺寸
    int standardWidth = 640, standardHeight = 640;

    // 适应模式：0 不处理，1 完全放进裁剪框，2 铺满裁剪框
    int fitMode = 2;
    /**
     * 0 means idle, 1 a one-finger drag and 2 a two-finger pinch.
     */
    int touchMode = 0;
    PointF lastTouchPoint = new PointF(), midPoint = new PointF(); // 按下时的触点，双指中点
    float initialDistance = 1;           // 双指初始距离
    // 原图的4个顶点坐标，按顺序为左上，右上，左下，右下
    PointF topLeft, topRight, bottomLeft, bottomRight;
    PointF[] corners;    // 此数组只用来保存上面四个顶点信息，方便传递参数
    // cropRect为裁剪框，另外两个为裁剪框外的遮罩
    Rect cropRect, leftMask, rightMask;
    Paint defaultPaint, maskPaint, bitmapPaint, borderPaint;
    /**
     * displayMatrix as it stood at the start of the current drag or pinch. Each move event
     * rebuilds displayMatrix from it, so offsets count from the gesture start, not from the
     * previous event.
     */
    Matrix savedMatrix = new Matrix();
    private OnMatrixChangeListener listener;

    /**
     * In the layout editor the constructor stops before creating the paints, and onDraw returns
     * early to match.
     */
    public StudioCoverEditImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(isInEditMode()){
            return;
        }

        setOnTouchListener(this);

        defaultPaint = new Paint();
        maskPaint = new Paint();
        maskPaint.setColor(Color.parseColor("#c0000000"));

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setStrokeWidth(3);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
    }

    // 接口矩阵为标准尺寸下的值，宽和高需要给出
    public void setBitmapWithSize(Bitmap bitmap, Matrix matrix, int standardWidth, int standardHeight) {
        // The standard size must come first, because applyBitmap builds the display matrix from
        // the crop frame that setStandardSize rebuilds.
        setStandardSize(standardWidth, standardHeight);
        applyBitmap(bitmap, matrix);
    }

    private void setStandardSize(int width, int height) {
        standardWidth = width;
        standardHeight = height;
        updateCropRects();
    }

    /**
     * Records the measured size that updateCropRects needs to place the frame.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        updateCropRects();
    }

    /**
     * Stores the bitmap's corners in its own pixel space. Every bounds check maps these through a
     * matrix, so they must be set before any touch handling.
     */
    private void applyBitmap(Bitmap bitmap, Matrix matrix) {
        this.bitmap = bitmap;
        this.bitmapMatrix = matrix;

        topLeft = new PointF(0, 0);
        topRight = new PointF(bitmap.getWidth(), 0);
        bottomLeft = new PointF(0, bitmap.getHeight());
        bottomRight = new PointF(bitmap.getWidth(), bitmap.getHeight());
        corners = new PointF[]{topLeft, topRight, bottomLeft, bottomRight};

        getMatrixByStandardMatrix();
        invalidate();
    }


    /**
     * Standard to screen: applies the caller's matrix, scales by crop width over standard width,
     * then shifts to the frame's corner. With a 640-wide standard size and a 320-wide frame at (0,
     * 80), a point that the caller's matrix puts at (100, 100) is drawn at (50, 130).
     */
    private void getMatrixByStandardMatrix() {
        float ratio = 1f * cropRect.width() / standardWidth;
        displayMatrix = new Matrix();
        displayMatrix.postConcat(bitmapMatrix);
        displayMatrix.postScale(ratio, ratio);
        displayMatrix.postTranslate(cropRect.left, cropRect.top);
    }

    /**
     * Inverse of getMatrixByStandardMatrix: shifts back by the frame's corner, then scales by
     * standard width over crop width, so (50, 130) from that example returns to (100, 100). The
     * width ratio is used on both axes, which holds because the frame keeps the standard aspect
     * ratio.
     */
    public Matrix getStandardMatrixBySelf() {
        Matrix standardMatrix = new Matrix();
        float ratio = 1f * standardWidth / cropRect.width();
        standardMatrix.postConcat(displayMatrix);
        standardMatrix.postTranslate(-cropRect.left, -cropRect.top);
        standardMatrix.postScale(ratio, ratio);
        return standardMatrix;
    }


    /**
     * Draws the bitmap first and then the masks and the border on top of it. The masks exist only
     * after updateCropRects has run.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if(isInEditMode()){
            return;
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, displayMatrix, bitmapPaint);
        }
        if (leftMask != null) {
            canvas.drawRect(leftMask, maskPaint);
            canvas.drawRect(rightMask, maskPaint);
            canvas.drawRect(cropRect, borderPaint);
        }
    }

    /**
     * Fits the largest rectangle with the standard aspect ratio inside the view and centres it.
     * For a 1080 by 1920 view and a 640 by 640 standard size, 0.5625 < 1, so the frame spans the
     * full width with height 1080, top 420 and bottom 1500, and the two masks cover the bands
     * above and below despite their names. Each mask stops one pixel short of the frame, which
     * leaves that line for the border stroke.
     */
    private void updateCropRects() {
        float viewRatio = 1f * viewWidth / viewHeight;
        float cropRatio = 1f * standardWidth / standardHeight;
        if (viewRatio < cropRatio) {
            int cropHeight = (int) (1f * viewWidth / cropRatio);
            int cropTop = (viewHeight - cropHeight) / 2;
            int cropBottom = viewHeight - cropTop;
            cropRect = new Rect(0, cropTop, viewWidth, cropBottom);
            leftMask = new Rect(0, 0, viewWidth, cropTop - 1);
            rightMask = new Rect(0, cropBottom + 1, viewWidth, viewHeight);
        } else {
            int cropWidth = (int) (1f * viewHeight * cropRatio);
            int cropLeft = (viewWidth - cropWidth) / 2;
            int cropRight = viewWidth - cropLeft;
            cropRect = new Rect(cropLeft, 0, cropRight, viewHeight);
            leftMask = new Rect(0, 0, cropLeft - 1, viewHeight);
            rightMask = new Rect(cropRight + 1, 0, viewWidth, viewHeight);
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_MASK strips the pointer index, so second-finger down and up events match their
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Saves the matrix and the finger position. Drag offsets for this gesture are
                // measured from here.
                savedMatrix.set(displayMatrix);
                lastTouchPoint.set(event.getX(), event.getY());
                touchMode = 1;                  // 1表示进入拖动模式
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Lifting any finger ends the gesture, so after a pinch the remaining finger does
                // not drag until it is pressed again. The image is then refitted and recentred.
                touchMode = 0;                  // 0表示脱离拖动模式
                normalizeMatrix();
                break;
            case MotionEvent.ACTION_MOVE:
                // The listener is notified on every move event, before the new matrix is applied,
                // whether or not a drag or pinch is active.
                if (listener != null) {
                    listener.onMatrixChanged();
                }
                if (touchMode == 1) { // 拖动模式 -- 平移
                    // The offset is the total distance from the down point. It is clamped against
                    // the saved matrix and applied to a fresh copy of it each time.
                    float dx = event.getX() - lastTouchPoint.x;
                    float dy = event.getY() - lastTouchPoint.y;
                    float[] translations = clampTranslation(dx, dy, savedMatrix);
                    displayMatrix.set(savedMatrix);
                    displayMatrix.postTranslate(translations[0], translations[1]);
                } else if (touchMode == 2) { // 双指模式 -- 缩放
                    float newDistance = getFingerDistance(event);
                    // The scale is the current finger distance over the distance at the second
                    // finger's press, pivoted on the midpoint of that press, so fingers moving
                    // from 100 to 150 apart scale by 1.5. Distances of 10 or less are ignored,
                    // which keeps near-zero scales out.
                    if (newDistance > 10f) {
                        displayMatrix.set(savedMatrix);
                        float pivotX = midPoint.x;
                        float pivotY = midPoint.y;
                        float scale = newDistance / initialDistance;
                        displayMatrix.postScale(scale, scale, pivotX, pivotY);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // initialDistance is stored even when the fingers are too close. In that case the
                // mode stays 1 and the drag from the first finger continues.
                initialDistance = getFingerDistance(event);
                if (getFingerDistance(event) > 10f) { // 第2点距离过小时不处理
                    savedMatrix.set(displayMatrix);
                    computeMidPoint(midPoint, event);
                    touchMode = 2;
                }
                break;
        }
        invalidate();
        // Every event is consumed and causes a redraw.
        return true;
    }


    /**
     * Maps the four bitmap corners through the matrix and takes their bounds, which the clamp, fit
     * and centre steps use as the image's on-screen extent.
     */
    private RectF getMappedBounds(Matrix matrix) {
        return PointTransformUtil.getBounds(PointTransformUtil.transformPoints(corners, matrix));
    }


    /**
     * Needs at least two pointers in the event.
     */
    private float getFingerDistance(MotionEvent event) { // 获取手指间的距离
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }


    private void computeMidPoint(PointF midPoint, MotionEvent event) { // 计算两点的中点
        midPoint.set((event.getX(0) + event.getX(1)) / 2,
                (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * Returns the display matrix object itself, in screen coordinates, so later drags change what
     * the caller holds. getStandardMatrixBySelf gives standard coordinates instead.
     */
    public Matrix getFinalMatrix() {
        return displayMatrix;
    }

    /**
     * Limits a drag so the image cannot uncover the frame. On an axis where the image is larger
     * than the frame, a move that would pull the leading edge inside is cut to land that edge on
     * the frame edge: with left at -50, frame left at 0 and a move of +80, dx becomes 50. On an
     * axis where the image is not larger, the movement is dropped. The horizontal tests include
     * equality and the vertical ones do not.
     */
    public float[] clampTranslation(float translateX, float translateY,
                                    Matrix matrix) {
        RectF bounds = getMappedBounds(matrix);
        // 先处理水平平移，再处理垂直平移
        float dx = translateX, dy = translateY;
        if (bounds.width() > cropRect.width()) {
            if (bounds.left + translateX >= cropRect.left) { // 如果允许继续平移，保持左边框和裁剪框相等
                dx = cropRect.left - bounds.left;
            } else if (bounds.right + translateX <= cropRect.right) {
                dx = cropRect.right - bounds.right;
            }
        } else {
            dx = 0;
        }


        if (bounds.height() > cropRect.height()) {
            if (bounds.top + translateY > cropRect.top) {
                dy = cropRect.top - bounds.top;
            } else if (bounds.bottom + translateY < cropRect.bottom) {
                dy = cropRect.bottom - bounds.bottom;
            }
        } else {
            dy = 0;
        }
        return new float[]{dx, dy};
    }


    // 双指抬起，或单指抬起时，要调用的函数
    private void normalizeMatrix() {
        // Scaling comes before centring because centring measures the bounds that the scale
        // produces.
        scaleToFit(displayMatrix);
        centerMatrix(displayMatrix);
        invalidate();
    }

    // 如果图片太小，根据此处的适应模式，自动放大
    private void scaleToFit(Matrix matrix) {

        // Mode 2, the default, scales up along the smaller ratio. A 400 by 200 image on a 320 by
        // 320 frame has ratios 1.25 and 0.625, so it scales by 1.6 to 640 by 320 and covers the
        // frame. Mode 1 scales up along the larger ratio so the whole image fits. Neither mode
        // shrinks the image. The pivot is the last pinch midpoint, or (0, 0) before any pinch, and
        // centerMatrix repositions the result afterwards.
        if (fitMode == 0) return;

        RectF bounds = getMappedBounds(matrix);
        float widthRatio = 1f * bounds.width() / cropRect.width();
        float heightRatio = 1f * bounds.height() / cropRect.height();
        boolean isWidthRatioLarger = widthRatio >= heightRatio;

        if (fitMode == 1) {
            // 完全放进裁剪框
            if (isWidthRatioLarger && bounds.width() < cropRect.width()) {
                matrix.postScale(1 / widthRatio, 1 / widthRatio, midPoint.x, midPoint.y);
            } else if (!isWidthRatioLarger && bounds.height() < cropRect.height()) {
                matrix.postScale(1 / heightRatio, 1 / heightRatio, midPoint.x, midPoint.y);
            }
        } else if (fitMode == 2) {
            // 铺满裁剪框
            if (isWidthRatioLarger && bounds.height() < cropRect.height()) {
                matrix.postScale(1 / heightRatio, 1 / heightRatio, midPoint.x, midPoint.y);
            } else if (!isWidthRatioLarger && bounds.width() < cropRect.width()) {
                matrix.postScale(1 / widthRatio, 1 / widthRatio, midPoint.x, midPoint.y);
            }
        }
    }


    /**
     * Handles each axis separately. An image no larger than the frame is centred. A larger one is
     * moved only to close a gap at its left or top edge, or failing that at its right or bottom
     * edge.
     */
    private void centerMatrix(Matrix matrix) {
        RectF bounds = getMappedBounds(matrix);
        float dx = 0, dy = 0;
        if (bounds.width() <= cropRect.width()) {
            dx = cropRect.centerX() - bounds.centerX();
        } else if (bounds.left > cropRect.left) {
            dx = cropRect.left - bounds.left;
        } else if (bounds.right < cropRect.right) {
            dx = cropRect.right - bounds.right;
        }

        if (bounds.height() <= cropRect.height()) {
            dy = cropRect.centerY() - bounds.centerY();
        } else if (bounds.top > cropRect.top) {
            dy = cropRect.top - bounds.top;
        } else if (bounds.bottom < cropRect.bottom) {
            dy = cropRect.bottom - bounds.bottom;
        }
        matrix.postTranslate(dx, dy);
    }


    /******************************* handle listener ********************************/

    public void setListener(OnMatrixChangeListener listener) {
        // Holds one listener at a time, and null turns notifications off.
        this.listener = listener;
    }

    public interface OnMatrixChangeListener {
        public void onMatrixChanged();
    }
}
