/*
 * Draws progress either as a ring with a clockwise arc from the top or, when circular is false, as
 * a rectangle outline traced clockwise from its top-left corner, with an optional centred
 * percentage. Colours, sizes, max and style come from XML attributes in the constructor. onDraw
 * derives centre, radius and perimeter from size and padding, caching bounds and perimeter on the
 * first draw. setProgress clamps the value and schedules a redraw with postInvalidate, so it can
 * be called off the UI thread.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;

public class RoundProgressBar extends View {

    /**
     * 画笔对象
     */
    private Paint paint=new Paint();
    /**
     * Built on the first onDraw and reused afterwards; a later size or padding change does not
     * rebuild them.
     */
    private RectF rectBounds;
    private RectF arcBounds;
    private Path progressPath;
    /**
     * Rectangle perimeter in px; 0 means not yet computed, and once set it, rectWidth and
     * rectHeight stay fixed.
     */
    private int  pathLength;
    private int  rectWidth;
    private int  rectHeight;

    /**
     *  圆环的颜色
     */
    private int roundColor;

    /**
     *  圆环进度的颜色
     */
    private int progressColor;

    /**
     *  中间进度百分比的字符串的颜色
     */
    private int textColor;

    /**
     *  中间进度百分比的字符串的字体大小
     */
    private float textSize;
    /**
     * Size for the % sign; an attribute value of 0 or none makes it equal textSize.
     */
    private float percentTextSize;

    /**
     *  圆环的宽度
     */
    private float roundWidth;

    /**
     *  最大进度
     */
    private int max;

    /**
     *  当前进度
     */
    private int progress;

    /**
     *  进度的风格，实心或者空心
     */
    private int style;

    private boolean circular;

    /**
     * 是否显示中间的进度
     */
    private boolean textDisplayable;

    public static final int STROKE = 0;//空心风格
    public static final int FILL = 1;//实心风格

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Unset attributes fall back to a red ring, green progress and text, 15 px text, 5 px ring
        // width, max 100, text shown, STROKE style and circular shape.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        //初始化自定义的参数值     
        roundColor = array.getColor(R.styleable.RoundProgressBar_roundColor, 0xFFFF0000);
        progressColor = array.getColor(R.styleable.RoundProgressBar_roundProgressColor, 0xFF00FF00);
        textColor = array.getColor(R.styleable.RoundProgressBar_textColor, 0xFF00FF00);
        textSize = array.getDimension(R.styleable.RoundProgressBar_textSize, 15);
        percentTextSize = array.getDimension(R.styleable.RoundProgressBar_percentTextSize, 0);
        roundWidth = array.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
        max = array.getInteger(R.styleable.RoundProgressBar_max, 100);
        textDisplayable = array.getBoolean(R.styleable.RoundProgressBar_textDisplayable, true);
        style = array.getInt(R.styleable.RoundProgressBar_style, 0);
        circular = array.getBoolean(R.styleable.RoundProgressBar_circular, true);

        if (percentTextSize == 0) {
            percentTextSize = textSize;
        }

        array.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // The canvas may be larger than the view, so width and height are capped at the view's own
        // size.
        if (width > getWidth()) {
            width = getWidth();
        }
        if (height > getHeight()) {
            height = getHeight();
        }

        int centreX = getPaddingLeft() + (width-getPaddingLeft()-getPaddingRight())/2;
        int centreY = getPaddingTop() + (height-getPaddingTop()-getPaddingBottom())/2;
        // The stroke is centred on the radius, so half of it is subtracted to keep the ring inside
        // the padding: 100 px square, 10 px padding and 6 px stroke give centre 50 and radius 40 -
        // 3 = 37.
        int  radius = (int) (Math.min(centreX - getPaddingLeft(), centreY - getPaddingTop()) - roundWidth / 2); //圆环的半径

        //画最外层的大圆环
        paint.setColor(roundColor); //设置圆环的颜色
        paint.setStyle(Paint.Style.STROKE); //设置空心
        paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        paint.setAntiAlias(true);  //消除锯齿 

        //圆形绘制圆环，否则绘制矩形边框
        if (circular) {
            canvas.drawCircle(centreX, centreY, radius, paint); //画出圆环 
        } else {
            if (rectBounds == null) {
                rectBounds = new RectF(getPaddingLeft() + roundWidth / 2, getPaddingTop() + roundWidth / 2,
                        width - getPaddingRight() - roundWidth / 2, height - getPaddingBottom() - roundWidth / 2);
            }
            canvas.drawRect(rectBounds, paint);
        }

        /**
         * 画进度百分比
         */
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        Typeface tf = Typeface.DEFAULT;
        paint.setTypeface(tf);


        paint.setTextSize(percentTextSize);
        float percentWidth = paint.measureText("%");
        paint.setTextSize(textSize);
        // The percent is truncated: progress 37 of 120 gives 30. The number is measured at
        // textSize and the % at its own size, and their sum centres the pair.
        int percent = (int)(((float)progress / (float)max) * 100);
        float textWidth = paint.measureText(percent+"")+percentWidth;

        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        if (textDisplayable && style == STROKE) {
            paint.setTextSize(textSize);
            // Subtracting half the font box height and its negative top puts the text's middle on
            // centreY; the % reuses these textSize metrics so both share a baseline.
            canvas.drawText(percent + "", centreX - textWidth/2, centreY - (fontMetricsInt.bottom - fontMetricsInt.top)/2 - fontMetricsInt.top, paint); //画出进度百分比

            paint.setTextSize(percentTextSize);
            canvas.drawText("%", centreX + textWidth/2 - percentWidth, centreY - (fontMetricsInt.bottom - fontMetricsInt.top)/2 - fontMetricsInt.top, paint);//画出%符号
        }


        /** 
         * 画圆弧 ，画圆环的进度
         */
        //设置进度是实心还是空心
        paint.setColor(progressColor);  //设置进度的颜色

        if (circular) {
            if (arcBounds == null) {
                arcBounds = new RectF(centreX - radius, centreY - radius, centreX + radius, centreY + radius);
            }

            if (style == FILL) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // Integer sweep from -90 degrees (12 o'clock), clockwise: progress 25 of 100 gives
                // 90 degrees. FILL draws a pie wedge through the centre.
                canvas.drawArc(arcBounds, -90, 360 * progress / max, true, paint);  //根据进度画圆弧
            } else {
                paint.setStrokeWidth(roundWidth);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawArc(arcBounds, -90, 360 * progress / max, false, paint);  //根据进度画圆弧
            }
        } else {
            paint.setStrokeWidth(roundWidth);
            paint.setStyle(Paint.Style.STROKE);

            if (progressPath == null) {
                progressPath = new Path();
            }
            progressPath.reset();

            // Computed once from the padded size: a 100 x 50 rectangle gives 300.
            if (pathLength == 0) {
                rectWidth = width - getPaddingLeft() - getPaddingRight();
                rectHeight = height - getPaddingTop() - getPaddingBottom();
                pathLength = (rectWidth + rectHeight)*2;
            }
            int progLength = (int) ((float) pathLength*1.0f *progress/max);

            // The path runs along the top, then down the right, back along the bottom and up the
            // left, adding each edge only once the one before is full. With 100 x 50 at 50% (150
            // px): the whole top, then 50 px down the right, no bottom.
            progressPath.moveTo(getPaddingLeft(),getPaddingTop()+roundWidth/2);
            progressPath.lineTo(progLength > rectWidth? width - getPaddingRight() - roundWidth/2 : getPaddingLeft()+progLength,getPaddingTop()+roundWidth/2);

            if (progLength > rectWidth) {
                int rightLength = progLength - rectWidth;
                if (rightLength>rectHeight) {
                    rightLength = (int) (rectHeight - roundWidth/2);
                }
                progressPath.lineTo(width - getPaddingRight() -roundWidth/2,getPaddingTop()+rightLength);
            }

            if (progLength > rectWidth + rectHeight) {
                int bottomLength = progLength - rectWidth - rectHeight;
                if (bottomLength>rectWidth) {
                    bottomLength = (int) (rectWidth-roundWidth/2);
                }
                progressPath.lineTo(width - getPaddingRight() - bottomLength, height - getPaddingBottom() -roundWidth/2);
            }

            if (progLength > 2*rectWidth + rectHeight) {
                // On the left edge the end point rises as progress grows: its y is paddingTop plus
                // the length still undrawn, reaching the top at full progress.
                progressPath.lineTo(getPaddingLeft()+roundWidth/2, getPaddingTop()+pathLength-progLength);
            }

            canvas.drawPath(progressPath,paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modelWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modelHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int width = sizeWidth;
        int height = sizeHeight;
        // Without an exact size, including wrap_content, the view asks for 30 dp plus padding in
        // that direction.
        if (modelWidth != MeasureSpec.EXACTLY) {
            width = getPaddingLeft() + AppUtil.dp2px(30) + getPaddingRight();
        }
        if (modelHeight != MeasureSpec.EXACTLY) {
            height = getPaddingTop() + AppUtil.dp2px(30) + getPaddingBottom();
        }
        setMeasuredDimension(width, height);
    }

    public synchronized int getMax() {
        return max;
    }

    /**
     * 设置进度的最大值
     * @param max
     */
    public synchronized void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        // Stored without a redraw; the next invalidate picks it up.
        this.max = max;
    }

    /**
     * 获取进度.需要同步
     * @return
     */
    public synchronized int getProgress() {
        return progress;
    }

    /**
     * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步
     * 刷新界面调用postInvalidate()能在非UI线程刷新
     * @param progress
     */
    public synchronized void setProgress(int progress) {
        // Negative values throw; values above max are stored as max, so 150 with max 100 becomes
        // 100.
        if(progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if(progress > max) {
            progress = max;
        }
        if(progress <= max) {
            this.progress = progress;
            postInvalidate();
        }

    }

    /**
     * 是否显示中间的百分比
     * @param textDisplayable
     */
    public void setTextIsDisplayable(boolean textDisplayable) {
        this.textDisplayable = textDisplayable;
        postInvalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        // This and the setters below only store the value; it shows on the next redraw, since none
        // invalidates.
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        // percentTextSize keeps its earlier value, so the % sign no longer follows textSize.
        this.textSize = textSize;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        // Bounds cached on the first draw keep the old stroke inset.
        this.roundWidth = roundWidth;
    }
}
