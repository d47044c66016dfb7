/*
 * A FrameLayout that only carries a four-slot int array for insets. Nothing in this class writes
 * to it, so it stays all zeros unless a caller fills it.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CustomInsetsFrameLayout extends FrameLayout {
    private int[] insets = new int[4];

    public CustomInsetsFrameLayout(Context context) {
        super(context);
    }

    public CustomInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomInsetsFrameLayout(Context context, AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns the stored array itself, so a caller's writes change what later callers read.
     */
    public final int[] getInsets() {
        return insets;
    }

}
