/*
 * Draws a mask over a video preview that either dims the whole view or, in crop mode, leaves an
 * outlined window four-thirds of the view width tall and dims the bands above and below it.
 * setCropMode and setClipOffset only store a value and invalidate. onDraw works out the window and
 * records its top edge as a fraction of view height, which getClipTop returns, so that value
 * reflects the most recent draw.
 */
package cn.galvivo.modules.album_new.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.galvivo.util.AppUtil;

public class CropVideoView extends View {

    private boolean cropEnabled;
    private Paint fillPaint;
    private Paint strokePaint;
    private RectF topRect;
    private RectF middleRect;
    private RectF bottomRect;
    private int cropIndex;
    private int clipOffset;
    /**
     * Fraction of view height above the crop window as of the last draw; -1 when crop mode is off
     * and before the first draw.
     */
    private double clipTop = -1;
    private Context context;

    private void initPaints(Context context) {
        this.context = context;
        topRect = new RectF();
        middleRect = new RectF();
        bottomRect = new RectF();
        fillPaint = new Paint();
        strokePaint = new Paint();
        fillPaint.setColor(Color.parseColor("#66000000"));
        strokePaint.setColor(Color.parseColor("#ffffff"));
        strokePaint.setStrokeWidth(AppUtil.dp2px(1));
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setAntiAlias(true);
        strokePaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public CropVideoView(Context context) {
        super(context);
        initPaints(context);
    }

    public CropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public CropVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    public void setCropMode(boolean enable, int cropIndex) {
        this.cropEnabled = enable;
        this.cropIndex = cropIndex;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (cropEnabled) {
            // Example with w=300, h=600: top=200 is the spare height, a quarter of it (50) sits
            // above the window by default, and the window ends at width=450, so it is 400 = 4w/3
            // tall.
            int top = (int) (h - w * 4.0 / 3);
            int abblockSpace = top / 4;
            int width = h - abblockSpace * 3;
            // Normal case where the shifted window lies wholly inside the view; with the example
            // numbers this holds for clipOffset strictly between -50 and 150.
            if (abblockSpace + clipOffset > 0 && width + clipOffset < h) {
                clipTop = (abblockSpace + clipOffset) * 1.0 / h;
                topRect.set(0, 0, w, abblockSpace + clipOffset);
                // The outline is inset by one dp horizontally so its stroke stays within the view.
                middleRect.set(AppUtil.dp2px(1), abblockSpace + clipOffset, w - AppUtil.dp2px(1), width + clipOffset);
                bottomRect.set(0, width + clipOffset, w, h);
                canvas.drawRect(topRect, fillPaint);
                canvas.drawRect(bottomRect, fillPaint);
                canvas.drawRect(middleRect, strokePaint);
            } else if (abblockSpace + clipOffset <= 0) {
                clipTop = 0;
                topRect.set(AppUtil.dp2px(1), 0, w - AppUtil.dp2px(1), h - top);
                middleRect.set(0, h - top, w, h);
                canvas.drawRect(middleRect, fillPaint);
                canvas.drawRect(topRect, strokePaint);
            } else if (width + clipOffset >= h) {
                clipTop = top * 1.0 / h;
                topRect.set(0, 0, w, top);
                middleRect.set(AppUtil.dp2px(1), top, w - AppUtil.dp2px(1), h);
                canvas.drawRect(topRect, fillPaint);
                canvas.drawRect(middleRect, strokePaint);
            }
        } else {
            // Without crop mode the whole view is dimmed.
            clipTop = -1;
            topRect.set(0, 0, w, h);
            canvas.drawRect(topRect, fillPaint);
        }
    }

    public void setClipOffset(int videoClipOffset) {
        clipOffset = videoClipOffset;
        invalidate();
    }

    public double getClipTop() {
        return clipTop;
    }
}
