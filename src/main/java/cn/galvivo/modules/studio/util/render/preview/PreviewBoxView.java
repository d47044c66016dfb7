/*
 * Abstract RelativeLayout base for preview boxes: all three constructors call init after the
 * superclass constructor, and click handling is left to subclasses.
 */
package cn.galvivo.modules.studio.util.render.preview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public abstract class PreviewBoxView extends RelativeLayout implements View.OnClickListener {
    protected Context context;
    protected ImageView imageView;
    protected Handler handler;

    public PreviewBoxView(Context context) {
        super(context);
        init(context);
    }

    public PreviewBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PreviewBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs inside the constructor, before subclass field initializers, so a subclass field set
     * here is reset if it also has an initializer.
     */
    protected abstract void init(Context ctx);

}
