/*
 * Represents an off-screen GLDrawable. init hands width, height and a GLContext to
 * GlStandIn.initOffScreen, and bind, display, the size queries and getImage also go to GlStandIn.
 * The delegate and the context pass through NativeRenderer.put and get under the keys "delegate"
 * and "context". destroy and the create methods only report their names through
 * NativeRenderer.count.
 */
package cn.galvivo.renderer.library.glkit;

import android.graphics.Bitmap;

import cn.galvivo.renderer.library.foundation.NativeObject;
import cn.galvivo.stub.renderer.GlStandIn;
import cn.galvivo.stub.renderer.NativeRenderer;

public class OffScreenDrawable extends NativeObject implements GLDrawable {
    public OffScreenDrawable init(int width, int height, GLContext context) { return GlStandIn.initOffScreen(this, width, height, context); }

    public void setDelegate(OffScreenDrawableDelegate delegate) { NativeRenderer.put(this, "delegate", delegate); }

    @Override
    public void bind() { GlStandIn.bind(this); }

    public void display() { GlStandIn.display(this); }

    public void destroy() { NativeRenderer.count(this, "destroy"); }

    /**
     * Reads the "context" entry, with null given as the default argument.
     */
    public GLContext getContext() { return NativeRenderer.get(this, "context", null); }

    public int getWidth() { return GlStandIn.width(this); }

    public int getHeight() { return GlStandIn.height(this); }

    public Bitmap getImage() { return GlStandIn.image(this); }

    // env
    public void createPixelBuffer() { NativeRenderer.count(this, "createPixelBuffer"); }
    public void createFramebuffer() { NativeRenderer.count(this, "createFramebuffer"); }
    public void createColorRenderbuffer() { NativeRenderer.count(this, "createColorRenderbuffer"); }
    public void createDepthRenderbuffer() { NativeRenderer.count(this, "createDepthRenderbuffer"); }
}
