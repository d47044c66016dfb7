/*
 * Records the left, top and right system-window insets into a four-slot array, and lets the layout
 * itself apply only the bottom inset. The older fitSystemWindows path and the newer
 * onApplyWindowInsets path follow the same rule. Each stores the three side values, then hands
 * super insets whose left, top and right are zero.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

/**
 * 主要记录布局的边界插入
 */
public class CustomInsetsRelativeLayout extends RelativeLayout {
    private int[] insets = new int[4];

    public CustomInsetsRelativeLayout(Context context) {
        super(context);
    }

    public CustomInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomInsetsRelativeLayout(Context context, AttributeSet attrs,
                                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final int[] getInsets() {
        return insets;
    }

    @Override
    protected final boolean fitSystemWindows(Rect insets) {
            // Slots 0, 1 and 2 hold left, top and right; slot 3 is never written here.
            this.insets[0] = insets.left;
            this.insets[1] = insets.top;
            this.insets[2] = insets.right;
            // Clearing the sides after recording them means super only consumes the bottom; for
            // example, insets (0, 72, 0, 96) are stored as 0, 72, 0 and passed on as (0, 0, 0,
            // 96).
            insets.left = 0;
            insets.top = 0;
            insets.right = 0;

        return super.fitSystemWindows(insets);
    }

    @Override
    public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
            this.insets[0] = insets.getSystemWindowInsetLeft();
            this.insets[1] = insets.getSystemWindowInsetTop();
            this.insets[2] = insets.getSystemWindowInsetRight();
            // A replaced copy keeps only the bottom system-window inset, so the parent class pads
            // for the bottom alone.
            return super.onApplyWindowInsets(insets.replaceSystemWindowInsets(
                    0, 0,
                    0,
                    insets.getSystemWindowInsetBottom()));

    }
}
