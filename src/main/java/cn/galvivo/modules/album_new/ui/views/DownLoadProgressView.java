/*
 * Shows a looping busy indicator of four rounded squares in a 2×2 grid, one drawn with the primary
 * paint and the others with the secondary paint. A ValueAnimator started from the constructor
 * advances a frame counter and posts redraws. onDraw picks the highlighted square from frame
 * modulo 4, so the highlight moves top-left, top-right, bottom-right, bottom-left. stopProgress
 * cancels and drops the animator, and a later startProgress builds a new one.
 */
package cn.galvivo.modules.album_new.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.galvivo.util.AppUtil;

/**
 * 下载进度
 */
public class DownLoadProgressView extends View {

    private Paint primaryPaint, secondaryPaint;
    /**
     * Step counter advanced by the animator listener; drawing uses only its value modulo 4.
     */
    private int frame = 0;
    private ValueAnimator animator;

    private RectF rectTopLeft = new RectF(), rectTopRight = new RectF(), rectBottomLeft = new RectF(), rectBottomRight = new RectF();

    public DownLoadProgressView(Context context) {
        this(context, null);
    }

    public DownLoadProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownLoadProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        primaryPaint = new Paint();
        secondaryPaint = new Paint();
        primaryPaint.setColor(Color.parseColor("#e6f55a45"));
        secondaryPaint.setColor(Color.parseColor("#80f55a45"));
        primaryPaint.setAntiAlias(true);
        secondaryPaint.setAntiAlias(true);
        primaryPaint.setStyle(Paint.Style.FILL);
        secondaryPaint.setStyle(Paint.Style.FILL);
        // 开始动画
        startProgress();
    }

    /**
     * Color.parseColor throws IllegalArgumentException for an unparseable string; no redraw is
     * requested here, so the new colors show on the next frame the animator triggers.
     */
    public void setColors(String primary, String secondary) {
        primaryPaint.setColor(Color.parseColor(primary));
        secondaryPaint.setColor(Color.parseColor(secondary));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        int radius = AppUtil.dp2px(2);
        int gap = AppUtil.dp2px(3);
        // Each cell is half the view size less half the gap; for w=h=40 and gap=6 the left cells
        // span 0–17 and the right cells 23–40, likewise vertically.
        rectTopLeft.set(0, 0, (w - gap) / 2, (h - gap) / 2);
        rectTopRight.set((w + gap) / 2, 0, w, (h - gap) / 2);
        rectBottomLeft.set(0, (h + gap) / 2, (w - gap) / 2, h);
        rectBottomRight.set((w + gap) / 2, (h + gap) / 2, w, h);

        if (frame % 4 == 0) {
            canvas.drawRoundRect(rectTopLeft, radius, radius, primaryPaint);
            canvas.drawRoundRect(rectTopRight, radius, radius, secondaryPaint);
            canvas.drawRoundRect(rectBottomLeft, radius, radius, secondaryPaint);
            canvas.drawRoundRect(rectBottomRight, radius, radius, secondaryPaint);
        } else if (frame % 4 == 1) {
            canvas.drawRoundRect(rectTopLeft, radius, radius, secondaryPaint);
            canvas.drawRoundRect(rectTopRight, radius, radius, primaryPaint);
            canvas.drawRoundRect(rectBottomLeft, radius, radius, secondaryPaint);
            canvas.drawRoundRect(rectBottomRight, radius, radius, secondaryPaint);
        } else if (frame % 4 == 2) {
            canvas.drawRoundRect(rectTopLeft, radius, radius, secondaryPaint);
            canvas.drawRoundRect(rectTopRight, radius, radius, secondaryPaint);
            canvas.drawRoundRect(rectBottomRight, radius, radius, primaryPaint);
            canvas.drawRoundRect(rectBottomLeft, radius, radius, secondaryPaint);
        } else if (frame % 4 == 3) {
            canvas.drawRoundRect(rectTopLeft, radius, radius, secondaryPaint);
            canvas.drawRoundRect(rectTopRight, radius, radius, secondaryPaint);
            canvas.drawRoundRect(rectBottomRight, radius, radius, secondaryPaint);
            canvas.drawRoundRect(rectBottomLeft, radius, radius, primaryPaint);
        }
    }

    public void startProgress() {
        // The first call creates and configures the animator; when one already exists, start() is
        // simply called on it again.
        if (animator == null) {
            animator = ValueAnimator.ofInt(0, 1000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                int lastValue;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    // The value moves linearly over 0..1000 in 50 s, about one unit per 50 ms, so
                    // requiring a change above 3 advances the frame roughly every 200 ms; the drop
                    // from 1000 back to 0 on each repeat also counts as a change.
                    if (Math.abs(lastValue - value) > 3) {
                        frame++;
                        postInvalidate();
                        lastValue = value;
                    }
                }
            });
            animator.setDuration(50000);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
        } else {
            animator.start();
        }
    }

    public void stopProgress() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        // Clearing the reference makes the next startProgress build a fresh animator and listener
        // instead of reusing this one.
        animator = null;
    }
}
