/*
 * Draws a fixed-size horizontal slider for a 0–100 value: the track left of the thumb is in the
 * accent colour and the rest is white, with a ringed thumb and a percentage label above it.
 * Touches set the value from the x position and report old and new values to the listener, while
 * setProgress changes it silently.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;

public class VolumeSlider extends View {

    /**
     * Sizes in px converted from dp; the track runs from PADDING to PADDING + TRACK_WIDTH, and the
     * thumb and label are placed around HEIGHT / 2.
     */
    private static final int HEIGHT = AppUtil.dp2px(50);
    private static final int TRACK_WIDTH = AppUtil.dp2px(180);
    private static final int THUMB_HALF_HEIGHT = AppUtil.dp2px(7);
    private static final int THUMB_RADIUS = AppUtil.dp2px(5);
    private static final int PADDING = AppUtil.dp2px(20);
    private int progress = 30;
    private Paint linePaint = new Paint();
    private Paint arcPaint;
    private Paint textPaint;
    private RectF thumbRect;
    private ProgressListener progressListener;

    public VolumeSlider(Context context) {
        this(context, null);
    }

    public VolumeSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolumeSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setColor(Color.WHITE);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(6);
        arcPaint = new Paint();
        arcPaint.setColor(Color.WHITE);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(AppUtil.dp2px(4));
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(40);
        thumbRect = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's specs and is always the track plus both paddings wide by HEIGHT
        // high.
        setMeasuredDimension(TRACK_WIDTH + 2 * PADDING, HEIGHT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int oldProgress = progress;
        // Down, move and up all update the value, and x outside the track clamps to 0 or 100.
        // Example with a 180 dp track: a touch 90 dp past the left padding gives 50.
        if (event.getX() < PADDING) {
            progress = 0;
        } else if (event.getX() > TRACK_WIDTH + PADDING) {
            progress = 100;
        } else {
            progress = (int) ((event.getX() - PADDING) * 100 / TRACK_WIDTH);
        }
        // The listener is called even when the value did not change.
        if (this.progressListener != null) progressListener.onProgressChanged(oldProgress, progress);
        invalidate();
        // Returning true keeps move events arriving after the down.
        return true;
    }

    /**
     * Neither clamps nor notifies the listener; a value outside 0–100 draws the thumb off the
     * track.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer math: with a 180 dp track, progress 30 puts the thumb 54 dp from the left end.
        int x = TRACK_WIDTH * progress / 100;
        linePaint.setColor(getResources().getColor(R.color.v4_outstanding));
        canvas.drawLine(PADDING, HEIGHT / 2, PADDING + x, HEIGHT / 2, linePaint);
        linePaint.setColor(Color.WHITE);
        canvas.drawLine(PADDING + x, HEIGHT / 2, TRACK_WIDTH + PADDING, HEIGHT / 2, linePaint);
        // Bounds the ring, 7 dp each side of the thumb centre, which is stroked over the 5 dp
        // filled circle.
        thumbRect.left = (PADDING + x) - THUMB_HALF_HEIGHT;
        thumbRect.top = (HEIGHT / 2 - THUMB_HALF_HEIGHT);
        thumbRect.right = (PADDING + x) + THUMB_HALF_HEIGHT;
        thumbRect.bottom = (HEIGHT / 2 + THUMB_HALF_HEIGHT);
        linePaint.setColor(getResources().getColor(R.color.v4_outstanding));
        canvas.drawCircle(PADDING + x, HEIGHT/ 2, THUMB_RADIUS, linePaint);
        canvas.drawArc(thumbRect, 0, 360, false, arcPaint);
        // The label sits 15 dp left of the thumb centre and 12 dp above the track.
        canvas.drawText(progress + "%", x + PADDING - AppUtil.dp2px(15), HEIGHT / 2 - AppUtil.dp2px(12), textPaint);
    }

    public interface ProgressListener {
        void onProgressChanged(int oldProgress, int progress);
    }
}
