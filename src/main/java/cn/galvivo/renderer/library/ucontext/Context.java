package cn.galvivo.renderer.library.ucontext;

import cn.galvivo.renderer.library.ecgl.AndroidSurface;
import cn.galvivo.renderer.library.foundation.NativeObject;

public class Context extends NativeObject {
    // Getter/Setter
    public static native Context getCurrentContext();
    public static native void setCurrentContext(Context context);

    // Constructor
    public native Context init();

    // Action
    public native void destroy();
    public native void setRecordable(boolean recordable);
    public native void makeCurrent();
    public native boolean swapBuffer();
    public native void releaseThread();
    public native void glReleaseThread();
    public native void setNativeWindow(AndroidSurface surface);
}
