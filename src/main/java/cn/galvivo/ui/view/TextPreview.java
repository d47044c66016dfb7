/*
 * An ImageView whose onDraw never calls the superclass, so the image set on it is not painted.
 * With a listener set, the listener draws onto the canvas; without one, the view draws nothing.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TextPreview extends ImageView {
    public interface OnDrawListener {
        void onPreviewDraw(Canvas canvas);
    }

    private OnDrawListener drawListener;

    public TextPreview(Context context) {
        super(context);
    }

    public TextPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDrawListener(OnDrawListener l) {
        drawListener = l;
    }

    // Drawing is delegated entirely to the listener
    @Override
    protected void onDraw(Canvas canvas) {
        if(drawListener != null) {
            drawListener.onPreviewDraw(canvas);
        }
    }

}
