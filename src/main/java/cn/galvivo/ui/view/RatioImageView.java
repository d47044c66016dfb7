/*
 * Image view that, after the parent class measures it, recomputes one side from the other to keep
 * a width-to-height ratio taken from the ratioWidth and ratioHeight attributes.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import cn.galvivo.R;

public class RatioImageView extends RoundRectImageView {
	
	private float whRatio = 1.0f;// > 1  宽比高大
	private int ratioMode;
	private static int modeWidth = 0;
	private static int modeHeight = 1;

	public RatioImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

        // Layout preview skips the attributes, keeping ratio 1 and width mode.
        if(isInEditMode())
            return;

		// Values of 0 or less become 1, so the ratio never divides by zero.
		TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.RatioImageView);
		int w = a.getInt(R.styleable.RatioImageView_ratioWidth, 1);
		int h = a.getInt(R.styleable.RatioImageView_ratioHeight, 1);
		w = w<=0?1:w;
		h = h<=0?1:h;
		whRatio = 1.0f *w/h;
		ratioMode = a.getInt(R.styleable.RatioImageView_ratioMode, modeWidth);
		a.recycle();
	}
	
	/**
	 * 
	 * @param whRatio 必须大于0
	 */
	public void setWhRatio(float whRatio){
		// Takes effect on the next measure pass; no layout is requested here.
		this.whRatio = whRatio;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		// With ratio 2:1, width 300 gives height 150 in width mode, and height 100 gives width 200
		// in height mode; any other mode keeps the parent's measurement.
		if (ratioMode == modeWidth) {
			height = (int) (width*1.0f/whRatio);
		} else if (ratioMode == modeHeight) {
			width = (int) (height*1.0f*whRatio);
		}
		setMeasuredDimension(width,height);
	}


}
