/*
 * Draws a white ring arc with a triangle bitmap centred inside it, and animates both from nothing.
 * playAnimation resets both values, then drives the arc sweep and the triangle scale with two
 * animators. Each animator frame redraws through onDraw.
 */
package cn.galvivo.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;

/**
 * 关注直播，从无到有的动画
 */
public class FollowLivePlayView extends View {

    private Paint strokePaint;//描图形边框
    private Paint bitmapPaint;
    private int sweepAngle = 0;//扇形圆弧角度
    /**
     * Both the arc radius and the stroke width are set in dp, so the icon keeps its size across
     * screen densities.
     */
    private int arcRadius = AppUtil.dp2px(12.0F);//圆弧半径
    /**
     * Starts at 0 so nothing of the triangle is drawn until playAnimation runs.
     */
    private float scale = 0;
    private Bitmap triangleBitmap;

    public FollowLivePlayView(Context context) {
        this(context, null);
    }

    public FollowLivePlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FollowLivePlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        triangleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.home_live_note_triangle);
        initPaints();
    }


    private void initPaints() {
        strokePaint = new Paint();
        bitmapPaint = new Paint();
        strokePaint.setColor(Color.parseColor("#ffffff"));
        bitmapPaint.setColor(Color.parseColor("#ffffff"));
        strokePaint.setAntiAlias(true);
        bitmapPaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(AppUtil.dp2px(2.0F));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        int center_x = w / 2;
        int center_y = h / 2;

        // The arc box is a square of side 2 x arcRadius around the view centre, independent of the
        // view's own size.
        RectF rectArc = new RectF(center_x - arcRadius, center_y - arcRadius, center_x + arcRadius, center_y + arcRadius);
        // The arc starts at -55 degrees (up and to the right) and grows clockwise; a sweep of 320
        // leaves a 40-degree gap.
        canvas.drawArc(rectArc, -55, sweepAngle, false, strokePaint);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The scaled size is needed to centre the bitmap. Example: a 40-pixel-wide bitmap at scale
        // 0.5 is 20 wide, so the canvas shifts to center_x - 10.
        int triangleWidth = (int) (triangleBitmap.getWidth() * scale);//缩放后triangle的宽度
        int triangleHeight = (int) (triangleBitmap.getHeight() * scale);
        // The matrix scales the bitmap about the canvas origin, so moving the origin is what
        // places it in the centre.
        canvas.translate(center_x - triangleWidth / 2, center_y - triangleHeight / 2);//注意三角形的位置也要相应调整
        canvas.drawBitmap(triangleBitmap, matrix, bitmapPaint);
    }

    public void playAnimation() {
        scale = 0;
        sweepAngle = 0;
        // The arc starts already at 100 degrees and grows to 320 over 300 ms.
        ValueAnimator va = ValueAnimator.ofInt(100, 320);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepAngle = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        va.setDuration(300);
        va.start();

        // The triangle overshoots to 1.2 and settles at 1.0. It begins 100 ms later, so it stays
        // hidden (scale 0) for that first 100 ms.
        ValueAnimator triangleAnimator = ValueAnimator.ofFloat(0.1f, 1.2f, 1.0f);
        triangleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        triangleAnimator.setDuration(300);
        triangleAnimator.setStartDelay(100);
        triangleAnimator.start();
    }
}
