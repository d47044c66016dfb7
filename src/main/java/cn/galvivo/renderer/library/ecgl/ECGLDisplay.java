/*
 * Wraps a display handle as a NativeObject. The init overloads go through NativeRenderer.init with
 * a native display value, while creation, terminate, initDisplay and the version queries each hand
 * this object to GlStandIn. The no-argument forms fill in a default display value before
 * delegating.
 */
package cn.galvivo.renderer.library.ecgl;

import android.opengl.EGL14;

import cn.galvivo.renderer.library.foundation.NativeObject;
import cn.galvivo.stub.renderer.GlStandIn;
import cn.galvivo.stub.renderer.NativeRenderer;

public class ECGLDisplay extends NativeObject {

    public ECGLDisplay init() {
       // Uses the handle of EGL14.EGL_NO_DISPLAY as the default display value.
       return this.init(EGL14.EGL_NO_DISPLAY.getNativeHandle());
    }
    public ECGLDisplay init(long nativeDisplay) { return NativeRenderer.init(this, nativeDisplay); }
    public static ECGLDisplay createDisplay() {
       // Passes 0 as the default native display.
       return createDisplay(0);
    }
    public static ECGLDisplay createDisplay(long nativeDisplay) { return GlStandIn.createDisplay(nativeDisplay); }
    public void terminate() { GlStandIn.terminateDisplay(this); }
    public void initDisplay() { GlStandIn.initDisplay(this); }
    public int getMajorVersion() { return GlStandIn.majorVersion(this); }
    public int getMinorVersion() { return GlStandIn.minorVersion(this); }
}
