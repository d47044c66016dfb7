/*
 * Base GLSurfaceView that requests an OpenGL ES 2.0 context and installs the renderer each
 * subclass builds in getRender.
 */
package com.galmelix.zhang.gles20.view;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.ViewGroup;

abstract public class GLES20SurfaceView extends GLSurfaceView {
    /**
     * Renderer from getRender, kept so subclasses can cast it to their concrete type.
     */
    protected Renderer renderer;
    protected Context context;

    public GLES20SurfaceView(Context context) {
        super(context);
        init(context);
    }

    public GLES20SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 渲染尺寸
     */
    public abstract Rect getSize();

    /**
     * 创建渲染器
     */
    protected abstract Renderer getRender();

    /**
     * Runs from the constructor, so getRender is called before subclass fields are initialized;
     * the subclasses only read context, which is set first. The client version must be set before
     * setRenderer.
     */
    private void init(Context context) {
        this.context = context;
        setEGLContextClientVersion(2);
        renderer = getRender();
        setRenderer(renderer);
    }

    public void fitToScreenWidth() {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels;
        // Height keeps getSize()'s aspect ratio: a 1080 px wide screen with a 640 by 360 size
        // gives 1080 * 360 / 640 = 607. Layout params must already exist.
        params.height = (int) (1.0f * params.width * getSize().height() / getSize().width());
        setLayoutParams(params);
    }
}
