/*
 * Draws a circular progress ring: a background ring, a thin outline along its outer edge, then an
 * arc that starts at the top and runs clockwise for sweepAngle degrees. setAngle turns any angle
 * into that sweep and triggers a redraw, and setColors replaces the background and progress
 * colours.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.galvivo.util.AppUtil;

public class HotProgressView extends View {
    private Paint bgPaint;
    private Paint progressPaint;
    private Paint glowPaint;
    /**
     * Fixed pixel sizes taken at construction; the ring does not scale with the view's size.
     */
    private int strokeWidth = AppUtil.dp2px(6);
    private int radius = AppUtil.dp2px(26);
    private int sweepAngle = 0;

    public HotProgressView(Context context) {
        this(context, null);
    }

    public HotProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HotProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        bgPaint = new Paint();
        progressPaint = new Paint();
        glowPaint = new Paint();

        // 默认颜色
        bgPaint.setColor(Color.parseColor("#4d10092B"));
        progressPaint.setColor(Color.parseColor("#FF4FDE"));
        glowPaint.setColor(Color.parseColor("#6652E3FF"));

        // 设置抗锯齿
        bgPaint.setAntiAlias(true);
        progressPaint.setAntiAlias(true);
        glowPaint.setAntiAlias(true);

        bgPaint.setStyle(Paint.Style.FILL);
        progressPaint.setStyle(Paint.Style.FILL);
        glowPaint.setStyle(Paint.Style.STROKE);
    }

    public void setColors(String start, String end) {
        bgPaint.setColor(Color.parseColor(start));
        progressPaint.setColor(Color.parseColor(end));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        getHeight();
        int centerX = width / 2;
        // centerY is taken from the width, so the ring is centred vertically only when the height
        // equals the width.
        int centerY = width / 2;

        // 背景圆环
        drawBackgroundCircle(canvas, centerX, centerY);

        // 外圈描边
        glowPaint.setStrokeWidth(2f);
        // Radius plus half the stroke puts the outline on the outer edge of the background ring;
        // the half is integer division.
        canvas.drawCircle(centerX, centerY, radius + strokeWidth / 2, glowPaint);

        // 主进度条
        drawProgressArc(canvas, centerX, centerY);
    }

    private void drawProgressArc(Canvas canvas, int centerX, int centerY) {
        // STROKE replaces the FILL set in initPaints on every draw; drawBackgroundCircle does the
        // same for bgPaint.
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        RectF rect = new RectF(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius
        );
        int startAngle = -90;
        canvas.drawArc(rect, startAngle, sweepAngle, false, progressPaint);
    }

    // 背景圆环
    private void drawBackgroundCircle(Canvas canvas, int centerX, int centerY) {
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(centerX, centerY, radius, bgPaint);
    }

    public void setAngle(int angle) {
        // 支持循环
        int circleCount = angle / 360;
        sweepAngle = angle % 360;
        if (circleCount > 0 && sweepAngle == 0) sweepAngle = 360;
        invalidate();
    }
}
