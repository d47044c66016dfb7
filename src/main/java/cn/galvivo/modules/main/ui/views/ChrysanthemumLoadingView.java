/*
 * A spinner that draws mLineCount rounded strokes around the centre and animates them by changing
 * each stroke's alpha, without rotating the view. A ValueAnimator counts currentControl down from
 * mLineCount to 0 on repeat, and each change in that integer triggers a redraw. onDraw turns the
 * value into a per-stroke alpha, so the brightest stroke moves on by one position at each step.
 * The animator runs only while the view is visible: onVisibilityChanged creates it and cancels it.
 * Line length, width, colour, count, inner radius and cycle duration come from XML attributes,
 * with defaults.
 */
package cn.galvivo.modules.main.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;

public class ChrysanthemumLoadingView extends View {

    private Context mContext;
    private Paint mPaint;
    //内圆的半径
    private int mInnerRadius;
    /**
     * Value seen at the previous animator update, used to skip redraws while the integer value has
     * not changed.
     */
    private int lastControl;
    //旋转动画时长
    private int duration;
    //线段长度
    private int mLineLength;
    //线段颜色
    private int mLineColor;
    //线段宽度
    private int mLineWidth;
    //线段总条数
    private int mLineCount;
    //画笔旋转角度
    private int mAngleStep;
    //view的中心点
    private int mCenterX,mCenterY;
    //开启动画的控制变量
    private int currentControl;

    private ValueAnimator mValueAnimator;//渐变控制器


    public ChrysanthemumLoadingView(Context context) {
        this(context,null);
    }

    public ChrysanthemumLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs,0);

    }

    public ChrysanthemumLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext =context;
        //获取自定义属性值
        TypedArray array=context.obtainStyledAttributes(attrs, R.styleable.ChrysanthemumLoadingView);
        mLineLength = array.getDimensionPixelSize(R.styleable.ChrysanthemumLoadingView_lineLength, AppUtil.dp2px(10));
        mInnerRadius = array.getDimensionPixelSize(R.styleable.ChrysanthemumLoadingView_innerRadius, AppUtil.dp2px(15));
        mLineWidth = array.getDimensionPixelSize(R.styleable.ChrysanthemumLoadingView_lineWidth, AppUtil.dp2px(4));
        mLineColor = array.getColor(R.styleable.ChrysanthemumLoadingView_lineColor, Color.WHITE);
        mLineCount = array.getInteger(R.styleable.ChrysanthemumLoadingView_lineCount, 8);
        duration=array.getInteger(R.styleable.ChrysanthemumLoadingView_duration,1500);
        // Cycle durations at or below 500 ms are raised to 500 ms; the default is 1500 ms.
        if (duration<=500){
            duration=500;
        }
        // All attribute values are read before the TypedArray is recycled. The angle step that
        // follows uses integer division, so the default 8 lines give 45 degrees, and a line count
        // of 0 would throw ArithmeticException.
        array.recycle();

        //旋转角度=360°/线段数量
        mAngleStep = 360 / mLineCount;

        //控制变量的初始值为线段数
        currentControl=mLineCount;
        // Both start at the line count, which draws the same pattern as 0 because onDraw takes the
        // value modulo the line count.
        lastControl=mLineCount;
        //初始化画笔
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(mLineColor);
        mPaint.setStrokeWidth(mLineWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width,height;
        int widthMode= MeasureSpec.getMode(widthMeasureSpec);
        int heightMode=MeasureSpec.getMode(heightMeasureSpec);
        // Only a fixed size on both axes is honoured; any other mode, including wrap_content,
        // yields a 100 dp square. The centre is stored here for onDraw, so a draw before the first
        // measure would use 0,0.
        if (widthMode==MeasureSpec.EXACTLY&&heightMode==MeasureSpec.EXACTLY){
            width=MeasureSpec.getSize(widthMeasureSpec);
            height=MeasureSpec.getSize(heightMeasureSpec);
        }else {
            width= AppUtil.dp2px(100);
            height=width;
        }
        mCenterX=width/2;
        mCenterY=height/2;
        setMeasuredDimension(width,height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //依次绘制每条线段
        for (int i=1;i<=mLineCount;i++){
            //每次绘制前都旋转画布，避免重复旋转原来位置
            canvas.rotate(mAngleStep,mCenterX,mCenterY);
            // Alpha for stroke i is 255/n times ((currentControl + i) mod n). With 8 lines and
            // control 8, i=1 gives 32, i=7 gives 223 and i=8 gives 0, which is replaced by 255.
            // Stroke 8 is therefore brightest, stroke 7 next and stroke 1 faintest. When control
            // drops to 7, stroke 1 becomes the brightest. Rotations build up within one pass, so
            // stroke i sits i steps round from the top.
            int a= Math.round(255f/mLineCount*((currentControl+i)%mLineCount));
            if (a==0){
                a=255;
            }
            DebugLog.debugTagged("view","control = "+currentControl);
            DebugLog.debugTagged("view","a = "+a);
            // Setting alpha after the colour keeps the colour's RGB and changes only its
            // transparency for this stroke.
            mPaint.setAlpha(a);
            //画内圆与最大大圆的线条
            canvas.drawLine(mCenterX,mCenterY-mInnerRadius,mCenterX,mCenterY-mInnerRadius-mLineLength,mPaint);
        }
    }


    /**
     * 启动动画
     */
    private void startAnimation(){
        // An existing animator is kept, so repeated VISIBLE notifications do not stack animators.
        if (mValueAnimator!=null){
            return;
        }
        // Counting down from the line count to 0 over duration ms moves the bright stroke once
        // around the circle per cycle. RESTART jumps back to the line count, which draws the same
        // as 0, so the loop shows no jump.
        mValueAnimator=ValueAnimator.ofInt(mLineCount,0);
        mValueAnimator.setDuration(duration);
        mValueAnimator.setInterpolator(new LinearInterpolator());
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mValueAnimator.setRepeatMode(ValueAnimator.RESTART);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentControl=(int)animation.getAnimatedValue();
                // Updates arrive every frame, but the value changes only about n times per cycle,
                // so redraws happen only on a change.
                if (currentControl!=lastControl){
                    invalidate();
                }
                lastControl=currentControl;
            }
        });
        mValueAnimator.start();
    }
    /**
     * 停止动画
     */
    private void stopAnimation(){
        if (mValueAnimator!=null){
            mValueAnimator.cancel();
            mValueAnimator=null;
            // Resetting to the line count makes the next start begin from the same pattern as a
            // new view.
            currentControl=mLineCount;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any value other than VISIBLE stops and discards the animator; VISIBLE creates one if
        // none is running. changedView may be this view or one of its ancestors.
        if (visibility != VISIBLE){
            stopAnimation();
        }else {
            startAnimation();
        }
    }
}
