/*
 * RelativeLayout that passes each size change, with new and old dimensions, to one optional
 * listener before the base class handles it.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResizeLayout extends RelativeLayout {

    private SizeChangedListener sizeChangedListener;

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (null != sizeChangedListener) {
            // Runs during layout, so the listener sees the new size before the base class does.
            sizeChangedListener.onResize(w, h, oldw, oldh);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setOnSizeChangedListener(SizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }


    public interface SizeChangedListener {
        public void onResize(int width, int height, int oldWidth, int oldHeight);
    }
}
