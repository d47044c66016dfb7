/*
 * Lets the user pan, pinch-zoom and rotate a bitmap behind a fixed crop window, then reports the
 * chosen crop. setImage records a standard output size and lays out displayRect, which is centred
 * in the view with the standard aspect ratio and has two mask strips beside it. It then builds
 * finalMatrix by scaling the caller's standard-space matrix onto displayRect. Touch moves rebuild
 * finalMatrix from savedMatrix, which is captured when a gesture starts. On release or rotation,
 * refreshMatrix applies the minimum-scale rule and snaps the image back over the window.
 * getStandardMatrixBySelf reverses the display mapping and turns displayRect into bitmap-pixel
 * crop bounds for each quarter turn; setImage should run after the view is sized, because
 * finalMatrix is not rebuilt on later size changes.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.util.PointTransformUtil;

public class EditImageView extends View implements View.OnTouchListener{

    /**
     * Source image; its pixel width and height are the units of the crop bounds returned by
     * getStandardMatrixBySelf.
     */
    Bitmap bitmap;
    /**
     * Caller's matrix in the standardWidth × standardHeight coordinate space, kept by reference;
     * finalMatrix is this matrix scaled and shifted onto displayRect.
     */
    Matrix baseMatrix;
    PointF topLeft, topRight, bottomLeft, bottomRight;
    /**
     * The four bitmap corners in the bitmap's own pixels, built by initBitmap; mapCorners pushes
     * them through a matrix to find where the image lies on screen.
     */
    PointF[] corners;
    int viewWidth, viewHeight;
    /**
     * Areas outside displayRect that are filled with coverPaint: above and below it when the crop
     * window spans the full width, or left and right of it otherwise.
     */
    Rect leftMaskRect, rightMaskRect;
    /**
     * Crop window in view pixels. Its aspect ratio equals standardWidth:standardHeight, and every
     * clamp, scale and crop calculation measures against it.
     */
    Rect displayRect;
    Paint paint;
    Paint coverPaint;
    Paint bitmapPaint;
    Paint gridPaint;

    // 0: no minimum scale; 1-3: ways of keeping the image large enough for the crop area
    int minScaleType= 1;

    // matrix movement types
    final int NONE = 0;
    final int DRAG = 1;
    final int ZOOM = 2;
    /**
     * Gesture state set in onTouch: DRAG after the first finger goes down, ZOOM once a second
     * finger is more than 10 px away, NONE after any finger lifts.
     */
    int touchMode = NONE;

    /**
     * Maps bitmap pixels to view pixels and is what onDraw draws. initBitmap replaces it with a
     * new object, so a reference obtained earlier from getFinalMatrix stops tracking the view.
     */
    Matrix finalMatrix = new Matrix();
    /**
     * Snapshot taken at gesture start; each move is applied to a fresh copy of it, so the offsets
     * and scales of successive events do not pile up.
     */
    Matrix savedMatrix = new Matrix();
    /**
     * Output size of the crop; only standardWidth and the ratio of the two values enter the
     * scaling.
     */
    int standardWidth = 640, standardHeight = 640;
    PointF startPoint = new PointF();
    /**
     * Pinch centre, fixed when ZOOM starts. applyMinScale also scales around it, so it pivots on
     * the last pinch centre, or on (0,0) if no pinch has happened yet.
     */
    PointF midPoint = new PointF();
    float startDistance = 1f;
    /**
     * Count of 90-degree turns, seeded by setImage and raised by rotateImage; its remainder mod 4
     * picks the crop formula.
     */
    private int rotateCount = 0;

    public interface OnImageMovedListener{
        void onImageMoved();
    }
    private OnImageMovedListener listener;

    public EditImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout preview the constructor stops here, so the paints and touch listener are
        // absent; onDraw returns early in that mode as well.
        if(isInEditMode())
            return;
        setOnTouchListener(this);

        paint = new Paint();
        coverPaint =new Paint();
        coverPaint.setColor(getResources().getColor(R.color.photo_edit_cover));
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(2);
        // Grid lines in semi-transparent white (ARGB alpha 0x80).
        gridPaint.setColor(0x80ffffff);
    }

    public void setMinScaleType(int minScaleType){
        this.minScaleType = minScaleType;
    }

    /**
     * Order matters: setStandardSize must lay out displayRect for the new aspect ratio before
     * initBitmap scales the matrix onto it.
     */
    public void setImage(Bitmap bitmap, Matrix matrix, int sw, int sh, int rotateCount){
        this.rotateCount = rotateCount;
        setStandardSize(sw, sh);
        initBitmap(bitmap, matrix);
    }

    private void setStandardSize(int sw, int sh){
        standardWidth = sw;
        standardHeight = sh;
        layoutRects();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        layoutRects();
    }

    private void initBitmap(Bitmap bitmap, Matrix matrix){
        this.bitmap = bitmap;
        baseMatrix = matrix;

        topLeft = new PointF(0, 0);
        topRight = new PointF(bitmap.getWidth(), 0);
        bottomLeft = new PointF(0, bitmap.getHeight());
        bottomRight = new PointF(bitmap.getWidth(), bitmap.getHeight());
        corners = new PointF[]{topLeft, topRight, bottomLeft, bottomRight};

        getMatrixByStandardMatrix();
        invalidate();
    }

    // map the standard-size matrix onto the display rect
    private void getMatrixByStandardMatrix(){
        // Example: standardWidth 640 and a displayRect 1080 wide at top 420 give a ratio of
        // 1.6875, so the standard point (640,0) ends up at (1080,420). Only the width ratio is
        // used, because displayRect keeps the standard aspect ratio.
        float ratio = 1.0f *displayRect.width() / standardWidth;
        finalMatrix = new Matrix();
        finalMatrix.postConcat(baseMatrix);
        finalMatrix.postScale(ratio, ratio);
        finalMatrix.postTranslate(displayRect.left, displayRect.top);
    }

    /**
     * Result of a crop: matrix in standard coordinates; top, left, bottom and right in pixels of
     * the unrotated bitmap; rotation is the total turn count, not reduced mod 4.
     */
    public static class CropParams{
        public Matrix matrix;
        public int top, left, bottom, right, rotation;
    }

    // map the final matrix back to the standard size and compute the crop bounds in bitmap coordinates
    public CropParams getStandardMatrixBySelf(){
        CropParams cp = new CropParams();
        // Builds the inverse of getMatrixByStandardMatrix: shift by minus the displayRect origin,
        // then scale by standardWidth / displayRect.width().
        Matrix result = new Matrix();
        float ratio = 1.0f * standardWidth / displayRect.width();
        result.postConcat(finalMatrix);
        result.postTranslate(-displayRect.left, -displayRect.top);
        result.postScale(ratio, ratio);
        // On-screen bounds of the rotated and scaled image. Each bound below is the crop edge's
        // offset inside these bounds as a fraction of their size, times the bitmap side that lies
        // along that screen axis.
        RectF container = mapCorners(finalMatrix);
        float cw, w, ch, h;
        cw = container.left;
        ch = container.top;
        w = container.right;
        h = container.bottom;
        int top, left, right, bottom;
        int r = rotateCount % 4;
        // Unrotated example: container left 0 and width 2000, displayRect.left 500, bitmap width
        // 4000 give left = 500/2000 × 4000 = 1000.
        if(r==0){
            top = (int) ((1.0f*(displayRect.top - ch) / container.height()) * bitmap.getHeight());
            left = (int) ((1.0f*(displayRect.left - cw) / container.width()) * bitmap.getWidth());
            bottom = (int) ((1.0f*(displayRect.bottom - ch) / container.height()) * bitmap.getHeight());
            right = (int) ((1.0f*(displayRect.right - cw) / container.width()) * bitmap.getWidth());
        } else if(r == 1){
            top = (int) ((1.0f*(w-displayRect.right) / container.width()) * bitmap.getHeight());
            left = (int) ((1.0f*(displayRect.top-ch) / container.height()) * bitmap.getWidth());
            bottom = (int) ((1.0f*(w-displayRect.left) / container.width()) * bitmap.getHeight());
            right = (int) ((1.0f*(displayRect.bottom-ch) / container.height()) * bitmap.getWidth());
        } else if(r == 2){
            top = (int) ((1.0f*(h-displayRect.bottom) / container.height()) * bitmap.getHeight());
            left = (int) ((1.0f*(w-displayRect.right) / container.width()) * bitmap.getWidth());
            bottom = (int) ((1.0f*(h-displayRect.top) / container.height()) * bitmap.getHeight());
            right = (int) ((1.0f*(w-displayRect.left) / container.width()) * bitmap.getWidth());
        } else if(r == 3){
            top = (int) ((1.0f*(displayRect.left - cw) / container.width()) * bitmap.getHeight());
            left = (int) ((1.0f*(h-displayRect.bottom) / container.height()) * bitmap.getWidth());
            bottom = (int) ((1.0f*(displayRect.right - cw) / container.width()) * bitmap.getHeight());
            right = (int) ((1.0f*(h-displayRect.top) / container.height()) * bitmap.getWidth());
        } else {
            top = left = bottom = right = 0;
        }
        cp.matrix = result;
        cp.top = top;
        cp.left = left;
        cp.bottom = bottom;
        cp.right = right;

        // Negative starts are raised to 0, and a span longer than the bitmap is shortened to the
        // bitmap's size, measured from the unclamped start.
        if(cp.top<0) cp.top = 0;
        if(cp.left<0) cp.left = 0;
        if(cp.bottom - top > bitmap.getHeight())
            cp.bottom = top + bitmap.getHeight();
        if(cp.right - left > bitmap.getWidth())
            cp.right = left + bitmap.getWidth();
        cp.rotation = rotateCount;
        return cp;
    }

    public void rotateImage(){
        float cx = displayRect.centerX();
        float cy = displayRect.centerY();
        // Rotates about the crop window's centre, so the image point under that centre stays in
        // place before refreshMatrix refits the image.
        finalMatrix.postRotate(90, cx, cy);
        rotateCount ++;
        refreshMatrix();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(isInEditMode())
            return;
        if(null != bitmap)
            canvas.drawBitmap(bitmap, finalMatrix, bitmapPaint);
        // leftMaskRect is non-null only after layoutRects has run, so the masks and grid appear
        // once the view has a size.
        if(leftMaskRect!=null){
            canvas.drawRect(leftMaskRect, coverPaint);
            canvas.drawRect(rightMaskRect, coverPaint);
            drawGrid(canvas);
        }
    }

    private void drawGrid(Canvas canvas){
        // Rule-of-thirds grid; integer division, so a height of 1080 puts the lines at top+360 and
        // top+720.
        canvas.drawLine(displayRect.left, displayRect.top + displayRect.height() / 3, displayRect.right, displayRect.top + displayRect.height() / 3, gridPaint);
        canvas.drawLine(displayRect.left, displayRect.top + displayRect.height() * 2 / 3, displayRect.right, displayRect.top + displayRect.height() * 2 / 3, gridPaint);
        canvas.drawLine(displayRect.left + displayRect.width() / 3, displayRect.top, displayRect.left + displayRect.width() / 3, displayRect.bottom, gridPaint);
        canvas.drawLine(displayRect.left + displayRect.width() * 2 / 3, displayRect.top, displayRect.left + displayRect.width() * 2 / 3, displayRect.bottom, gridPaint);
    }

    // fit the standard aspect ratio into the view and mask the remaining edges
    private void layoutRects(){
        // True when the view is relatively narrower than the standard ratio. Example: a 1080×1920
        // view with a 640×640 standard gives 0.5625 < 1, so displayRect is 0..1080 by 420..1500
        // and the masks cover the bands above and below.
        boolean hor = 1.0f * viewWidth / viewHeight < 1.0f * standardWidth / standardHeight;
        if(hor){
            float w = viewWidth;
            float h = w / (1.0f * standardWidth / standardHeight);
            int left, right, top, bottom;
            left = 0; right = viewWidth;
            top = (viewHeight - (int) h) / 2;
            bottom = viewHeight - top;
            displayRect = new Rect(left, top, right, bottom);
            leftMaskRect = new Rect(0, 0, viewWidth, top - 1);
            rightMaskRect = new Rect(0, bottom + 1, viewWidth, viewHeight);
        } else {
            // View is relatively wider: the window takes the full height and is centred
            // horizontally, with the masks to its left and right.
            float w = viewHeight * (1.0f * standardWidth / standardHeight);
            int left, right, top, bottom;

            top = 0; bottom = viewHeight;
            left = (viewWidth - (int) w) / 2;
            right = viewWidth - left;
            displayRect = new Rect(left, top, right, bottom);
            leftMaskRect = new Rect(0, 0, left - 1, viewHeight);
            rightMaskRect = new Rect(right + 1, 0, viewWidth, viewHeight);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every event (returns true) and redraws after each one.
        switch (event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(finalMatrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // startDistance is recorded even for spacings of 10 px or less, but ZOOM only
                // starts above 10 px. This keeps nearly touching fingers from producing huge scale
                // ratios.
                startDistance = getSpacing(event);
                if (getSpacing(event) > 10f) {
                    savedMatrix.set(finalMatrix);
                    setMidPoint(midPoint, event);
                    touchMode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture. A remaining finger does nothing until the
                // next ACTION_DOWN, and refreshMatrix snaps the image back into bounds.
                touchMode = NONE;
                refreshMatrix();
                break;
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    // Fires on every move event, including when touchMode is NONE.
                    listener.onImageMoved();
                }

                if (touchMode == DRAG) {
                    // The total offset from the touch start is clamped against the image bounds
                    // under savedMatrix, so no image edge can enter the crop window while
                    // dragging.
                    float[] pt = calcTranslation(event.getX() - startPoint.x, event.getY() - startPoint.y, savedMatrix);
                    finalMatrix.set(savedMatrix);
                    finalMatrix.postTranslate(pt[0], pt[1]);
                } else if (touchMode == ZOOM){
                    float newDist = getSpacing(event);
                    if (newDist > 10f) {
                        finalMatrix.set(savedMatrix);
                        // Scale is relative to the spacing at pinch start. Nothing limits it
                        // during the pinch; applyMinScale acts only on release.
                        float scale = newDist / startDistance;
                        finalMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
        }
        invalidate();
        return true;
    }

    private RectF mapCorners(Matrix matrix){
        // corners is set only by initBitmap, so this needs setImage to have run.
        PointF[] newCorners = PointTransformUtil.transformPoints(corners, matrix);
        return PointTransformUtil.getBounds(newCorners);
    }
    /**
     * Determine the space between the first two fingers
     */
    private float getSpacing(MotionEvent event) {
        // Uses pointer indices 0 and 1; it is called only for events that carry a second pointer.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // Calculate the mid point of the first two fingers
    private void setMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public Matrix getFinalMatrix(){
        // Returns the live matrix rather than a copy, so changes made by the caller show on the
        // next draw.
        return this.finalMatrix;
    }

    public float[] calcTranslation(float dx, float dy, Matrix matrix){
        // Example: image spans -100..1180 over a window 0..1080 and dx is +150; -100+150 ≥ 0, so
        // dx becomes 100 and the image's left edge stops on the window's left edge. An image no
        // wider than the window gets dx 0, so it cannot move on that axis.
        RectF container = mapCorners(matrix);
        if(container.width() > displayRect.width()){
            if(container.left + dx >= displayRect.left) {
                dx = (displayRect.left - container.left);
            } else if(container.right + dx <= displayRect.right)
                dx = displayRect.right - container.right;
        } else dx=0;

        if(container.height() > displayRect.height()){
            if(container.top + dy > displayRect.top) {
                dy = (displayRect.top - container.top);
            } else if(container.bottom + dy < displayRect.bottom)
                dy = displayRect.bottom - container.bottom;
        } else dy=0;
        return new float[]{dx, dy};
    }

    private void refreshMatrix(){
        // Scaling first matters: scaling around midPoint can move the image off the window, and
        // centerMatrix then puts it back.
        applyMinScale(finalMatrix);
        centerMatrix(finalMatrix);
        invalidate();
    }

    private void applyMinScale(Matrix matrix) {
        if (minScaleType == 0)
            return;

        RectF container = mapCorners(matrix);
        // rw and rh give the image size relative to the window; hor is true when the image is
        // relatively wider.
        float rw = container.width() / displayRect.width();
        float rh = container.height() / displayRect.height();
        boolean hor = rw >= rh;
        // Type 1 enlarges only when the dominant side is short, making it fill the window, so the
        // whole image fits. Example: rw 0.5 and rh 0.25 give s=2, so rw becomes 1 and rh 0.5.
        if (minScaleType == 1) {
            if (hor && container.width() < displayRect.width()) {
                float s = 1 / rw;
                matrix.postScale(s, s, midPoint.x, midPoint.y);
            } else if (!hor && container.height() < displayRect.height()) {
                float s = 1 / rh;
                matrix.postScale(s, s, midPoint.x, midPoint.y);
            }
        } else if (minScaleType == 2) {
            if (hor && container.height() < displayRect.height()) {
                float s = 1 / rh;
                matrix.postScale(s, s, midPoint.x, midPoint.y);
            } else if (!hor && container.width() < displayRect.width()) {
                float s = 1 / rw;
                matrix.postScale(s, s, midPoint.x, midPoint.y);
            }
        } else if(minScaleType == 3){
            if((container.width()/container.height()) > (displayRect.width()/displayRect.height())){
                if(container.height()>=displayRect.height()){
                    float s = 1/rw;
                    matrix.postScale(s, s, midPoint.x, midPoint.y);
                }else {
                    float s = 1/rh;
                    matrix.postScale(s, s, midPoint.x, midPoint.y);
                }
            }else{
                if(container.width()<displayRect.width()){
                    float s = 1/rw;
                    matrix.postScale(s, s, midPoint.x, midPoint.y);
                }else{
                    float s = 1/rh;
                    matrix.postScale(s, s, midPoint.x, midPoint.y);
                }
            }
        }
    }

    private void centerMatrix(Matrix matrix){
        // Per axis: an image that fits is centred in the window, and a larger one is shifted just
        // enough to close any gap at one edge. Example: an image spanning 600..1400 over a window
        // 0..1080 fits (800 ≤ 1080) and gets dx = 540 − 1000 = −460.
        RectF container = mapCorners(matrix);
        float dx = 0;
        if(container.width() <= displayRect.width()){
            dx = displayRect.centerX() - container.centerX();
        } else {
            if(container.left > displayRect.left)
                dx = displayRect.left - container.left;
            else if(container.right < displayRect.right)
                dx = displayRect.right - container.right;
        }

        float dy=0;
        if(container.height() <= displayRect.height()) {
            dy = displayRect.centerY() - container.centerY();
        } else {
            if (container.top > displayRect.top) {
                dy = displayRect.top - container.top;
            } else if (container.bottom < displayRect.bottom) {
                dy = displayRect.bottom - container.bottom;
            }
        }
        matrix.postTranslate(dx, dy);
    }

    /**
     * Holds one listener; a new call replaces it, and null stops the notifications.
     */
    public void setListener(OnImageMovedListener listener) {
        this.listener = listener;
    }
}
