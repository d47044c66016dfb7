package cn.galvivo.modules.album_new.transcode;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * The EGL side of a transcode: a GL ES 2 context that draws into the encoder's input surface
 * (a recordable window surface), with presentation times and buffer swaps. After each swap the
 * frame listener is told, so the caller can drain the encoder; a failure goes to the error
 * listener.
 */
public class GlPipeline {

    public interface FrameListener {
        void onDrawFrame();
    }

    public interface ErrorListener {
        void onError();
    }

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private FrameListener frameListener;
    private ErrorListener errorListener;

    /**
     * Sets up the context on the calling thread and makes it current on the output surface;
     * false (after telling the error listener) when EGL refuses.
     */
    public boolean init(FrameListener frameListener, ErrorListener errorListener, Surface output) {
        this.frameListener = frameListener;
        this.errorListener = errorListener;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            return fail();
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return fail();
        }
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            return fail();
        }
        surface = EGL14.eglCreateWindowSurface(display, configs[0], output, new int[]{EGL14.EGL_NONE}, 0);
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            return fail();
        }
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            return fail();
        }
        return true;
    }

    public EGLSurface getEglSurface() {
        return surface;
    }

    public EGLContext getEglContext() {
        return context;
    }

    public void setPresentationTime(EGLSurface eglSurface, long nanoseconds) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nanoseconds);
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        boolean swapped = EGL14.eglSwapBuffers(display, eglSurface);
        if (!swapped) {
            fail();
        } else if (frameListener != null) {
            frameListener.onDrawFrame();
        }
        return swapped;
    }

    public void release(EGLSurface eglSurface, EGLContext eglContext) {
        if (display == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, eglSurface);
        }
        if (eglContext != null && eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(display, eglContext);
        }
        EGL14.eglTerminate(display);
        display = EGL14.EGL_NO_DISPLAY;
        surface = EGL14.EGL_NO_SURFACE;
        context = EGL14.EGL_NO_CONTEXT;
    }

    private boolean fail() {
        if (errorListener != null) {
            errorListener.onError();
        }
        return false;
    }
}
