/*
 * A Framebuffer that is also a GLDrawable. It is initialized with a size and formats through
 * GlStandIn.initFramebuffer, with GL_RGBA for both formats by default. Depth buffer creation
 * stores a depth format under the "depthFormat" key, and destroyDepthBuffer writes null there.
 * Texture copying and the texture, width and height getters go through GlStandIn, and format and
 * internalFormat are read back by key.
 */
package cn.galvivo.renderer.library.glkit;

import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES30.GL_DEPTH_COMPONENT24;
import cn.galvivo.stub.renderer.GlStandIn;
import cn.galvivo.stub.renderer.NativeRenderer;

public class TextureFramebuffer extends Framebuffer implements GLDrawable {
    // init functions
    public TextureFramebuffer init(int width, int height, int format, int internalFormat) { return GlStandIn.initFramebuffer(this, width, height, format, internalFormat); }
    public TextureFramebuffer init(int width, int height) {
        // Uses GL_RGBA as both the format and the internal format.
        return this.init(width, height, GL_RGBA, GL_RGBA);
    }

    public void generateFramebuffer() { NativeRenderer.count(this, "generateFramebuffer"); }
    public void createDepthBuffer(int depthFormat) { NativeRenderer.put(this, "depthFormat", depthFormat); }
    public void createDepthBuffer() {
        // Defaults to GL_DEPTH_COMPONENT24, which is imported from GLES30 rather than GLES20.
        this.createDepthBuffer(GL_DEPTH_COMPONENT24);
    }
    public void destroyDepthBuffer() { NativeRenderer.put(this, "depthFormat", null); }

    // texture funcitons
    public void copyToTexture(Texture texture) { GlStandIn.copyToTexture(this, texture); }
    /**
     * Unlike copyToTexture, which fills a texture the caller passes in, this returns whatever
     * Texture GlStandIn.copyTexture produces.
     */
    public Texture copyTexture() { return GlStandIn.copyTexture(this); }

    // getter
    public Texture getTexture() { return GlStandIn.framebufferTexture(this); }
    public int getWidth() { return GlStandIn.width(this); }
    public int getHeight() { return GlStandIn.height(this); }
    /**
     * Both format getters pass 0 as the default argument to NativeRenderer.get.
     */
    public int getFormat() { return NativeRenderer.get(this, "format", 0); }
    public int getInternalFormat() { return NativeRenderer.get(this, "internalFormat", 0); }
}
