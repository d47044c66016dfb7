package cn.galvivo.modules.studio.util.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import cn.galvivo.modules.album_new.media.GlShaderUtils;

/**
 * A 2D texture with its size: a bitmap uploaded to GL, or a framebuffer's colour texture. The
 * static helpers make, bind and delete bare texture names. All calls need a current GL context.
 */
public class BitmapSource {
    private int textureId;
    private final int width;
    private final int height;
    private final boolean mirrored;

    public BitmapSource(int textureId, int width, int height, boolean mirrored) {
        this.textureId = textureId;
        this.width = width;
        this.height = height;
        this.mirrored = mirrored;
    }

    public static BitmapSource fromBitmap(Bitmap bitmap) {
        int id = createTexture();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return new BitmapSource(id, bitmap.getWidth(), bitmap.getHeight(), false);
    }

    /**
     * A new linear, edge-clamped 2D texture, left bound.
     */
    public static int createTexture() {
        return GlShaderUtils.createTexture(false);
    }

    public static void bindTexture(int target, int textureId) {
        GLES20.glBindTexture(target, textureId);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static void deleteTexture(int textureId) {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Mirrored sources have their left and right texture coordinates swapped by the filters.
     */
    public boolean isMirrored() {
        return mirrored;
    }

    public void release() {
        deleteTexture(textureId);
        textureId = 0;
    }
}
