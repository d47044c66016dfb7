/*
 * Draws a horizontal track with two bitmap thumbs that bound a selected range on a progress scale,
 * labels each thumb with the mm:ss time of its bound, and draws a thin cursor for the current
 * position. onTouchEvent picks a thumb on ACTION_DOWN, turns finger movement into progress changes
 * using barWidth and maxProgress, and reports drag start and end through MusicControlCallback.
 * Track geometry is worked out on the first onDraw and then shared by drawing,
 * getMinProgressWidth, progressToWidth and the touch code. The setters store a value and call
 * postInvalidate, and the next onDraw moves the thumbs.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;

public class MusicControllerView extends View {

    private MusicControllerView.MusicControlCallback musicControlCallBack;

    public void setMusicControlCallBack(MusicControlCallback musicControlCallBack) {
        this.musicControlCallBack = musicControlCallBack;
    }

    /**
     * Used only by onMeasure, as spacing between the label row and the thumbs when the height is
     * not EXACTLY.
     */
    private int extraHeight = AppUtil.dp2px(20);//额外增加的高度
    private int bgColor; // 背景色
    private int progressColor; // 进度条颜色
    private int cursorColor; // 游标颜色
    private float barWidth; // 进度条宽度

    /**
     * Progress values are in the same units as maxProgress; progressLeft and progressRight bound
     * the selected range, and curProgress places the cursor.
     */
    private float maxProgress = 100;
    private float progressLeft = 0;
    private float progressRight = maxProgress;
    private float curProgress;

    /**
     * A zero canvasWidth tells onDraw that the geometry below has not been computed yet.
     */
    private int canvasWidth;
    private int canvasHeight;

    private Paint bgPaint;
    private Paint textPaint;
    private Paint.FontMetricsInt fontMetrics;

    private Bitmap leftThumb;
    private Bitmap rightThumb;

    /**
     * Written by onDraw and read by onTouchEvent for hit testing and for keeping the thumbs apart,
     * so they reflect the last drawn frame.
     */
    private float leftThumbX;
    private float rightThumbX;
    private float thumbY;

    private float halfThumbHeight; // 上下箭头高度一半
    private  int thumbWidth;   // 左右箭头宽度
    private  int thumbHeight;  // 上下箭头高度

    private float barTop;  // barRect的top位置
    private float barBottom; // barRect的bottom位置
    private float trackLeft; // barRect的left位置
    private float trackRight;// barRect的right位置
    private RectF barRect;
    private RectF progressRect;
    private RectF cursorRect;

    private boolean leftPressed;
    private boolean rightPressed;
    private  int activeColor = Color.parseColor("#f55a45");
    private  int inactiveColor = Color.parseColor("#8e9197");

    private int barInset = AppUtil.dp2px(4);  // 进度条的高度
    private int cornerRadius = AppUtil.dp2px(2);

    public MusicControllerView(Context context) {
        this(context, null);
    }

    public MusicControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint =  new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.v4_t5));
        fontMetrics = textPaint.getFontMetricsInt();
        barRect = new RectF();
        progressRect = new RectF();
        cursorRect = new RectF();

        leftThumb = BitmapFactory.decodeResource(getResources(), R.drawable.music_slider_left);
        rightThumb = BitmapFactory.decodeResource(getResources(), R.drawable.music_slider_right);
        // Width comes from the left bitmap and height from the right one, so both bitmaps are
        // treated as the same size.
        thumbWidth = leftThumb.getWidth();
        thumbHeight = rightThumb.getHeight();
        halfThumbHeight = thumbHeight / 2f;

        bgColor = Color.parseColor("#f2f2f2");
        progressColor = Color.parseColor("#f55a45");
        cursorColor = Color.parseColor("#dedede");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Computed once; a later change of size or padding does not update these values, because
        // canvasWidth stays non-zero.
        if (canvasWidth == 0) {
            canvasWidth = canvas.getWidth();
            canvasHeight = canvas.getHeight();
            // The usable track lies between the two thumb slots. With a 600px canvas, no padding
            // and 40px thumbs, barWidth is 520, which equals trackRight 560 minus trackLeft 40.
            barWidth = canvasWidth - getPaddingLeft() - getPaddingRight() - leftThumb.getWidth() * 2;
            trackLeft = getPaddingLeft() + thumbWidth;
            trackRight = canvasWidth - getPaddingRight() - thumbWidth;
            // The bar's bottom sits half a thumb above the bottom padding, moved down by
            // cornerRadius, so the bar lines up with the middle of the thumbs.
            barBottom = canvasHeight - getPaddingBottom() - halfThumbHeight + cornerRadius;
            barTop = barBottom - barInset;
        }

        barRect.set(trackLeft, barTop, trackRight, barBottom);
        bgPaint.setColor(bgColor);
        canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, bgPaint);

        bgPaint.setColor(progressColor);
        // This uses the same start as trackLeft. With progressLeft 25 of 100 and barWidth 520,
        // progressStart is 40 + 130 = 170. The highlighted rect is widened by 2dp on each side so
        // it runs under the thumbs.
        float progressStart = getPaddingLeft() + thumbWidth + progressToWidth(progressLeft);
        float progressEnd = trackLeft + progressToWidth(progressRight);
        progressRect.set(progressStart - AppUtil.dp2px(2), barTop, progressEnd + AppUtil.dp2px(2), barBottom);
        canvas.drawRect(progressRect, bgPaint);

        // The left thumb ends at the range start and the right thumb begins at the range end, so
        // the range sits between them.
        leftThumbX = progressStart - thumbWidth;
        // This works out to canvasHeight - paddingBottom - thumbHeight, so the thumbs rest on the
        // bottom padding.
        thumbY = barBottom - cornerRadius - halfThumbHeight;
        canvas.drawBitmap(leftThumb, leftThumbX, thumbY, bgPaint);

        if(leftPressed){
            textPaint.setColor(activeColor);
        }else{
            textPaint.setColor(inactiveColor);
        }
        // The baseline is the top padding plus half the font's line height plus 5px. The left
        // label starts at the left thumb's left edge.
        canvas.drawText(formatTime((int) progressLeft), leftThumbX, getPaddingTop() + (fontMetrics.bottom - fontMetrics.top) / 2 + 5, textPaint);

        rightThumbX = progressEnd;
        canvas.drawBitmap(rightThumb, rightThumbX, thumbY, bgPaint);

        if(rightPressed){
            textPaint.setColor(activeColor);
        }else{
            textPaint.setColor(inactiveColor);
        }
        String text = formatTime((int) progressRight);
        float measureText = textPaint.measureText(text);
        // The label is right-aligned to the right thumb's right edge by subtracting its measured
        // width.
        canvas.drawText(text, rightThumbX + thumbWidth - measureText, getPaddingTop() + (fontMetrics.bottom - fontMetrics.top) / 2 + 5, textPaint);

        bgPaint.setColor(cursorColor);
        // The cursor is clamped only on the right, to the right thumb's left edge, so it is never
        // drawn past the range end.
        float cursorStart = trackLeft + progressToWidth(curProgress);
        if(cursorStart > rightThumbX){
            cursorStart = rightThumbX;
        }

        // The cursor is 1dp wide and reaches 2dp above and below the bar.
        cursorRect.set(cursorStart, barTop - AppUtil.dp2px(2), cursorStart + AppUtil.dp2px(1), barBottom + AppUtil.dp2px(2));
        canvas.drawRect(cursorRect, bgPaint);

    }

    /**
     * The x of the previous touch event; each move's delta is measured from it.
     */
    float lastTouchX = 0;
    /**
     * The smallest gap allowed between the thumbs, in progress units.
     */
    public int minProgressSteps = 3;

    /**
     * @return 进度条最小的宽度，即两个拖动条之间的最小宽度
     */
    public float getMinProgressWidth(){
        // For example, 3 / 100 * 520 gives a 15.6px gap. When maxProgress is not positive, a fixed
        // 15dp is used instead.
        if(maxProgress > 0){
            return minProgressSteps * 1f / maxProgress * barWidth;
        }
        return AppUtil.dp2px(15);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so this view receives the rest of the gesture after ACTION_DOWN.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Clearing both flags on every down means a touch that misses both thumbs leaves
                // later moves ignored.
                leftPressed = false;
                rightPressed = false;

                float x = event.getX();
                float y = event.getY();
                // The hit area reaches 30dp above and below the thumb but only across the thumb's
                // own width. The left thumb is tested first, so it wins where the two overlap.
                if(y >= thumbY - AppUtil.dp2px(30) && y<= thumbY + thumbHeight + AppUtil.dp2px(30)){
                    if(x >= leftThumbX && x<= leftThumbX + thumbWidth){
                        // This stops scrolling parents from taking over the drag; it is released
                        // on ACTION_UP.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        DebugLog.debug("music_control_view --> action left down");
                        leftPressed = true;
                        lastTouchX = x;
                        if(musicControlCallBack != null){
                            musicControlCallBack.onSlideStart();
                        }

                    }else if(x >= rightThumbX && x<= rightThumbX + thumbWidth){
                        getParent().requestDisallowInterceptTouchEvent(true);
                        DebugLog.debug("music_control_view --> action right down");
                        rightPressed = true;
                        lastTouchX = x;
                        if(musicControlCallBack != null){
                            musicControlCallBack.onSlideStart();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(leftPressed || rightPressed){
                    DebugLog.debug("music_control_view --> action move");
                    float newX = event.getX();
                    float deltX = newX - lastTouchX;
                    float minProgSetpW = getMinProgressWidth();
                    // Caps the move so the left thumb's right edge stays minProgSetpW short of the
                    // right thumb. For example, with the edge at 200, rightThumbX 260 and a 15.6px
                    // gap, deltX is capped at 44.4.
                    if(leftPressed && leftThumbX + thumbWidth + deltX >= rightThumbX - minProgSetpW){
                        deltX = (rightThumbX - minProgSetpW) - leftThumbX - thumbWidth;
                    }
                    // This is the mirror cap for the right thumb: its left edge stays at least
                    // minProgSetpW right of the left thumb's right edge.
                    if(rightPressed && rightThumbX + deltX <= leftThumbX + thumbWidth + minProgSetpW){
                        deltX = (leftThumbX + thumbWidth + minProgSetpW) - rightThumbX;
                    }

                    // These clamps change only the stored lastTouchX, not this move's delta. A
                    // finger past the edge has its next delta measured from the padding edge.
                    if(leftPressed && newX <= getPaddingLeft()){
                        newX = getPaddingLeft();
                    }
                    if(rightPressed && newX >= canvasWidth - getPaddingRight()){
                        newX = canvasWidth - getPaddingRight();
                    }

                    if(deltX != 0){
                        // Pixels become progress in proportion to the track: 52px of a 520px bar
                        // with max 100 gives 10. The left bound stops at 0 and the right at
                        // maxProgress.
                        float deltProg = deltX / barWidth * maxProgress;
                        if(leftPressed){
                            progressLeft += deltProg;
                            if(progressLeft < 0 ){
                                progressLeft = 0;
                            }
                            setProgressLeft(progressLeft);
                        }else if(rightPressed){
                            progressRight += deltProg;
                            if(progressRight > maxProgress ){
                                progressRight = maxProgress;
                            }
                            setProgressRight(progressRight);
                        }
                    }
                    // Stored even when deltX is zero, so the next delta starts from this event.
                    lastTouchX = newX;
                }
                break;
            // Reports the final value of whichever thumb was dragged. The pressed flags stay set
            // until the next ACTION_DOWN, so that label keeps the active color.
            case MotionEvent.ACTION_UP:
                DebugLog.debug("music_control_view --> action up");
                if(musicControlCallBack != null){
                    if(leftPressed){
                        musicControlCallBack.onLeftSlideEnd(progressLeft);
                    }else if(rightPressed){
                        musicControlCallBack.onRightSlideEnd(progressRight);
                    }
                }

                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Maps progress to pixels along barWidth, e.g. 50 of 100 on a 520px bar gives 260. It returns
     * 0 when progress or maxProgress is 0.
     */
    public float progressToWidth(float progress){
        if(progress == 0 || maxProgress == 0 ){
            return 0;
        }
        return progress / maxProgress * barWidth;
    }

    /**
     * Pads minutes and seconds to two digits without rolling minutes into hours: 125 becomes
     * "02:05" and 3725 becomes "62:05".
     */
    private String formatTime(int second){
        String minute = second/60 + "";
        if(minute.length() == 1){
            minute = "0" + minute;
        }
        String sec = second % 60 + "";
        if(sec.length() == 1){
            sec = "0" + sec;
        }
        return minute +":"+ sec;
    }

    /**
     * Without EXACTLY, the width is padding plus 200dp. The height is padding plus the font's line
     * height, extraHeight and one thumb height, which is room for the label row above the thumbs.
     * AT_MOST is handled like UNSPECIFIED, so its limit is not applied.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        int width, height;
        if (wMode == MeasureSpec.EXACTLY) {
            width = wSize;
        } else {
            int iconWidth = AppUtil.dp2px(200);
            width = getPaddingLeft() + iconWidth + getPaddingRight();
        }
        if (hMode == MeasureSpec.EXACTLY) {
            height = hSize;
        } else {
            int iconHeight = thumbHeight;
            height = getPaddingTop() + (fontMetrics.bottom - fontMetrics.top) + extraHeight + iconHeight + getPaddingBottom();
        }
        setMeasuredDimension(width, height);
    }

    public float getCurProgress() {
        return curProgress;
    }

    /**
     * Uses postInvalidate, which can be called from outside the UI thread, such as from a playback
     * progress updater.
     */
    public void setCurProgress(float curProgress) {
        this.curProgress = curProgress;
        postInvalidate();
    }

    /**
     * Resets the right bound to the new maximum; the left bound is kept as it is.
     */
    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
        progressRight = maxProgress;
        postInvalidate();
    }

    public float getProgressLeft() {
        return progressLeft;
    }

    /**
     * Does no clamping. The touch handler clamps before calling this and the next setter.
     */
    public void setProgressLeft(float progressLeft) {
        this.progressLeft = progressLeft;
        postInvalidate();
    }

    public float getProgressRight() {
        return progressRight;
    }

    public void setProgressRight(float progressRight) {
        this.progressRight = progressRight;
        postInvalidate();
    }

    /**
     * onSlideStart fires when a thumb is pressed. The matching end method fires on ACTION_UP with
     * that thumb's final progress.
     */
    public interface MusicControlCallback{
        void onLeftSlideEnd(float progress);
        void onRightSlideEnd(float progress);
        void onSlideStart();
    }

}
