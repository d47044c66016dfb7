/*
 * Draws a fixed-size circle with a white pie slice whose sweep shows progress, treating each value
 * as one-shot. setProgress stores the value and callback and requests a redraw. onDraw paints the
 * slice, calls the callback around the painting and then resets progress to 0, so a later redraw
 * without a new setProgress call shows an empty circle.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.galvivo.util.AppUtil;

/**
 * 视频下载进度view，显示一个固定半径的圆，圆内颜色为黑色半透明
 * 此外，进度值还代表圆内弧度
 * 需要调用setProgress来显示进度，每次绘制后进度归零
 */
public class DownloadProgressCircleView extends View{

    private int progress = 0;
    private ProgressCallback callback;

    private Paint backgroundPaint;
    private Paint progressPaint;

    public static interface ProgressCallback{
        void onDrawStart();
        void onDrawEnd();
    }
    public static final int shadowColor = Color.parseColor("#B3000000");
    public static final int radius = AppUtil.dp2px(10);
    public DownloadProgressCircleView(Context context) {
        this(context,null);
    }

    public DownloadProgressCircleView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public DownloadProgressCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(shadowColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint();
        progressPaint.setColor(Color.WHITE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size is always a square of twice radius, whatever the parent's measure specs ask
        // for.
        setMeasuredDimension(radius * 2, 2 * radius);
    }

    public void setProgress(int progress, ProgressCallback callback){
        this.progress = progress;
        this.callback = callback;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 3.6 degrees per percent, so 25 gives a 90 degree quarter and 100 a full circle.
        int angle = (int) (progress * 3.6f);
        if (callback != null){
            callback.onDrawStart();
        }
        canvas.drawCircle(radius, radius, radius, backgroundPaint);
        // Starting at -90 puts the slice's origin at twelve o'clock, sweeping clockwise; useCenter
        // true fills it as a wedge.
        canvas.drawArc(0, 0, 2 * radius, 2 * radius, -90, angle, true, progressPaint);
        progress = 0;
        if (callback != null){
            callback.onDrawEnd();
        }

    }
}
