/*
 * Draws eight dots evenly spaced on a ring around the view's center. The four paints are cycled,
 * so dot i uses paint i % 4, and setColor gives all of them the same color. The geometry is
 * recomputed in onSizeChanged, and onMeasure replaces the measured size whenever setDesiredSize
 * has supplied two nonzero values.
 */
package cn.galvivo.ui.view.likebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.galvivo.util.AppUtil;

/**
 * Draws eight filled dots on a ring around the view center. Both radii are set with the size:
 * dotRadius dots on a ring that reaches the view's edge.
 */
public class DotsView extends View {

    private int centerX;
    private int centerY;
    private int desiredWidth = 0;
    private int desiredHeight = 0;
    /**
     * Holds the center x, and the ring radius is derived from it, so only the width sets the ring
     * size.
     */
    private float originX;

    private float orbitRadius = 0;
    private float circleRadius = 0;
    private float dotRadius;
    private final Paint[] dotPaints = new Paint[4];

    public DotsView(Context context) {
        super(context);
        initPaints();
    }

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public DotsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        for (int i = 0; i < dotPaints.length; i++) {
            dotPaints[i] = new Paint();
            dotPaints[i].setStyle(Paint.Style.FILL);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        centerX = w / 2;
        centerY = h / 2;
        originX = centerX;

        dotRadius = AppUtil.dp2px(5.0F);
        circleRadius = dotRadius;
        // For example, a width of 100 px with a 15 px dot gives a ring radius of 35, which puts
        // dot centers at x 15 and 85, so the dot edges reach 0 and 100.
        orbitRadius = originX - dotRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawDots(canvas);
    }

    private void drawDots(Canvas canvas) {
        // eight dots spaced 45 degrees apart around the center
        for (int i = 0; i < 8; i++) {
            // Converts i*45 degrees to radians; for i = 2 this is π/2, and because the y axis
            // points down, that dot sits directly below the center.
            double angle = i * 45 * Math.PI / 180;
            // The coordinate is truncated to a whole pixel toward zero.
            int x = (int) (centerX + orbitRadius * Math.cos(angle));
            int y = (int) (centerY + orbitRadius * Math.sin(angle));
            canvas.drawCircle(x, y, circleRadius, dotPaints[i % dotPaints.length]);
        }
    }

    public void setColor(int color) {
        for (int i = 0; i < dotPaints.length; i++) {
            dotPaints[i].setColor(color);
        }
        invalidate();
    }

    /**
     * The values only take effect in onMeasure when both are nonzero.
     */
    public void setDesiredSize(int desiredWidth, int desiredHeight) {
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // If either dimension is zero, the size measured by super is kept.
        if (desiredWidth != 0 && desiredHeight != 0) {
            setMeasuredDimension(desiredWidth, desiredHeight);
        }
    }

}
