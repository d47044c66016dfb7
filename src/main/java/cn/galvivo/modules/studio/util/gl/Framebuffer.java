package cn.galvivo.modules.studio.util.gl;

import android.opengl.GLES20;

/**
 * An offscreen render target with one colour texture. setSize only records the size and the GL
 * objects are made at the first bind; create makes them at once.
 */
public class Framebuffer {
    private int framebufferId;
    private BitmapSource texture;
    private int width;
    private int height;

    public void setSize(int width, int height) {
        if (texture != null && (width != this.width || height != this.height)) {
            release();
        }
        this.width = width;
        this.height = height;
    }

    public void create(int width, int height) {
        setSize(width, height);
        if (framebufferId != 0) return;
        int textureId = BitmapSource.createTexture();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        texture = new BitmapSource(textureId, width, height, false);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        framebufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void bind() {
        if (framebufferId == 0) {
            create(width, height);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public BitmapSource getTexture() {
        return texture;
    }

    public void release() {
        if (framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            framebufferId = 0;
        }
        if (texture != null) {
            texture.release();
            texture = null;
        }
    }
}
