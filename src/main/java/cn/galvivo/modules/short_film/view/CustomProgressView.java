/*
 * Draws a download progress bar of fixed size: a percentage label that slides along the top, a
 * dark rounded track, the track bitmap revealed up to the progress width, and a glow bitmap riding
 * the leading edge. init derives all sizes once from the two drawable bitmaps and the text
 * metrics, and onMeasure forces the view to exactly that size. setProgress stores the value and
 * triggers onDraw.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.galvivo.R;

/**
 * @des 自定义形状下载进度
 */

public class CustomProgressView extends View {

    private Paint textPaint;
    private Bitmap bgBitmap;
    private Bitmap lightBitmap;
    private int progress;
    private Path clipPath;
    private RectF progressRect;
    private float textSize;
    private float percentTextSize;
    private float textOffsetY;
    private float textHeight;
    private RectF bgRect;
    private int measuredWidth;
    private int measuredHeight;
    private int baseY;

    public CustomProgressView(Context context) {
        super(context);
        init();
    }

    public CustomProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_bar_bg);
        lightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_bar_light);
        clipPath = new Path();
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        percentTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        textOffsetY = -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        textPaint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textHeight = fontMetrics.bottom - fontMetrics.top;
        // Top of the track: half the extra height of the glow bitmap plus the label's height,
        // nudged up by textOffsetY. For example a 40 px glow, a 20 px track and 22 px text with a
        // -5 px offset give 10 + 22 - 5 = 27, which leaves the track centred on the glow.
        baseY = (int) ((lightBitmap.getHeight() - bgBitmap.getHeight()) / 2 + textHeight + textOffsetY);
        measuredHeight = lightBitmap.getHeight() + baseY;
        measuredWidth = bgBitmap.getWidth();
        bgRect = new RectF(0, baseY, bgBitmap.getWidth(), bgBitmap.getHeight() + baseY);
        progressRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        float textWidth = textPaint.measureText(String.valueOf(progress));
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textHeight = fontMetrics.bottom - fontMetrics.top;

        textPaint.setTextSize(percentTextSize);
        float percentWidth = textPaint.measureText("%");

        // Slides the label so it starts at 0 for 0 percent and ends flush right at 100; with width
        // 300, a 20 px number and an 8 px sign, progress 50 gives (300 - 20 - 8) * 50 / 100 = 136.
        float textStart = (measuredWidth - textWidth - percentWidth) * progress / 100;
        textPaint.setTextSize(textSize);
        canvas.drawText(String.valueOf(progress),
                textStart, textHeight, textPaint);
        textPaint.setTextSize(percentTextSize);
        canvas.drawText("%", textStart + textWidth, textHeight, textPaint);

        canvas.save();
        textPaint.setColor(0xff191d21);
        textPaint.setStyle(Paint.Style.FILL);
        // textPaint is reused for the track fill, which is why onDraw resets its color to white
        // before drawing the label.
        canvas.drawRoundRect(bgRect, 100, 100, textPaint);

        canvas.restore();
        canvas.save();
        // Fill width in pixels, computed in double so progress 37 of a 300 px bar gives 111;
        // progress is expected in 0..100.
        int progressWidth = (int) (measuredWidth * progress / 100d);
        progressRect.set(0, baseY, progressWidth, bgBitmap.getHeight() + baseY);
        clipPath.reset();
        clipPath.addRoundRect(progressRect, 100, 100, Path.Direction.CW);
        // Clipping to the rounded rect keeps the bitmap's rounded end at the progress edge instead
        // of a square cut.
        canvas.clipPath(clipPath);
        canvas.drawBitmap(bgBitmap, 0, baseY, textPaint);

        canvas.restore();
        canvas.save();
        canvas.drawBitmap(lightBitmap, progressWidth - lightBitmap.getWidth(), this.textHeight + textOffsetY, textPaint);
        canvas.restore();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
