/*
 * Draws a loading spinner made of a faint full ring and a coloured arc whose ends are moved by a
 * chain of ValueAnimators. startAnimation resets both arc ends to the top of the circle (-90
 * degrees) and runs four timed phases: one starts at once and three are posted with delays of 75,
 * 550 and 845 ms. Each animator update writes startAngle and/or endAngle and calls postInvalidate,
 * and onDraw sweeps from startAngle by endAngle minus startAngle. The two angle fields are the
 * only state that the animator callbacks and drawing share, and each call runs the sequence
 * through once.
 */
package cn.galvivo.modules.av.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import cn.galvivo.util.AppUtil;

public class DownLoadWaitView extends View {
    private Context context;
    /**
     * Degrees in the Canvas.drawArc convention, with 0 at three o'clock and positive values
     * turning clockwise; animator callbacks write them and onDraw reads them.
     */
    private volatile int startAngle = 0;
    private volatile int endAngle = 0;
    private Paint paint;
    /**
     * Computed once for the class; it both insets the arc bounds and shrinks the background
     * circle's radius.
     */
    private static final int strokeWidth = AppUtil.dp2px(3);
    private RectF arcBounds = new RectF();

    public DownLoadWaitView(Context context) {
        super(context);
        initPaint(context);
    }

    public DownLoadWaitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public DownLoadWaitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        this.context = context;
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);

        // onDraw sets the colour again on every pass, so this value only lasts until the first
        // draw.
        paint.setColor(Color.parseColor("#fbca74"));
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Radius is half the width minus the stroke, so the ring ignores the height and fits best
        // in a square view.
        int circleRaidus = getWidth() / 2;
        int circleX = getWidth() / 2;
        int circleY = getHeight() / 2;

        // One Paint serves both shapes, so colour and style are reset before each draw.
        paint.setColor(Color.parseColor("#33000000"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);

        canvas.drawCircle(circleX, circleY, circleRaidus - strokeWidth, paint);

        // Insetting the bounds by strokeWidth on every side keeps the arc's stroke inside the view
        // edges.
        arcBounds.set(strokeWidth, strokeWidth,
                getWidth() - strokeWidth,
                getHeight() - strokeWidth);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#fbca74"));
        // The sweep is the gap between the two angles; after phase one, for example, start -90 and
        // end -54 give a 36-degree arc from the top.
        canvas.drawArc(arcBounds, startAngle, endAngle - startAngle, false, paint);
    }

    public void startAnimation() {
        startAngle = -90;
        endAngle = -90;
        // Phase one, over 80 ms: endAngle moves from -90 to -54 while startAngle stays at -90,
        // growing a 36-degree arc clockwise.
        final ValueAnimator grow = ValueAnimator.ofInt(0, 36);
        grow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int percentComplete = (int) animation.getAnimatedValue();
                endAngle = -90 + percentComplete;
                postInvalidate();
            }
        });
        grow.setDuration(80);
        grow.start();

        // Phase two, at 75 ms: two 480 ms animators run together; startAngle moves from -90 to
        // 126, and endAngle stays 36 plus the growth ahead of it, so the arc ends at 126 to 270,
        // which is 144 degrees.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                ValueAnimator decreaseStartAngle = ValueAnimator.ofInt(0, 216);
                decreaseStartAngle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int percentComplete = (int) animation.getAnimatedValue();
                        startAngle = -90 + percentComplete;
                        postInvalidate();
                    }
                });
                decreaseStartAngle.setDuration(480);
                decreaseStartAngle.setInterpolator(new AccelerateDecelerateInterpolator());
                decreaseStartAngle.start();

                ValueAnimator grow = ValueAnimator.ofInt(0, 108);
                grow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int percentComplete = (int) animation.getAnimatedValue();
                        endAngle = startAngle + 36 + percentComplete;
                        postInvalidate();
                    }
                });
                grow.setDuration(480);
                grow.setInterpolator(new AccelerateDecelerateInterpolator());
                grow.start();
            }
        }, 75);

        // Phase three, at 550 ms: both ends move by 144 over 300 ms, from -234/-90 to -90/54.
        // Since -234 and 126 are the same direction, as are -90 and 270, this carries on from
        // where phase two stopped.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                ValueAnimator increaseStartAngle = ValueAnimator.ofInt(0, 144);
                increaseStartAngle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int percentComplete = (int) animation.getAnimatedValue();
                        startAngle = -234 + percentComplete;
                        endAngle = -90 + percentComplete;
                        postInvalidate();
                    }
                });
                increaseStartAngle.setDuration(300);
                increaseStartAngle.setInterpolator(new LinearInterpolator());
                increaseStartAngle.start();
            }
        }, 550);

        // Phase four, at 845 ms: over 400 ms endAngle rolls from 54 to 270 while startAngle trails
        // it by a gap that shrinks from 144 to 0, so the arc closes to nothing at the top.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                ValueAnimator roll = ValueAnimator.ofInt(0, 216);
                roll.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int percentComplete = (int) animation.getAnimatedValue();
                        endAngle = 54 + percentComplete;
                        postInvalidate();
                    }
                });
                roll.setDuration(400);
                roll.start();

                ValueAnimator decrease = ValueAnimator.ofInt(144, 0);
                decrease.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int percentComplete = (int) animation.getAnimatedValue();
                        // Uses whatever endAngle the roll animator last wrote, so the two
                        // animators stay coupled through the field.
                        startAngle = endAngle - percentComplete;
                        postInvalidate();
                    }
                });
                decrease.setDuration(400);
                decrease.start();
            }
        }, 845);
    }
}
