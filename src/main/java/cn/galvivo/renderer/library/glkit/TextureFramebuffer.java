package cn.galvivo.renderer.library.glkit;

import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES30.GL_DEPTH_COMPONENT24;

public class TextureFramebuffer extends Framebuffer implements GLDrawable {
    // init functions
    public native TextureFramebuffer init(int width, int height, int format, int internalFormat);
    /**
     * Uses GL_RGBA as both the format and the internal format.
     */
    public TextureFramebuffer init(int width, int height) {
        return this.init(width, height, GL_RGBA, GL_RGBA);
    }

    public native void generateFramebuffer();
    public native void createDepthBuffer(int depthFormat);
    /**
     * Default depth format is the 24-bit GL_DEPTH_COMPONENT24, taken from GLES30.
     */
    public void createDepthBuffer() {
        this.createDepthBuffer(GL_DEPTH_COMPONENT24);
    }
    public native void destroyDepthBuffer();

    // texture funcitons
    public native void copyToTexture(Texture texture);
    public native Texture copyTexture();

    // getter
    public native Texture getTexture();
    public native int getWidth();
    public native int getHeight();
    public native int getFormat();
    public native int getInternalFormat();
}
