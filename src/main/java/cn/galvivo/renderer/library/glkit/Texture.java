package cn.galvivo.renderer.library.glkit;

import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE_2D;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Texture extends GLObject {
    // init functions
    public native Texture init(int name, int target);

    /**
     * Defaults the target to GL_TEXTURE_2D.
     */
    public Texture init(int name) {
        return this.init(name, GL_TEXTURE_2D);
    }

    /**
     * Uses name 0 and the GL_TEXTURE_2D target.
     */
    public Texture init() {
        return this.init(0, GL_TEXTURE_2D);
    }

    public static native void setDefaultParameter(int parameter, int target);

    /**
     * Fixes the target to GL_TEXTURE_2D; use the two-argument form for any other target.
     */
    public static void setDefaultParameter(int parameter) {
        setDefaultParameter(parameter, GL_TEXTURE_2D);
    }

    public native void setDefaultTextureParameter();
    public native void setDefaultTextureParameter(int target);

    public static native void setDefaultMipmapParameter(int parameter, int target);

    /**
     * Fixes the target to GL_TEXTURE_2D; use the two-argument form for any other target.
     */
    public static void setDefaultMipmapParameter(int parameter) {
        setDefaultMipmapParameter(parameter, GL_TEXTURE_2D);
    }

    public static native Texture load(ByteBuffer data, int width, int height, int internalFormat);

    /**
     * Defaults the internal format to GL_RGBA.
     */
    public static Texture load(ByteBuffer data, int width, int height) {
        return load(data, width, height, GL_RGBA);
    }

    public static native Texture load(String path);
    public static native Texture load(Bitmap bitmap);

    public native void reload(ByteBuffer data, int internalFormat);
    /**
     * Defaults the internal format to GL_RGBA, matching the three-argument load.
     */
    public void reload(ByteBuffer data) {
        this.reload(data, GL_RGBA);
    }
    public native void reload(String path);
    public native void reload(Bitmap image);

    public native void bind(int textureIndex);
    public native void unbind(int textureIndex);

    // getter
    public native int getWidth();
    public native int getHeight();
    public native int getTarget();
    public native boolean isPremultiplied();
    public native boolean isUpsidedown();
    public native boolean containsMipmaps();
    public native void setWidth(int width);
    public native void setHeight(int height);
    public native void setTarget(int target);
    public native void setPremultiplied(boolean premultiplied);
    public native void setUpsidedown(boolean upsidedown);
    public native void setContainsMipmaps(boolean containsMipmaps);
}
