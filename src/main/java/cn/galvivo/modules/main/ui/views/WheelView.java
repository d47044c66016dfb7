package cn.galvivo.modules.main.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.widget.NumberPicker;

import java.util.List;

/**
 * One wheel of a picker: a scrolling column of texts with the selected one in the middle.
 */
public class WheelView extends NumberPicker {
    private final Paint dividerPaint = new Paint();
    private WheelViewStyle dividerStyle;

    public WheelView(Context context) {
        super(context);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setWillNotDraw(false);
        dividerPaint.setStrokeWidth(2);
    }

    /**
     * Shows the items; the selection stays on the same index where it can.
     */
    public void setItems(List<String> items, int selectedIndex) {
        int index = Math.max(0, Math.min(selectedIndex, items.size() - 1));
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(0, items.size() - 1));
        setDisplayedValues(items.toArray(new String[0]));
        setValue(index);
    }

    /**
     * Draws the lines around the selected item in the style's colour.
     */
    public void setDividerStyle(WheelViewStyle style) {
        dividerStyle = style;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setSelectionDividerHeight(0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dividerStyle == null) return;
        dividerPaint.setColor(Color.argb(dividerStyle.alpha, Color.red(dividerStyle.color),
                Color.green(dividerStyle.color), Color.blue(dividerStyle.color)));
        float inset = getWidth() * dividerStyle.ratio / 2;
        float top = getHeight() / 3f, bottom = getHeight() * 2 / 3f;
        canvas.drawLine(inset, top, getWidth() - inset, top, dividerPaint);
        canvas.drawLine(inset, bottom, getWidth() - inset, bottom, dividerPaint);
    }

    /**
     * The look of the divider lines: colour, alpha (0-255) and how far they reach (0 = full
     * width).
     */
    public static class WheelViewStyle {
        int color = 0xff83cde6;
        int alpha = 220;
        float ratio = 0.1f;

        public void setColor(int color) {
            this.color = color;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public void setRatio(float ratio) {
            this.ratio = ratio;
        }
    }
}
