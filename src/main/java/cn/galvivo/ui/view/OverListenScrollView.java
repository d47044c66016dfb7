/*
 * A ScrollView that tells an optional OverScrollListener when vertical scrolling is clamped at the
 * bottom edge. The listener is set with setOnOverScrolledListener.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class OverListenScrollView extends ScrollView{

    public interface  OverScrollListener{
        void onScrolledToBottom();
    }

    private OverScrollListener overScrollListener;

    public OverListenScrollView(Context context) {
        super(context);
    }

    public OverListenScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverListenScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // A clamped y with a positive offset means the bottom limit was hit; at the top the offset
        // is 0, so that case is excluded. Each clamped step at the bottom calls the listener
        // again, so it can run several times in one gesture.
        if(clampedY && scrollY > 0 && overScrollListener != null){
            overScrollListener.onScrolledToBottom();
        }
    }

    public void setOnOverScrolledListener(OverScrollListener l){
        this.overScrollListener = l;
    }
}
