/*
 * Draws a segmented progress bar in onDraw: a light gray rounded track filling the whole view, a
 * red rounded fill whose width is progress out of total, and thin pale 1dp dividers marking each
 * completed step inside the fill. The total and progress fields drive everything, and when total
 * is zero or less only the track is drawn. One paint object is shared by all shapes, and its color
 * is set again before each shape.
 */
package cn.galvivo.modules.main.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.galvivo.util.AppUtil;

/**
 * @desc 进度条
 */

public class NewUserTaskProgressView extends View {
    private Context context;
    /**
     * These rectangles are reused on every draw, so onDraw allocates no new rectangles.
     */
    private RectF backgroundRect = new RectF();
    private RectF progressRect = new RectF();
    private RectF dividerRect = new RectF();
    private Paint paint;
    private int total;
    private int progress;

    public NewUserTaskProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NewUserTaskProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        backgroundRect.set(0, 0, w, h);
        paint.setColor(Color.parseColor("#f2f2f2"));
        canvas.drawRoundRect(backgroundRect, AppUtil.dp2px(2), AppUtil.dp2px(2), paint);

        if (total > 0) {
            // Width scales linearly; for example, width 300, progress 2 and total 5 give a 120 px
            // fill.
            float progressW = (w * 1.0f * progress) / total;
            paint.setColor(Color.parseColor("#f55a45"));
            progressRect.set(0, 0, progressW, h);
            canvas.drawRoundRect(progressRect, AppUtil.dp2px(2), AppUtil.dp2px(2), paint);

            // With a non-negative width, a positive fill width also means progress is above zero,
            // so the division below is never by zero.
            if (progressW > 0) {
                // thin dividers between the completed steps
                float perW = progressW / progress;
                // One step width per completed unit; in the 120 px example perW is 60, so progress
                // 2 draws one divider at x = 60, since the loop stops before the fill's right
                // edge.
                for (int i = 1; i < progress; i++) {
                    paint.setColor(Color.parseColor("#ffbab1"));
                    dividerRect.set(perW * i, 0, perW * i + AppUtil.dp2px(1), h);
                    canvas.drawRect(dividerRect, paint);
                }
            }
        }
    }

    /**
     * Anti-aliasing keeps the rounded corners smooth, and FILL paints solid shapes.
     */
    private void init(final Context context){
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }
}
