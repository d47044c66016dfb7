/*
 * Draws a grey ring, a white arc clockwise from the top for progress out of maxProgress, and the
 * percentage text in the centre. setProgress redraws on the UI thread, and
 * setProgressNotInUiThread posts the redraw from another thread.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.galvivo.util.AppUtil;

public class CircleProgressView extends View {
    private int maxProgress = 100;
    /**
     * Starts at 30, so the view shows 30% before the first setProgress call.
     */
    private int progress = 30;

    /**
     * Shared text size, converted from dp once when the class loads.
     */
    private final static int textSize = AppUtil.dp2px(14);
    /**
     * Ring stroke width in pixels; the ring rect is inset by half of it so the whole stroke stays
     * inside the view.
     */
    private final int ringPadding = 10;
    private final int ringGap = 2;

    private final RectF ringRect;
    private final Paint ringPaint;
    private final Context context;


    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        ringRect = new RectF();
        ringPaint = new Paint();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int oval_height = getWidth();
        int mOval_width = getHeight();
        // Uses the smaller side for both, so the ring is a circle anchored at the top-left. E.g. a
        // 300x200 view gives a 200x200 box.
        if (oval_height != mOval_width) {
            oval_height = Math.min(oval_height, mOval_width);
            mOval_width = oval_height;
        }

        ringPaint.setAntiAlias(true);
        canvas.drawColor(Color.TRANSPARENT);//画布透明
        ringPaint.setStrokeWidth(ringPadding);//画笔尺寸
        ringPaint.setStyle(Paint.Style.STROKE);
        //画笔初始位置
        ringRect.left = ringPadding / 2;
        ringRect.top = ringPadding / 2;
        ringRect.right = oval_height - ringPadding / 2;
        ringRect.bottom = mOval_width - ringPadding / 2;
        ringPaint.setColor(Color.parseColor("#4b4b4b"));
        //画个灰圈
        canvas.drawArc(ringRect, -90, 360, false, ringPaint);
        //画进度圈
        ringPaint.setColor(Color.WHITE);
        // Sweep in degrees: progress 25 of 100 gives 90, a quarter turn from the top.
        canvas.drawArc(ringRect, -90, (float) progress / maxProgress * 360, false, ringPaint);

        //写进度
        ringPaint.setStrokeWidth(ringGap);
        String te = progress + "%";
        ringPaint.setTextSize(textSize);
        int textWidth = (int) ringPaint.measureText(te, 0, te.length());
        //居中
        ringPaint.setStyle(Paint.Style.FILL);
        // x centres the measured text width; y puts the baseline half the text size below the
        // centre, which roughly centres the digits vertically.
        canvas.drawText(te, oval_height / 2 - textWidth / 2, mOval_width / 2 + textSize / 2, ringPaint);
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    /**
     * Does not redraw; the new maximum shows on the next draw.
     */
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * NOte:非UI线程中使用
     */
    public void setProgressNotInUiThread(int progress) {
        this.progress = progress;
        this.postInvalidate();
    }
}
