/*
 * Horizontal bar that fills from the left in proportion to progress out of maxProgress, paints the
 * rest grey, and draws a narrow marker at startProgress. setProgress stores the value and triggers
 * a redraw.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.galvivo.R;

public class CameraProgressView extends View {
    private int maxProgress = 100;
    private int startProgress = 0;
    private int progress = 0;

    private RectF progressRect, currentRect, remainRect;

    private Paint progressPaint, currentPaint, remainPaint;
    private float highlightWidth = 2;
    /**
     * Negative means not yet computed; onDraw sets it from the first drawn width and keeps it
     * afterwards.
     */
    private float highlightPosition = -1;

    public CameraProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        progressRect = new RectF();
        currentRect = new RectF();
        remainRect = new RectF();

        progressPaint = new Paint();
        progressPaint.setColor(getResources().getColor(R.color.express_topbar_color));
        currentPaint = new Paint();
        currentPaint.setColor(getResources().getColor(R.color.camera_progress_bar_mid_black));
        remainPaint = new Paint();
        remainPaint.setColor(getResources().getColor(R.color.camera_progress_bar_bg_gray));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if(highlightPosition < 0){
            // With startProgress at 0 the marker sits at x 0.
            highlightPosition = width * (startProgress * 1.0f / maxProgress);
        }

        float pos = width * (progress * 1.0f / maxProgress);

        progressRect.set(0, 0, pos, height);
        canvas.drawRect(progressRect, progressPaint);
        remainRect.set(pos, 0, width, height);
        canvas.drawRect(remainRect, remainPaint);

        // The marker is drawn only where it lies past the filled part. E.g. width 500, progress
        // 50: pos is 250, and a 2px marker at 0 spans -1..1, so highlightEnd 1 is not past 250 and
        // nothing is drawn.
        pos = Math.max(highlightPosition - highlightWidth / 2, pos);
        float highlightEnd = highlightPosition + highlightWidth / 2;
        if(highlightEnd > pos){
            currentRect.set(pos, 0, highlightEnd, height);
            canvas.drawRect(currentRect, currentPaint);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
