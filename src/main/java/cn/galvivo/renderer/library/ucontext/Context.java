/*
 * Represents a context as a NativeObject whose current-context handling, buffer swap and release
 * all go through GlStandIn. The recordable flag and the AndroidSurface window are stored by key
 * through NativeRenderer.put. makeCurrent reaches the same GlStandIn call as
 * setCurrentContext(this), and destroy, releaseThread and glReleaseThread all call
 * GlStandIn.releaseContext.
 */
package cn.galvivo.renderer.library.ucontext;

import cn.galvivo.renderer.library.ecgl.AndroidSurface;
import cn.galvivo.renderer.library.foundation.NativeObject;
import cn.galvivo.stub.renderer.GlStandIn;
import cn.galvivo.stub.renderer.NativeRenderer;

public class Context extends NativeObject {
    // Getter/Setter
    public static Context getCurrentContext() { return GlStandIn.currentContext(); }
    /**
     * Static, so any context can be made current without going through an instance.
     */
    public static void setCurrentContext(Context context) { GlStandIn.setCurrentContext(context); }

    // Constructor
    public Context init() { return NativeRenderer.init(this); }

    // Action
    public void destroy() { GlStandIn.releaseContext(this); }
    public void setRecordable(boolean recordable) { NativeRenderer.put(this, "recordable", recordable); }
    public void makeCurrent() { GlStandIn.setCurrentContext(this); }
    /**
     * Returns the boolean from GlStandIn.swapBuffer.
     */
    public boolean swapBuffer() { return GlStandIn.swapBuffer(this); }
    public void releaseThread() { GlStandIn.releaseContext(this); }
    public void glReleaseThread() { GlStandIn.releaseContext(this); }
    public void setNativeWindow(AndroidSurface surface) { NativeRenderer.put(this, "window", surface); }
}
