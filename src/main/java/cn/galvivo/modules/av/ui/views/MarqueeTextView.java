/*
 * Scrolls a single line of text horizontally, one pixel per step. The view width is taken as the
 * screen width. On the first draw the text is measured once and the view is clamped to screen
 * width if the text overflows. The callback then learns whether it overflows, and a per-pixel step
 * delay is derived from setScrollDelay. While not stopped, run reposts itself until the scroll
 * passes the text end plus 5 dp of padding, then clamps there and reports onMarqueeEnd.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.galvivo.application.MyApplication;
import cn.galvivo.util.AppUtil;

public class MarqueeTextView extends TextView implements Runnable {
    /**
     * Starts true; run checks it after each step and does not repost while it is set.
     */
    private boolean stopped = true;
    private int viewWidth;
    private int textWidth;
    private boolean measured = false;
    private CharSequence originalText;
    private int scrollOffset;
    /**
     * Total scroll time in seconds; 0 keeps the default step delay of 5 ms.
     */
    private float scrollDelay;
    private int stepDelay = 5;
    private boolean overflow;
    private int padding;
    private MarqueeCallBack callBack;

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewWidth = MyApplication.getScreenRect().width();
        padding = AppUtil.dp2px(5);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        viewWidth = MyApplication.getScreenRect().width();
        padding = AppUtil.dp2px(5);
    }

    public void setCallBack(MarqueeCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Measuring happens only once. setScrollDelay and setCallBack must be called before the
        // first draw to take effect, and later text changes are not re-measured.
        if (!measured) {
            getTextWidth();
            measured = true;
        }
    }

    public void setScrollDelay(float second) {
        this.scrollDelay = second;
    }

    private void getTextWidth() {
        textWidth = (int) getPaint().measureText(getText().toString());
        overflow = textWidth >= viewWidth;
        if (overflow) {
            setWidth(viewWidth);
        }
        if (callBack != null) {
            callBack.onOverflowChecked(overflow);
        }
        if (scrollDelay != 0) {
            // Spreads the duration over one screen width of pixels. For example, 3 seconds on a
            // 1080 px screen gives 3000/1080 = 2 ms per step after truncation.
            stepDelay = (int) (scrollDelay * 1000 / viewWidth);
        }
    }

    @Override
    public void run() {
        // The step is applied before the stopped check, so a call made while stopped still moves
        // one pixel.
        scrollOffset++;
        scrollTo(scrollOffset, 0);
        if (stopped) {
            return;
        }
        // The end offset is textWidth - viewWidth + padding. For a 1500 px text on a 1080 px
        // screen with 10 px padding, scrolling stops at 430.
        if (getScrollX() > textWidth - viewWidth + padding) {
            scrollTo(textWidth - viewWidth + padding, 0);
            stop();
            if (callBack != null) {
                callBack.onMarqueeEnd();
            }
        } else {
            postDelayed(this, stepDelay);
        }
    }

    public void stop() {
        stopped = true;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Keeps only the first non-null text ever set.
        if (originalText == null) {
            originalText = text;
        }
    }

    public interface MarqueeCallBack {
        void onMarqueeEnd();

        void onOverflowChecked(boolean overflow);
    }
}
