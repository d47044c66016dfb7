/*
 * Reports each touch on this image view to a listener as down, move, up or cancel, and takes focus
 * when pressed.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ThumbView extends ImageView {

    private TouchListener listener = null;

    public interface TouchListener {
        void onTouchUp(ThumbView thumb);

        void onTouchMove(ThumbView thumb, float x);

        void onTouchDown(ThumbView thumb, float x);

        void onTouchCancel(ThumbView thumb);
    }

    public ThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                requestFocus();
                // getX is relative to this view's left edge, not to the parent or the screen.
                listener.onTouchDown(this, event.getX());
                break;

            case MotionEvent.ACTION_MOVE:
                listener.onTouchMove(this, event.getX());
                break;

            case MotionEvent.ACTION_UP:
                listener.onTouchUp(this);
                break;

            case MotionEvent.ACTION_CANCEL:
                listener.onTouchCancel(this);

            default:
                break;
        }
        // Every event is consumed, including unhandled actions, so the view keeps receiving the
        // rest of each gesture.
        return true;
    }

}
