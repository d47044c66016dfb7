/*
 * A flat horizontal progress bar that fills the left part of the view with the progress colour and
 * the rest with the background colour, driven by a 0 to 100 value. Colours and the starting value
 * come from XML attributes; setProgress changes the value and schedules a redraw.
 */
package cn.galvivo.modules.main.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.galvivo.R;

public class CloudProgressBar extends View {
    //默认属性
    private static final int DEFAULT_PROGRESS_COLOR= Color.parseColor("#FFCC00");
    private static final int DEFAULT_BACKGROUND_COLOR=Color.parseColor("#E6E6E6");
    private Paint progressPaint;
    private Paint backgroundPaint;
    private RectF progressRect;
    private RectF backgroundRect;
    //最终属性值
    private int progress=0;
    /**
     * Start at -1 but are overwritten in the three-argument constructor, which the other
     * constructors call.
     */
    private int progressColor=-1;
    private int backgroundColor=-1;

    public CloudProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray=context.obtainStyledAttributes(attrs,R.styleable.CloudProgressBar);
        progressColor=typedArray.getColor(R.styleable.CloudProgressBar_progressColor,DEFAULT_PROGRESS_COLOR);
        backgroundColor=typedArray.getColor(R.styleable.CloudProgressBar_progressBackgroundColor,DEFAULT_BACKGROUND_COLOR);
        // The attribute defaults to 30 and is clamped into 0..100 here.
        progress=typedArray.getInteger(R.styleable.CloudProgressBar_progress,30);
        if (progress<0){
            progress=0;
        }
        if (progress>100){
            progress=100;
        }
        typedArray.recycle();

        progressPaint=new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setAntiAlias(true);

        backgroundPaint=new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);

        progressRect=new RectF();
        backgroundRect=new RectF();
    }

    public CloudProgressBar(Context context) {
        this(context,null);
    }

    public CloudProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width=this.getWidth();
        int height=this.getHeight();

        // Progress is a percentage of the current width; for example, 30 on a 200 px view gives a
        // 60 px fill. Multiplying by 1f first keeps the division in float, so small values are not
        // truncated to 0.
        float progressWidth=1f*progress/100*width;
        //绘制进度条
        progressRect.set(0,0,progressWidth,height);
        //绘制背景
        backgroundRect.set(progressWidth,0,width,height);

        // The background starts where the fill ends, so the two rectangles meet at the fill edge
        // and together cover the whole width.
        canvas.drawRect(progressRect,progressPaint);
        canvas.drawRect(backgroundRect,backgroundPaint);
    }

    public void setProgress(int progress) {
        // The value is stored as given, and the bar is drawn with it on the next frame.
        this.progress = progress;
        invalidate();
    }
}
