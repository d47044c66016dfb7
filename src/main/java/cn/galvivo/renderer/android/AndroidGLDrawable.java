package cn.galvivo.renderer.android;

import android.view.Surface;

import cn.galvivo.renderer.library.foundation.NativeObject;
import cn.galvivo.renderer.library.glkit.GLDrawable;
import cn.galvivo.stub.renderer.GlStandIn;

/**
 * The window surface of a view that the renderer draws its frames into.
 */
public class AndroidGLDrawable extends NativeObject implements GLDrawable {

    public AndroidGLDrawable init(Surface surface, int width, int height) {
        return GlStandIn.initDrawable(this, surface, width, height);
    }

    public void updateSize(int width, int height) {
        GlStandIn.setSize(this, width, height);
    }

    public int getWidth() {
        return GlStandIn.width(this);
    }

    public int getHeight() {
        return GlStandIn.height(this);
    }

    @Override
    public void bind() {
        GlStandIn.bind(this);
    }
}
