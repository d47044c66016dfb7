/*
 * Draws a pill-shaped progress bar: a translucent black track across the whole view, and over it a
 * fill from the left edge. The fill's width is the progress fraction of the current width. It uses
 * a two-colour top-to-bottom gradient that is rebuilt on each draw from the current height.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class DiamondProgressView extends View {
    private Paint bgPaint, progressPaint;
    private Context context;
    private int[] gradientColors;
    private int viewWidth, viewHeight;//view's width and height
    private Shader gradient;
    private int progressWidth;
    private float progress;

    public DiamondProgressView(Context context) {
        this(context, null);
    }

    public DiamondProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiamondProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaint(context);
    }

    private void initPaint(Context context) {
        this.context = context;
        bgPaint = new Paint();
        progressPaint = new Paint();
        bgPaint.setColor(Color.parseColor("#80000000"));//bg color
        gradientColors = new int[]{Color.parseColor("#fb937b"), Color.parseColor("#f55a45")};//linear gradient colors
        bgPaint.setAntiAlias(true);
        progressPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);
        progressPaint.setStyle(Paint.Style.FILL);
    }

    private RectF bgRect = new RectF();
    private RectF progressRect = new RectF();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        viewWidth = getWidth();
        viewHeight = getHeight();
        // Width is truncated to whole pixels, so 0.333 on a 100 px view gives 33 px; progress 0
        // gives an empty rectangle and no visible fill.
        progressWidth = (int) (viewWidth * progress);
        bgRect.set(0, 0, viewWidth, viewHeight);
        progressRect.set(0, 0, progressWidth, viewHeight);
        //create linear gradient
        gradient = new LinearGradient(0, 0, 0, viewHeight, gradientColors, null, Shader.TileMode.CLAMP);
        progressPaint.setShader(gradient);

        // The radius is half the height in integer division, so 21 px gives 10, which rounds both
        // ends of the track and the fill.
        canvas.drawRoundRect(bgRect, viewHeight / 2, viewHeight / 2, bgPaint);
        canvas.drawRoundRect(progressRect, viewHeight / 2, viewHeight / 2, progressPaint);
    }

    /**
     * Progress is clamped to [0, 1] and scaled by the view's width at each draw. For example, 0.5
     * on a 200 px view gives 100 px.
     */
    public void setProgress(float progress) {
        if (progress > 1) {
            progress = 1;
        } else if (progress < 0) {
            progress = 0;
        }
        this.progress = progress;
        // invalidate only schedules a redraw; the new value takes effect in onDraw.
        invalidate();
    }
}
