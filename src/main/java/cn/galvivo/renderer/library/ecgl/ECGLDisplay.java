package cn.galvivo.renderer.library.ecgl;

import android.opengl.EGL14;

import cn.galvivo.renderer.library.foundation.NativeObject;

public class ECGLDisplay extends NativeObject {

    /**
     * Passes the native handle of EGL14.EGL_NO_DISPLAY, so the native display starts from the
     * no-display value.
     */
    public ECGLDisplay init() {
       return this.init(EGL14.EGL_NO_DISPLAY.getNativeHandle());
    }
    public native ECGLDisplay init(long param_1);
    public static ECGLDisplay createDisplay() {
       return createDisplay(0);
    }
    public static native ECGLDisplay createDisplay(long param_1);
    public native void terminate();
    public native void initDisplay();
    public native int getMajorVersion();
    public native int getMinorVersion();
}
