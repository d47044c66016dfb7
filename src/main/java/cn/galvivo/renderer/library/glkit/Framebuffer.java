package cn.galvivo.renderer.library.glkit;

import cn.galvivo.stub.renderer.GlStandIn;

/**
 * A native framebuffer object; bind() makes it the draw target.
 */
public class Framebuffer extends GLObject {

    public void bind() {
        GlStandIn.bind(this);
    }
}
