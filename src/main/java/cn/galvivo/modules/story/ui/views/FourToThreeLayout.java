/*
 * Forces its height to four thirds of the width it is offered, then lets RelativeLayout lay out
 * its children within that exact height.
 */
package cn.galvivo.modules.story.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FourToThreeLayout extends RelativeLayout {
    public FourToThreeLayout(Context context) {
        super(context);
    }

    public FourToThreeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FourToThreeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 4/3 ratio video
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division rounds down: a width of 300 gives a height of 400, and a width of 301
        // gives 301 + 100 = 401.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width + width / 3, MeasureSpec.EXACTLY));
    }
}
