/*
 * A ListView that calls a registered listener at the start of every touch gesture, before the list
 * processes it.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ListViewForKeyBoard extends ListView {

	public ListViewForKeyBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN triggers the callback, so it fires once per gesture; normal list
		// handling always follows.
		if (null != touchListener && ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchListener.onBeforeTouch();
		}
		return super.onTouchEvent(ev);
	}

	BeforeTouchListener touchListener;

	public void setBeforTouchListener(BeforeTouchListener beforTouchListener) {
		this.touchListener = beforTouchListener;
	}

	public interface BeforeTouchListener {
		void onBeforeTouch();
	}

}
