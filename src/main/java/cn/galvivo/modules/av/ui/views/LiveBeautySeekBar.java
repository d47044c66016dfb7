/*
 * Wraps a SeekBar whose position runs from 0 to 100 and maps it onto a caller-set range from 0 to
 * maxProgress, with a value label that follows the thumb. Touching or dragging shows the label and
 * moves it through updateLabelPosition, and releasing hides it. setProgress converts a value into
 * a position and flags the change so the label is hidden again. BeautySeekChangeListener receives
 * the same SeekBar callbacks, except that onProgressChanged passes the mapped value from
 * getRealProgress instead of the raw position.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;

public class LiveBeautySeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private TextView titleView;
    private SeekBar seekBar;
    private int maxLabelWidth;
    /**
     * Upper end of the caller's range; set it before setProgress so the conversion uses the right
     * scale.
     */
    private int maxProgress = 100;

    /**
     * Horizontal paddings and start offset used to place the label, converted from dp to pixels.
     */
    private int paddingStart = AppUtil.dp2px(8);
    private int paddingEnd = AppUtil.dp2px(8);
    private int startOffset = AppUtil.dp2px(20);
    private int endOffset = AppUtil.dp2px(20);

    private BeautySeekChangeListener listener;

    public LiveBeautySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LiveBeautySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.live_beauty_seek_bar, this, true);
        titleView = (TextView) findViewById(R.id.seek_bar_title);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setProgress(int progress) {
        progressSet = true;
        // Converts a value into a position, e.g. 50 with maxProgress 200 gives 25; the int cast
        // drops any fraction.
        seekBar.setProgress((int) (progress * 1.0f / maxProgress * 100));
    }

    public void setBeautySeekChangeListener(BeautySeekChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateLabelPosition();
        if (listener != null) {
            listener.onProgressChanged(seekBar, getRealProgress(), fromUser);
        }
        // A change made by setProgress still shows the label through updateLabelPosition above, so
        // the flag hides it right away. During user drags the label stays visible until
        // onStopTrackingTouch.
        if (progressSet) {
            progressSet = false;
            titleView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        updateLabelPosition();
        if (listener != null) {
            listener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        titleView.setVisibility(View.INVISIBLE);
        if (listener != null) {
            listener.onStopTrackingTouch(seekBar);
        }
    }

    // Shows the value label and centers it above the seek bar thumb
    private void updateLabelPosition() {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(String.valueOf(getRealProgress()));
        // This is the label's width from the last layout pass, since the new text has not been
        // measured yet.
        int width = titleView.getWidth();
        if (width > maxLabelWidth) {
            maxLabelWidth = width;
        }
        int currentWidth = seekBar.getWidth();
        int avaWidth = currentWidth - paddingStart - paddingEnd;
        float percent = (float) (seekBar.getProgress() * 1.0 / 100);
        // Centres the label on the thumb. With a 600 px bar, 16 px paddings, position 50 and a 40
        // px label, 0.5 * 568 - 20 = 264; adding 16 and a 40 px start offset gives a 320 px left
        // margin.
        int titleMargin = (int) (percent * avaWidth - width / 2.0f);
        titleMargin += paddingStart + startOffset;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        layoutParams.leftMargin = titleMargin;
        titleView.setLayoutParams(layoutParams);
    }

    private int lastProgress;
    private int realProgressCache;
    /**
     * Set by setProgress and cleared by the next onProgressChanged.
     */
    private boolean progressSet;

    // Maps the 0..100 seek bar position to 0..maxProgress, cached per position
    public int getRealProgress() {
        // The starting values 0 and 0 already match position 0.
        if (lastProgress == seekBar.getProgress()) {
            return realProgressCache;
        }
        lastProgress = seekBar.getProgress();
        DebugLog.debugTagged("seekbar", lastProgress + "");
        // E.g. position 25 with maxProgress 200 gives round(50.0) = 50.
        realProgressCache = Math.round(lastProgress * 1.0f / 100 * maxProgress);
        return realProgressCache;
    }

    /**
     * Callers implement all three SeekBar callbacks; onProgressChanged receives mapped values
     * rather than positions.
     */
    public interface BeautySeekChangeListener extends SeekBar.OnSeekBarChangeListener {

    }
}
