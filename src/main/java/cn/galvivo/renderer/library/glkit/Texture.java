/*
 * Wraps a GL texture as a GLObject, set up through the init overloads or built by the static load
 * overloads. When no value is given, the target defaults to GL_TEXTURE_2D and the pixel format for
 * buffer uploads defaults to GL_RGBA. Binding, reloading from a path or Bitmap, and width and
 * height go through GlStandIn. The target and the premultiplied, upsidedown and mipmap flags are
 * written and read by key through NativeRenderer put and get.
 */
package cn.galvivo.renderer.library.glkit;

import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE_2D;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import cn.galvivo.stub.renderer.GlStandIn;
import cn.galvivo.stub.renderer.NativeRenderer;

public class Texture extends GLObject {
    // init functions
    public Texture init(int name, int target) { return GlStandIn.initTexture(this, name, target); }

    public Texture init(int name) {
        // Defaults the target to GL_TEXTURE_2D.
        return this.init(name, GL_TEXTURE_2D);
    }

    public Texture init() {
        // Passes texture name 0, which OpenGL reserves for the default texture rather than a
        // generated one.
        return this.init(0, GL_TEXTURE_2D);
    }

    /**
     * Static, so it is not tied to any instance: it passes the "texture" category, the parameter
     * and the target to GlStandIn.setDefaultParameter.
     */
    public static void setDefaultParameter(int parameter, int target) { GlStandIn.setDefaultParameter("texture", parameter, target); }

    public static void setDefaultParameter(int parameter) {
        setDefaultParameter(parameter, GL_TEXTURE_2D);
    }

    public void setDefaultTextureParameter() { NativeRenderer.count(this, "setDefaultTextureParameter"); }
    public void setDefaultTextureParameter(int target) { NativeRenderer.count(this, "setDefaultTextureParameter"); }

    /**
     * Shares GlStandIn.setDefaultParameter with setDefaultParameter and differs only by the
     * "mipmap" category string.
     */
    public static void setDefaultMipmapParameter(int parameter, int target) { GlStandIn.setDefaultParameter("mipmap", parameter, target); }

    public static void setDefaultMipmapParameter(int parameter) {
        setDefaultMipmapParameter(parameter, GL_TEXTURE_2D);
    }

    public static Texture load(ByteBuffer data, int width, int height, int internalFormat) { return GlStandIn.loadTexture(width, height); }

    public static Texture load(ByteBuffer data, int width, int height) {
        // Defaults internalFormat to GL_RGBA.
        return load(data, width, height, GL_RGBA);
    }

    public static Texture load(String path) { return GlStandIn.loadTexture(path); }
    public static Texture load(Bitmap bitmap) { return GlStandIn.loadTexture(bitmap); }

    public void reload(ByteBuffer data, int internalFormat) { NativeRenderer.count(this, "reload"); }
    public void reload(ByteBuffer data) {
        // Defaults internalFormat to GL_RGBA, as the ByteBuffer form of load does.
        this.reload(data, GL_RGBA);
    }
    public void reload(String path) { GlStandIn.reloadTexture(this, path); }
    public void reload(Bitmap image) { GlStandIn.reloadTexture(this, image); }

    /**
     * Both bind and unbind pass the texture unit index, together with this texture, to GlStandIn.
     */
    public void bind(int textureIndex) { GlStandIn.bindTexture(this, textureIndex); }
    public void unbind(int textureIndex) { GlStandIn.unbindTexture(this, textureIndex); }

    // getter
    public int getWidth() { return GlStandIn.width(this); }
    public int getHeight() { return GlStandIn.height(this); }
    /**
     * Reads the "target" entry with 0 as the default argument. setTarget writes the same key.
     */
    public int getTarget() { return NativeRenderer.get(this, "target", 0); }
    /**
     * Each flag getter passes false as its default. The matching setter writes the same key
     * string, so a renamed key must change in both places.
     */
    public boolean isPremultiplied() { return NativeRenderer.get(this, "premultiplied", false); }
    public boolean isUpsidedown() { return NativeRenderer.get(this, "upsidedown", false); }
    public boolean containsMipmaps() { return NativeRenderer.get(this, "containsMipmaps", false); }
    /**
     * Writes the "width" key, while getWidth reads through GlStandIn.width, so the two go through
     * separate calls.
     */
    public void setWidth(int width) { NativeRenderer.put(this, "width", width); }
    public void setHeight(int height) { NativeRenderer.put(this, "height", height); }
    public void setTarget(int target) { NativeRenderer.put(this, "target", target); }
    public void setPremultiplied(boolean premultiplied) { NativeRenderer.put(this, "premultiplied", premultiplied); }
    public void setUpsidedown(boolean upsidedown) { NativeRenderer.put(this, "upsidedown", upsidedown); }
    public void setContainsMipmaps(boolean containsMipmaps) { NativeRenderer.put(this, "containsMipmaps", containsMipmaps); }
}
