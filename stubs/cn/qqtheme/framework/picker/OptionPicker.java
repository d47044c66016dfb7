/*
 * Stand-in for AndroidPicker (cn.qqtheme.framework, not on Maven Central): a bottom dialog with a
 * header (the caller's view, if given) above a wheel of options; the caller reads the option the
 * wheel stands on.
 */
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import cn.qqtheme.framework.widget.WheelView;

public class OptionPicker {
    private final Activity activity;
    private final String[] items;
    private int selectedIndex;
    private View headerView;
    private boolean cycleDisable;
    private boolean canceledOnTouchOutside = true;
    private WheelView.DividerConfig dividerConfig;
    private boolean topLineVisible = true;
    private int topLineColor = 0xFFDDDDDD;
    private int topLineHeight = 1;
    private int backgroundColor = 0xFFFFFFFF;
    private int textColor = 0xFF0288CE;
    private int textSize = 16;
    private float weightWidth;
    private int offset = 3;
    private float lineSpaceMultiplier = 2f;
    private OnOptionPickListener onOptionPickListener;
    private Dialog dialog;
    private WheelView wheelView;

    public interface OnOptionPickListener {
        void onOptionPicked(int index, String item);
    }

    public OptionPicker(Activity activity, String[] items) {
        this.activity = activity;
        this.items = items == null ? new String[0] : items;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setCycleDisable(boolean cycleDisable) {
        this.cycleDisable = cycleDisable;
    }

    public void setWeightWidth(float weightWidth) {
        this.weightWidth = weightWidth;
    }

    public void setSelectedIndex(int index) {
        if (index >= 0 && index < items.length) {
            selectedIndex = index;
            if (wheelView != null) {
                wheelView.setValue(index);
            }
        }
    }

    private int getSelectedIndex() {
        return wheelView != null ? wheelView.getSelectedIndex() : selectedIndex;
    }

    public String getSelectedItem() {
        return items.length == 0 ? null : items[getSelectedIndex()];
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public void setDividerConfig(WheelView.DividerConfig config) {
        this.dividerConfig = config;
    }

    public void setTopLineVisible(boolean topLineVisible) {
        this.topLineVisible = topLineVisible;
    }

    public void setTopLineColor(int topLineColor) {
        this.topLineColor = topLineColor;
    }

    public void setTopLineHeight(int topLineHeight) {
        this.topLineHeight = topLineHeight;
    }

    /**
     * How many items show above and below the selected one.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLineSpaceMultiplier(float lineSpaceMultiplier) {
        this.lineSpaceMultiplier = lineSpaceMultiplier;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setOnOptionPickListener(OnOptionPickListener listener) {
        this.onOptionPickListener = listener;
    }

    public void show() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(backgroundColor);
        if (headerView != null) {
            if (headerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) headerView.getParent()).removeView(headerView);
            }
            root.addView(headerView);
        }
        if (topLineVisible) {
            View line = new View(activity);
            line.setBackgroundColor(topLineColor);
            root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topLineHeight));
        }
        wheelView = new WheelView(activity);
        wheelView.setItems(items, selectedIndex);
        wheelView.setCycleDisable(cycleDisable);
        wheelView.setStyle(textColor, textSize);
        wheelView.setDividerConfig(dividerConfig);
        root.addView(wheelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    public void dismiss() {
        if (wheelView != null) {
            selectedIndex = wheelView.getSelectedIndex();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
