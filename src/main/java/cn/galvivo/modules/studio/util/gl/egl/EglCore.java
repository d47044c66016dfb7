package cn.galvivo.modules.studio.util.gl.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An EGL14 display, a GLES 2 context (optionally shared with another, optionally recordable for
 * a MediaCodec input surface) and at most one window surface to draw into.
 */
public class EglCore implements EglReadyCallback {

    /** The display, config and context of one EglCore. */
    public static class EglEnvironment {
        private final EGLDisplay display;
        private final EGLConfig config;
        private final EGLContext context;

        EglEnvironment(EGLDisplay display, EGLConfig config, EGLContext context) {
            this.display = display;
            this.config = config;
            this.context = context;
        }

        public EGLDisplay getDisplay() {
            return display;
        }

        public EGLContext getContext() {
            return context;
        }
    }

    /** A window surface made on a Surface or SurfaceTexture. */
    public static class WindowSurface {
        private final EGLSurface eglSurface;

        WindowSurface(EGLSurface eglSurface) {
            this.eglSurface = eglSurface;
        }

        public EGLSurface getEglSurface() {
            return eglSurface;
        }
    }

    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EglEnvironment environment;
    private WindowSurface windowSurface;

    public static EglCore create() {
        return create(false, null);
    }

    public static EglCore create(boolean recordable, EGLContext sharedContext) {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // The recordable pair is last, and cut off by EGL_NONE when not wanted.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("no EGL config for GLES 2");
        }
        EGLContext context = EGL14.eglCreateContext(display, configs[0],
                sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create an EGL context");
        }
        EglCore core = new EglCore();
        core.environment = new EglEnvironment(display, configs[0], context);
        return core;
    }

    /**
     * surface is a Surface or a SurfaceTexture; a surface made before is released first.
     */
    public void createWindowSurface(Object surface) {
        releaseSurface();
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(environment.display, environment.config,
                surface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("unable to create an EGL window surface");
        }
        windowSurface = new WindowSurface(eglSurface);
    }

    public void setSurface(Object surface) {
        createWindowSurface(surface);
    }

    public void makeCurrent() {
        EGLSurface surface = windowSurface == null ? EGL14.EGL_NO_SURFACE : windowSurface.eglSurface;
        if (!EGL14.eglMakeCurrent(environment.display, surface, surface, environment.context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers() {
        return windowSurface != null && EGL14.eglSwapBuffers(environment.display, windowSurface.eglSurface);
    }

    public EglEnvironment getEglEnvironment() {
        return environment;
    }

    public WindowSurface getWindowSurface() {
        return windowSurface;
    }

    public EglReadyCallback getReadyCallback() {
        return this;
    }

    @Override
    public EglCore getEglCore() {
        return this;
    }

    private void releaseSurface() {
        if (windowSurface != null) {
            EGL14.eglDestroySurface(environment.display, windowSurface.eglSurface);
            windowSurface = null;
        }
    }

    public void release() {
        if (environment == null) return;
        EGL14.eglMakeCurrent(environment.display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        releaseSurface();
        EGL14.eglDestroyContext(environment.display, environment.context);
        EGL14.eglReleaseThread();
        environment = null;
    }
}
