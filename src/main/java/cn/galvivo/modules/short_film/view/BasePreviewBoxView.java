/*
 * Abstract base for preview containers: a RelativeLayout that receives clicks and PreviewPlayer
 * callbacks and hands setup to the subclass through init(Context).
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import cn.galvivo.renderer.PreviewPlayer;

public abstract class BasePreviewBoxView extends RelativeLayout implements
        View.OnClickListener,PreviewPlayer.Listener {
    /**
     * Left null here; BaseFilmPreviewBox sets it in its init.
     */
    protected Handler handler;
    public BasePreviewBoxView(Context context) {
        this(context, null);
    }

    public BasePreviewBoxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BasePreviewBoxView(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs inside this constructor, before any subclass field initializers or constructor
        // body.
        init(context);
    }

    protected abstract void init(Context context);
}
