package cn.galvivo.modules.qiniu.livertc.util;

import android.opengl.EGLSurface;
import android.opengl.GLES20;

/**
 * Draws on an offscreen surface of the frame's size in the shared context, so textures drawn on
 * the render thread are ready for the camera thread once finishFrame returns.
 */
public class GlFrameRenderer implements FrameRenderer {

    private final GlContextHolder contextHolder;
    private final int width;
    private final int height;
    private EGLSurface surface;

    public GlFrameRenderer(GlContextHolder contextHolder, int width, int height) {
        this.contextHolder = contextHolder;
        this.width = width;
        this.height = height;
    }

    @Override
    public void setup() {
        surface = contextHolder.createOffscreenSurface(width, height);
        contextHolder.makeCurrent(surface);
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void finishFrame() {
        // The camera thread reads the texture as soon as this returns, so the drawing must be done.
        GLES20.glFinish();
    }

    @Override
    public void release() {
        if (surface != null) {
            contextHolder.releaseSurface(surface);
            surface = null;
        }
        contextHolder.release();
    }
}
