/*
 * Shows a photo behind a crop frame with a 1704:960 shape that is centred vertically, shades the
 * strips above and below it, and draws a rule-of-thirds grid inside it. On every draw the bitmap
 * is scaled to just cover the frame for its rotation, and the largest drag offsets are worked out.
 * When touch is enabled, dragging moves the image only along the axis that has slack, clamped so
 * the frame stays covered. getCenterPoint turns the drag offset back into the bitmap coordinate
 * under the frame's centre.
 */
package cn.galvivo.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.galvivo.R;

/**
 * 照片编辑遮罩视图，显示裁剪区域与网格，并支持拖动图片<br/>
 */
public class PhotoEditMaskView extends View {

    private Paint bitmapPaint;
    private Paint coverPaint;
    private Paint gridPaint;
    private Rect topRect;
    private Rect cropRect;
    private Rect bottomRect;

    private Bitmap bitmap;
    /**
     * Only 0, 90, 180 and 270 are handled by fitImage and getCenterPoint; any other value gives a
     * zero origin size there and a centre at the bitmap's middle.
     */
    private int rotation = 0;
    /**
     * Set by fitImage on each draw, so any value set earlier is replaced.
     */
    private float scale = 1;
    /**
     * Drag offsets in screen pixels, applied after scaling and kept within plus or minus
     * maxOffsetX and maxOffsetY.
     */
    private float translateX = 0;
    private float translateY = 0;

    private boolean touchEnabled = false;
    /**
     * True when the rotated image is relatively wider than the crop frame, so its height fits the
     * frame and only horizontal dragging is possible.
     */
    private boolean scaleByHeight = false;
    private float baseX;
    private float baseY;
    private float maxOffsetX;
    private float maxOffsetY;
    private PointF lastTouch = new PointF();
    private Matrix imageMatrix;

    public PhotoEditMaskView(Context context) {
        super(context);
        initPaints(context);
    }

    public PhotoEditMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public PhotoEditMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }


    private void initPaints(Context context) {
        bitmapPaint = new Paint();
        coverPaint = new Paint();
        int coverColor = getResources().getColor(R.color.photo_edit_cover);
        coverPaint.setColor(coverColor);
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(2.0f);
        gridPaint.setColor(0x80FFFFFF);
        topRect = new Rect();
        cropRect = new Rect();
        bottomRect = new Rect();
        imageMatrix = new Matrix();
    }

    /**
     * 需要确定完整版拼图长宽比例: width:height = 1704:960<br/>
     * 根据屏幕计算剪切区域 topRect, cropRect, bottomRect
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int ratioWidth = 1704;
        int ratioHeight = 960;
        int areaWidth = canvas.getWidth();
        // Integer math, e.g. a 1080 px wide canvas gives 1080*960/1704 = 608 px.
        int areaHeight = areaWidth * ratioHeight / ratioWidth;
        int layoutHeight = canvas.getHeight();

        // 被裁剪掉的顶部高度与底部高度
        int crop = (layoutHeight - areaHeight) / 2;

        topRect.set(0, 0, areaWidth, crop);
        cropRect.set(0, crop, areaWidth, crop + areaHeight);
        bottomRect.set(0, crop + areaHeight, areaWidth, crop + areaHeight + crop); // 将下边框也计算上

        // 背景图中间切入区域，已自动缩放到合适大小
        if(bitmap != null) {
            fitImage(canvas);

            // Order matters: centre the bitmap, rotate and scale about the view centre, then add
            // the drag, so the drag is in screen pixels and matches the pixel limits from
            // fitImage.
            imageMatrix.reset();
            imageMatrix.postTranslate(baseX, baseY);
            imageMatrix.postRotate(rotation, canvas.getWidth() / 2, canvas.getHeight() / 2);
            imageMatrix.postScale(scale, scale, canvas.getWidth() / 2, canvas.getHeight() / 2);
            imageMatrix.postTranslate(translateX, translateY);

            canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);
        }

        canvas.drawRect(topRect, coverPaint);
        canvas.drawRect(bottomRect, coverPaint);

        drawGrid(canvas);

    }

    private void drawGrid(Canvas canvas) {
        // Two horizontal and two vertical lines split the crop frame into thirds; integer division
        // can move them by a pixel.
        canvas.drawLine(cropRect.left, cropRect.top + cropRect.height() / 3, cropRect.right, cropRect.top + cropRect.height() / 3, gridPaint);
        canvas.drawLine(cropRect.left, cropRect.top + cropRect.height() * 2 / 3, cropRect.right, cropRect.top + cropRect.height() * 2 / 3, gridPaint);

        canvas.drawLine(cropRect.left + cropRect.width() / 3, cropRect.top, cropRect.left + cropRect.width() / 3, cropRect.bottom, gridPaint);
        canvas.drawLine(cropRect.left + cropRect.width() * 2 / 3, cropRect.top, cropRect.left + cropRect.width() * 2 / 3, cropRect.bottom, gridPaint);
    }

    /**
     * 返回裁剪区域中心对应的图片坐标
     */
    public PointF getCenterPoint() {
        float x, y;
        switch (rotation) {
            case 0:
                // Dividing by scale turns the screen drag into bitmap pixels, and the sign flips
                // because moving the image one way moves the frame centre the other way across it.
                // E.g. rotation 0, translateY 50, scale 0.27 gives y of about -185.
                x = -translateX / scale;
                y = -translateY / scale;
                break;
            case 90:
                // The drag is rotated back into the bitmap's own axes so the result is in
                // unrotated bitmap coordinates.
                x = -translateY / scale;
                y = translateX / scale;
                break;
            case 180:
                x = translateX / scale;
                y = translateY / scale;
                break;
            case 270:
                x = translateY / scale;
                y = -translateX / scale;
                break;
            default:
                x = 0;
                y = 0;
                break;
        }

        // Offsets are measured from the bitmap centre, which sits under the frame centre when
        // there is no drag. This needs a bitmap to be set.
        PointF point = new PointF(x + bitmap.getWidth() / 2, y + bitmap.getHeight() / 2);
        System.out.println("bitmap width: " + bitmap.getWidth() + ", bitmap height: " + bitmap.getHeight()
                + ", x: " + point.x + ", y: " + point.y);
        return point;
    }

    /**
     * 根据旋转角度和比例，将图片放到指定区域内<br/>
     * 图片完全放到 cropRect 里面
     * @param canvas canvas
     */
    private void fitImage(Canvas canvas) {
        // Integer division centres the bitmap on the canvas before the matrix rotates and scales
        // it.
        baseX = (canvas.getWidth() - bitmap.getWidth()) / 2;
        baseY = (canvas.getHeight() - bitmap.getHeight()) / 2;

        int originWidth;
        int originHeight;
        switch (rotation) {
            case 0:
                originWidth = bitmap.getWidth();
                originHeight = bitmap.getHeight();
                break;
            case 90:
                // At 90 and 270 degrees the on-screen width is the bitmap's height.
                originWidth = bitmap.getHeight();
                originHeight = bitmap.getWidth();
                break;
            case 180:
                originWidth = bitmap.getWidth();
                originHeight = bitmap.getHeight();
                break;
            case 270:
                originWidth = bitmap.getHeight();
                originHeight = bitmap.getWidth();
                break;
            default:
                originWidth = 0;
                originHeight = 0;
                break;
        }

        // E.g. 4000x3000 at rotation 0 in a 1080x608 frame: 1.33 is not above 1.78, so it is
        // fitted by width. scale = 1080/4000 = 0.27, maxOffsetX = 0 and maxOffsetY = (810-608)/2 =
        // 101.
        scaleByHeight = 1.0f * originWidth / originHeight > 1.0f * cropRect.width() / cropRect.height();

        if (scaleByHeight) {
            // 根据高度比例适配
            scale = 1.0f * cropRect.height() / originHeight;
        } else {
            // 根据宽度比例适配
            scale = 1.0f * cropRect.width() / originWidth;
        }

        // Half of the scaled size beyond the frame is the furthest the image can move each way
        // before an edge shows; the axis that was fitted gives 0.
        maxOffsetX = (originWidth * scale - cropRect.width()) / 2;
        maxOffsetY = (originHeight * scale - cropRect.height()) / 2;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            // With touch off, events go to normal View handling and the image cannot be dragged.
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The first point for measuring move deltas. Returning true below keeps the later
                // events of the gesture coming here.
                lastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                getCenterPoint();
                break;
            case MotionEvent.ACTION_MOVE:
                if (scaleByHeight) {
                    // 左右平移
                    translateX += (event.getX() - lastTouch.x);
                    if (translateX > maxOffsetX) {
                        translateX = maxOffsetX;
                    } else if (translateX < -maxOffsetX) {
                        translateX = -maxOffsetX;
                    }
                } else {
                    // 上下平移
                    translateY += (event.getY() - lastTouch.y);
                    if (translateY > maxOffsetY) {
                        translateY = maxOffsetY;
                    } else if (translateY < -maxOffsetY) {
                        translateY = -maxOffsetY;
                    }
                }

                // Deltas are taken between successive events, so the drag follows the finger step
                // by step.
                lastTouch.set(event.getX(), event.getY());
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Scale and limits are worked out again for the new bitmap on the next draw.
        invalidate();
    }

    public int getRota() {
        return rotation;
    }

    public float getTranslateX() {
        return translateX;
    }


    public float getTranslateY() {
        return translateY;
    }

}
