package cn.galvivo.renderer.library.glkit;

import android.graphics.Bitmap;

import cn.galvivo.renderer.library.foundation.NativeObject;

/**
 * Off-screen render target; NativeObject's constructor creates the native object, and init then
 * supplies its size and GL context.
 */
public class OffScreenDrawable extends NativeObject implements GLDrawable {
    public native OffScreenDrawable init(int width, int height, GLContext context);

    public native void setDelegate(OffScreenDrawableDelegate delegate);

    @Override
    public native void bind();

    public native void display();

    public native void destroy();

    public native GLContext getContext();

    public native int getWidth();

    public native int getHeight();

    public native Bitmap getImage();

    // env
    public native void createPixelBuffer();
    public native void createFramebuffer();
    public native void createColorRenderbuffer();
    public native void createDepthRenderbuffer();
}
