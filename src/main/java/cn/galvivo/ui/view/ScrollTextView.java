/*
 * A TextView that scrolls its own content through ScrollingMovementMethod, installed by each
 * constructor, and keeps an enclosing scrolling parent from taking its touch gestures.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

//解决与ScrollView中TextView的滑动冲突
public class ScrollTextView extends TextView {

	public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setMovementMethod(ScrollingMovementMethod.getInstance());  
	}

	public ScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMovementMethod(ScrollingMovementMethod.getInstance()); 
	}

	public ScrollTextView(Context context) {
		super(context);
		setMovementMethod(ScrollingMovementMethod.getInstance()); 
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {    
        // Keep the parent from intercepting touch events so the text itself scrolls
        this.getParent().requestDisallowInterceptTouchEvent(true);    
        // The request is renewed on each event, since a ViewGroup resets it when a new gesture
        // starts.
        return super.onTouchEvent(event);
	}

}
