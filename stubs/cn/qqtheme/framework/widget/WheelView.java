/*
 * Stand-in for AndroidPicker (cn.qqtheme.framework, not on Maven Central): the wheel of text items a
 * picker turns, here on the platform NumberPicker.
 */
package cn.qqtheme.framework.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.widget.NumberPicker;

public class WheelView extends NumberPicker {
    public WheelView(Context context) {
        super(context);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setItems(String[] items, int selectedIndex) {
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(0, items.length - 1));
        setDisplayedValues(items.length == 0 ? null : items);
        setValue(Math.max(0, Math.min(selectedIndex, items.length - 1)));
    }

    public int getSelectedIndex() {
        return getValue();
    }

    public void setCycleDisable(boolean cycleDisable) {
        setWrapSelectorWheel(!cycleDisable);
    }

    public void setStyle(int textColor, int textSizeSp) {
        if (Build.VERSION.SDK_INT >= 29) {
            setTextColor(textColor);
            setTextSize(textSizeSp * getResources().getDisplayMetrics().scaledDensity);
        }
    }

    public void setDividerConfig(DividerConfig config) {
        if (Build.VERSION.SDK_INT >= 29 && config != null) {
            setSelectionDividerHeight(config.visible ? Math.max(1, (int) getResources().getDisplayMetrics().density) : 0);
        }
    }

    /**
     * The look of the lines around the selected item.
     */
    public static class DividerConfig {
        protected boolean visible = true;
        protected int color = Color.GRAY;
        protected int alpha = 220;
        protected float ratio;

        public DividerConfig setColor(int color) {
            this.color = color;
            return this;
        }

        public DividerConfig setAlpha(int alpha) {
            this.alpha = alpha;
            return this;
        }

        public DividerConfig setRatio(float ratio) {
            this.ratio = ratio;
            return this;
        }
    }
}
