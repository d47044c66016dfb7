/*
 * Shows a bitmap behind a dimmed mask with a clear circular or square window, and lets the user
 * drag and pinch it to choose a crop. The window is displayRect: the largest area with the
 * standardWidth by standardHeight aspect ratio, centred in the view. The bitmap can be placed in
 * two ways: bitmapMatrix positions it in standard coordinates, and currentMatrix positions it in
 * view pixels. getMatrixByStandardMatrix and getStandardMatrixBySelf convert one into the other.
 * Touch gestures rebuild currentMatrix from a snapshot taken when the gesture starts, and
 * releasing a finger runs fitScale and then centerMatrix to snap the image back into the window.
 */
package cn.galvivo.ui.view;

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

import cn.galvivo.util.AppUtil;
import cn.galvivo.util.PointTransformUtil;

public class UserIconEditImageView extends View implements View.OnTouchListener {

  // 0 不调整缩放，1 按较大比例的边适配，2 按较小比例的边铺满
  int scaleMode = 2;
  /**
   * 0 means no gesture, 1 means a one-finger drag, and 2 means a two-finger pinch, as set in
   * onTouch.
   */
  int touchMode = 0;
  /**
   * startMatrix is copied from currentMatrix when a gesture starts; each move resets currentMatrix
   * to it and applies the total offset, so small errors do not build up over moves.
   */
  Matrix currentMatrix = new Matrix();
  Matrix startMatrix = new Matrix();

  Point center;
  int radius;
  PointF topLeft;
  PointF topRight;
  PointF bottomLeft;
  PointF bottomRight;
  PointF[] corners;
  Rect displayRect;
  Rect cropRect;

  /**
   * Maps bitmap pixels into a standardWidth by standardHeight space that is independent of the
   * view size; it is also recomputed from currentMatrix on resize.
   */
  Matrix bitmapMatrix;
  int standardWidth = 640;
  int standardHeight = 640;
  int viewWidth;
  int viewHeight;
  PointF startPoint = new PointF();
  PointF midPoint = new PointF();
  /**
   * Finger distance when the pinch started; dividing the current distance by it gives the zoom
   * factor.
   */
  float startSpacing = 1;
  Bitmap bitmap;
  int backgroundColor = Color.parseColor("#676767");
  int maskColor = Color.parseColor("#80000000");

  Paint defaultPaint;
  Paint shadowPaint;
  Paint bitmapPaint;
  Paint linePaint;
  Paint clearPaint;
  Paint borderPaint = new Paint();

  Rect topBarRect;
  Rect bottomBarRect;

  private boolean squareMode = false;
  private OnMoveListener listener;

  public UserIconEditImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (isInEditMode()) {
      return;
    }
    setOnTouchListener(this);

    defaultPaint = new Paint();
    shadowPaint = new Paint();
    shadowPaint.setColor(Color.parseColor("#c0000000"));
    bitmapPaint = new Paint();
    bitmapPaint.setAntiAlias(true);
    linePaint = new Paint();
    linePaint.setStrokeWidth(2);
    linePaint.setColor(0x80ffffff);

    clearPaint = new Paint();
    clearPaint.setColor(Color.TRANSPARENT);
    clearPaint.setXfermode(
        new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    borderPaint.setColor(Color.WHITE);
    borderPaint.setStrokeWidth(AppUtil.dp2px(1));
    borderPaint.setStyle(Paint.Style.STROKE);
  }

  /**
   * The standard size must be set first, because setBitmap reads the displayRect that layoutRects
   * builds from it.
   */
  public void setImage(Bitmap bitmap, Matrix matrix, int standardWidth, int standardHeight) {
    setStandardSize(standardWidth, standardHeight);
    setBitmap(bitmap, matrix);
  }

  private void setStandardSize(int standardWidth, int standardHeight) {
    this.standardWidth = standardWidth;
    this.standardHeight = standardHeight;

    layoutRects();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    viewWidth = getMeasuredWidth();
    viewHeight = getMeasuredHeight();

    // Converts the user's current placement back to standard space before the rects change, so a
    // resize keeps it; an empty displayRect is skipped because the zoom would divide by zero.
    if (bitmap != null && displayRect != null && displayRect.width() > 0) {
      bitmapMatrix = getStandardMatrixBySelf();
    }
    layoutRects();
    if (bitmap != null) {
      // Maps the standard placement into the new displayRect.
      getMatrixByStandardMatrix();
    }
  }

  private void setBitmap(Bitmap bitmap, Matrix matrix) {
    this.bitmap = bitmap;
    this.bitmapMatrix = matrix;

    // The four bitmap corners are mapped through a matrix to find where the image lies on screen;
    // see getMappedBounds.
    topLeft = new PointF(0, 0);
    topRight = new PointF(bitmap.getWidth(), 0);
    bottomLeft = new PointF(0, bitmap.getHeight());
    bottomRight = new PointF(bitmap.getWidth(), bitmap.getHeight());
    corners = new PointF[]{topLeft, topRight, bottomLeft, bottomRight};

    getMatrixByStandardMatrix();
    invalidate();
  }

  /**
   * Example: standardWidth 640, displayRect 320 wide at left 0 and top 420. zoom = 0.5, so the
   * standard point (640, 0) maps to (320, 420).
   */
  private void getMatrixByStandardMatrix() {
    float zoom = displayRect.width() * 1.0f / standardWidth;
    currentMatrix = new Matrix();
    currentMatrix.postConcat(bitmapMatrix);
    currentMatrix.postScale(zoom, zoom);
    currentMatrix.postTranslate(displayRect.left, displayRect.top);
  }

  /**
   * Inverse of getMatrixByStandardMatrix. It removes the displayRect offset and then scales by
   * standardWidth / displayRect width. With 640 and 320 it scales by 2.
   */
  public Matrix getStandardMatrixBySelf() {
    Matrix matrix = new Matrix();

    float zoom = standardWidth * 1.0f / displayRect.width();
    matrix.postConcat(currentMatrix);
    matrix.postTranslate(-displayRect.left, -displayRect.top);
    matrix.postScale(zoom, zoom);

    return matrix;
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (isInEditMode()) {
      return;
    }

    canvas.drawColor(backgroundColor);

    if (bitmap != null) {
      canvas.drawBitmap(bitmap, currentMatrix, bitmapPaint);
    }

    if (center != null) {
      int c = 31;
      // The offscreen layer keeps the CLEAR paint from erasing the bitmap drawn underneath, so
      // only the mask colour is punched out.
      canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, c);
      canvas.drawColor(maskColor);
      if (squareMode) {
        canvas.drawRect(cropRect, clearPaint);
        canvas.drawRect(cropRect, borderPaint);
      } else {
        canvas.drawCircle(center.x, center.y, radius, clearPaint);
      }
    }
  }


  /**
   * Example: a 1080x1920 view with a 640x640 standard gives viewRatio 0.5625 < 1, so the rect
   * spans the full width. height = 1080, top = (1920-1080)/2 = 420, displayRect =
   * (0,420,1080,1500), center = (540,960), radius = 540.
   */
  private void layoutRects() {
    float viewRatio = viewWidth * 1.0f / viewHeight;
    float fragmentRatio = standardWidth * 1.0f / standardHeight;
    boolean fullWidth = viewRatio < fragmentRatio;

    if (fullWidth) {
      int top, right, bottom;
      top = viewWidth;
      int height = (int) (viewWidth * 1.0f / fragmentRatio);
      right = viewWidth;
      top = (viewHeight - height) / 2;
      bottom = viewHeight - top;
      displayRect = new Rect(0, top, right, bottom);

      // 计算边距矩形
      topBarRect = new Rect(0, 0, viewWidth, top - 1);
      bottomBarRect = new Rect(0, bottom + 1, viewWidth, viewHeight);
    } else {
      int left, right, bottom;
      right = viewHeight;
      int width = (int) (viewHeight * 1.0f * fragmentRatio);
      bottom = viewHeight;
      left = (viewWidth - width) / 2;
      right = viewWidth - left;
      displayRect = new Rect(left, 0, right, bottom);
      // 计算边距矩形
      topBarRect = new Rect(0, 0, left - 1, viewHeight);
      bottomBarRect = new Rect(right + 1, 0, viewWidth, viewHeight);
    }

    cropRect = new Rect(
        displayRect.left, displayRect.top, displayRect.right, displayRect.bottom);
    center = new Point(
        (displayRect.left + displayRect.right) / 2, (displayRect.top + displayRect.bottom) / 2);
    // Half of the shorter side, so the circle always fits inside displayRect.
    radius = Math.min(displayRect.width() / 2, displayRect.height() / 2);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Until a bitmap is set, events are consumed but have no effect.
    if (corners == null) {
      return true;
    }
    // ACTION_MASK removes the pointer index bits, so the POINTER_DOWN and POINTER_UP cases match
    // for any finger.
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        startMatrix.set(currentMatrix);
        startPoint.set(event.getX(), event.getY());
        touchMode = 1;
        break;
      case MotionEvent.ACTION_UP:
      // Lifting any finger ends the gesture and snaps the image; a remaining finger does nothing
      // until a new ACTION_DOWN.
      case MotionEvent.ACTION_POINTER_UP:
        touchMode = 0;
        applyConstraints();
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        startSpacing = getSpacing(event);
        // Fingers 10px apart or closer do not start a pinch, which avoids huge ratios from a
        // near-zero startSpacing.
        if (getSpacing(event) > 10f) {
          startMatrix.set(currentMatrix);
          setMidPoint(midPoint, event);
          touchMode = 2;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (listener != null) {
          listener.onMove();
        }
        if (touchMode == 1) {
          // 平移
          float dx = event.getX() - startPoint.x;
          float dy = event.getY() - startPoint.y;

          // The bounds come from startMatrix and the offset is measured from startPoint, so the
          // clamp always applies to the whole drag so far.
          float[] ds = constrainTranslation(dx, dy, startMatrix);
          currentMatrix.set(startMatrix);
          currentMatrix.postTranslate(ds[0], ds[1]);
        } else if (touchMode == 2) {
          // 缩放
          float newSpacing = getSpacing(event);
          if (newSpacing > 10f) {
            currentMatrix.set(startMatrix);
            // Example: the fingers start 200px apart and are now 300px apart, so the image is
            // scaled 1.5x around midPoint from its starting placement.
            float newScale = newSpacing / startSpacing;
            currentMatrix.postScale(newScale, newScale, midPoint.x, midPoint.y);
          }
        }
        break;
      default:
        break;
    }
    invalidate();
    return true;
  }

  /**
   * Maps the four corners and takes their axis-aligned bounding box, which stays correct for any
   * matrix.
   */
  private RectF getMappedBounds(Matrix matrix) {
    return PointTransformUtil.getBounds(
        PointTransformUtil.transformPoints(corners, matrix));
  }


  private float getSpacing(MotionEvent event) {
    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return (float) Math.sqrt(x * x + y * y);
  }

  private void setMidPoint(PointF point, MotionEvent event) {
    float x = event.getX(0) + event.getX(1);
    float y = event.getY(0) + event.getY(1);
    point.set(x / 2, y / 2);
  }

  public Matrix getFinalMatrix() {
    return currentMatrix;
  }

  // ========== 边界

  public float[] constrainTranslation(float dx, float dy, Matrix matrix) {
    RectF rect = getMappedBounds(matrix);
    if (rect.width() > displayRect.width()) {
      if (rect.left + dx >= displayRect.left) {
        dx = displayRect.left - rect.left; // 不允许左边平移
      } else if (rect.right + dx <= displayRect.right) {
        dx = displayRect.right - rect.right; // 不允许右边平移
      }
    } else {
      dx = 0;
    }

    if (rect.height() > displayRect.height()) {
      if (rect.top + dy > displayRect.top) {
        dy = displayRect.top - rect.top; // 不允许下边平移
      } else if (rect.bottom + dy < displayRect.bottom) {
        dy = displayRect.bottom - rect.bottom; // 不允许上边平移
      }
    } else {
      dy = 0;
    }

    return new float[]{dx, dy};
  }


  private void applyConstraints() {
    // Scaling first lets centerMatrix position the image using its final size.
    fitScale(currentMatrix);
    centerMatrix(currentMatrix);
    invalidate();
  }

  /**
   * Mode 2 scales until both sides cover the window. Example: 540x810 bounds over 1080x1080 give
   * scaleW 0.5 and scaleH 0.75. Width is the smaller ratio and is short, so the image scales by 2
   * to 1080x1620. The pivot is the last pinch midpoint, or (0,0) if there has been no pinch.
   */
  private void fitScale(Matrix newMatrix) {
    if (scaleMode == 0) {
      return;
    }
    RectF rect = getMappedBounds(newMatrix);
    float scaleW = rect.width() * 1.0f / displayRect.width();
    float scaleH = rect.height() * 1.0f / displayRect.height();
    boolean base_w = scaleW >= scaleH;

    if (scaleMode == 1) {
      if (base_w && rect.width() < displayRect.width()) {
        // 以宽度为基准
        scaleW = 1 / scaleW;
        newMatrix.postScale(scaleW, scaleW, midPoint.x, midPoint.y);
      } else if (!base_w && rect.height() < displayRect.height()) {
        // 以高度为基准
        scaleH = 1 / scaleH;
        newMatrix.postScale(scaleH, scaleH, midPoint.x, midPoint.y);
      }
    } else if (scaleMode == 2) {
      if (base_w && rect.height() < displayRect.height()) {
        // 以宽度为基准
        scaleH = 1 / scaleH;
        newMatrix.postScale(scaleH, scaleH, midPoint.x, midPoint.y);
      } else if (!base_w && rect.width() < displayRect.width()) {
        // 以高度为基准
        scaleW = 1 / scaleW;
        newMatrix.postScale(scaleW, scaleW, midPoint.x, midPoint.y);
      }
    }
  }

  /**
   * An image dimension that fits inside the window is centred on it; a larger one only has its
   * gaps closed by pulling the nearer edge back to the window edge.
   */
  private void centerMatrix(Matrix newMatrix) {
    RectF rect = getMappedBounds(newMatrix);

    float dx = 0;
    float dy = 0;

    if (rect.width() <= displayRect.width()) {
      dx = displayRect.centerX() - rect.centerX();
    } else {
      if (rect.left > displayRect.left) {
        dx = displayRect.left - rect.left;
      } else if (rect.right < displayRect.right) {
        dx = displayRect.right - rect.right;
      }
    }

    if (rect.height() <= displayRect.height()) {
      dy = displayRect.centerY() - rect.centerY();
    } else {
      if (rect.top > displayRect.top) {
        dy = displayRect.top - rect.top;
      } else if (rect.bottom < displayRect.bottom) {
        dy = displayRect.bottom - rect.bottom;
      }
    }

    newMatrix.postTranslate(dx, dy);
  }

  public void setListener(OnMoveListener listener) {
    this.listener = listener;
  }

  public void setSquareMode(boolean squareMode) {
    this.squareMode = squareMode;
  }

  public interface OnMoveListener {
    void onMove();
  }
}
