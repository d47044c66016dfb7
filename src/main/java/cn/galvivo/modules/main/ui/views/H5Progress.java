/*
 * Draws a flat progress bar as a filled rectangle, drawn from the left edge, whose width is
 * progress / maxValue of the view's width. setProgress stores the value and requests a redraw.
 * When the parent doesn't fix a dimension, onMeasure falls back to 100dp by 3dp plus padding.
 */
package cn.galvivo.modules.main.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.galvivo.util.AppUtil;

public class H5Progress extends View {

    /**
     * Starts at 10 out of 100, so a newly shown bar already draws a short segment.
     */
    private int progress = 10;
    private int maxValue = 100;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bounds;

    public H5Progress(Context context) {
        this(context, null);
    }

    public H5Progress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public H5Progress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.parseColor("#f4e829"));
        paint.setStyle(Paint.Style.FILL);
        bounds = new RectF();
    }

    /**
     * postInvalidate may be called from any thread. The value is not clamped; 0 or less draws
     * nothing (see onDraw).
     */
    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress > 0) {
            bounds.left = 0;
            bounds.top = 0;
            // For example, progress 30 on a 600px view gives right = 30 / 100 × 600 = 180px. The
            // 1f makes the division floating point, so 30 / 100 is not truncated to 0.
            bounds.right = progress * 1f / maxValue * getWidth();
            bounds.bottom = getHeight();
            canvas.drawRect(bounds, paint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY takes the parent's size; any other mode gets 100dp wide (3dp tall for height)
        // plus the matching padding.
        int width = widthMode == MeasureSpec.EXACTLY
                ? widthSize
                : getPaddingLeft() + AppUtil.dp2px(100) + getPaddingRight();

        int height = heightMode == MeasureSpec.EXACTLY
                ? heightSize
                : getPaddingTop() + AppUtil.dp2px(3) + getPaddingBottom();
        setMeasuredDimension(width, height);
    }
}
