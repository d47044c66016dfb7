package cn.galvivo.stub.renderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.galvivo.renderer.library.ecgl.ECGLDisplay;
import cn.galvivo.renderer.library.glkit.GLContext;
import cn.galvivo.renderer.library.glkit.OffScreenDrawable;
import cn.galvivo.renderer.library.glkit.Texture;
import cn.galvivo.renderer.library.glkit.TextureFramebuffer;
import cn.galvivo.renderer.library.ucontext.Context;

/**
 * Part of the stand-in for libvideo-renderer.so (see NativeRenderer): EGL displays, contexts,
 * drawables, textures and framebuffers. No GL runs; each object keeps the sizes and settings it
 * was given, and a drawable remembers the last frame shown on it.
 */
public final class GlStandIn {

    /**
     * EGL version the stand-in display reports once initialised.
     */
    public static final int EGL_MAJOR = 1;
    public static final int EGL_MINOR = 4;

    private static Context currentContext;

    private GlStandIn() {
    }

    // ---------------- displays and contexts

    public static ECGLDisplay createDisplay(long nativeDisplay) {
        return new ECGLDisplay().init(nativeDisplay);
    }

    public static void initDisplay(ECGLDisplay display) {
        NativeRenderer.put(display, "initialized", Boolean.TRUE);
    }

    public static void terminateDisplay(ECGLDisplay display) {
        NativeRenderer.put(display, "initialized", Boolean.FALSE);
    }

    public static int majorVersion(ECGLDisplay display) {
        return NativeRenderer.get(display, "initialized", Boolean.FALSE) ? EGL_MAJOR : 0;
    }

    public static int minorVersion(ECGLDisplay display) {
        return NativeRenderer.get(display, "initialized", Boolean.FALSE) ? EGL_MINOR : 0;
    }

    public static synchronized Context currentContext() {
        return currentContext;
    }

    public static synchronized void setCurrentContext(Context context) {
        currentContext = context;
    }

    /**
     * Releases the context from the thread when it is the current one.
     */
    public static synchronized void releaseContext(Context context) {
        if (currentContext == context) {
            currentContext = null;
        }
    }

    /**
     * Presents the frame; true when the context has a window to present it in.
     */
    public static boolean swapBuffer(Context context) {
        NativeRenderer.count(context, "swapBuffer");
        return NativeRenderer.get(context, "window", null) != null;
    }

    // ---------------- drawables

    public static <T> T initDrawable(T drawable, Object surface, int width, int height) {
        NativeRenderer.put(drawable, "surface", surface);
        setSize(drawable, width, height);
        return drawable;
    }

    public static OffScreenDrawable initOffScreen(OffScreenDrawable drawable, int width, int height, GLContext context) {
        NativeRenderer.put(drawable, "context", context);
        setSize(drawable, width, height);
        return drawable;
    }

    public static void setSize(Object drawable, int width, int height) {
        NativeRenderer.put(drawable, "width", width);
        NativeRenderer.put(drawable, "height", height);
    }

    public static int width(Object drawable) {
        return NativeRenderer.get(drawable, "width", 0);
    }

    public static int height(Object drawable) {
        return NativeRenderer.get(drawable, "height", 0);
    }

    public static void bind(Object drawable) {
        NativeRenderer.count(drawable, "bind");
    }

    public static void showFrame(Object drawable, int frame) {
        NativeRenderer.put(drawable, "frame", frame);
    }

    /**
     * The last frame shown on the drawable; -1 before any.
     */
    public static int shownFrame(Object drawable) {
        return NativeRenderer.get(drawable, "frame", -1);
    }

    public static void display(Object drawable) {
        NativeRenderer.count(drawable, "display");
    }

    /**
     * The drawable's picture: nothing is drawn, so it is a clear picture of its size.
     */
    public static Bitmap image(Object drawable) {
        return Bitmap.createBitmap(Math.max(1, width(drawable)), Math.max(1, height(drawable)), Bitmap.Config.ARGB_8888);
    }

    // ---------------- textures

    public static Texture initTexture(Texture texture, int name, int target) {
        NativeRenderer.put(texture, "name", name);
        NativeRenderer.put(texture, "target", target);
        return texture;
    }

    public static void setDefaultParameter(String kind, int parameter, int target) {
        NativeRenderer.classState(Texture.class).put(kind + "." + target, parameter);
    }

    public static Integer defaultParameter(String kind, int target) {
        return (Integer) NativeRenderer.classState(Texture.class).get(kind + "." + target);
    }

    public static Texture loadTexture(int width, int height) {
        Texture texture = new Texture().init();
        setSize(texture, width, height);
        return texture;
    }

    /**
     * A texture the size of the picture at path; null when the file is not a picture.
     */
    public static Texture loadTexture(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return loadTexture(options.outWidth, options.outHeight);
    }

    public static Texture loadTexture(Bitmap bitmap) {
        return bitmap == null ? null : loadTexture(bitmap.getWidth(), bitmap.getHeight());
    }

    public static void reloadTexture(Texture texture, String path) {
        Texture loaded = loadTexture(path);
        if (loaded != null) {
            setSize(texture, width(loaded), height(loaded));
            loaded.__destroy__();
        }
    }

    public static void reloadTexture(Texture texture, Bitmap bitmap) {
        if (bitmap != null) {
            setSize(texture, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    public static void bindTexture(Texture texture, int textureIndex) {
        NativeRenderer.put(texture, "unit", textureIndex);
    }

    public static void unbindTexture(Texture texture, int textureIndex) {
        NativeRenderer.put(texture, "unit", null);
    }

    // ---------------- framebuffers

    public static TextureFramebuffer initFramebuffer(TextureFramebuffer framebuffer, int width, int height,
                                                     int format, int internalFormat) {
        setSize(framebuffer, width, height);
        NativeRenderer.put(framebuffer, "format", format);
        NativeRenderer.put(framebuffer, "internalFormat", internalFormat);
        return framebuffer;
    }

    /**
     * The texture the framebuffer renders into, made on first use at its size.
     */
    public static Texture framebufferTexture(TextureFramebuffer framebuffer) {
        return NativeRenderer.member(framebuffer, "texture",
                () -> loadTexture(width(framebuffer), height(framebuffer)));
    }

    public static void copyToTexture(TextureFramebuffer framebuffer, Texture texture) {
        setSize(texture, width(framebuffer), height(framebuffer));
    }

    public static Texture copyTexture(TextureFramebuffer framebuffer) {
        return loadTexture(width(framebuffer), height(framebuffer));
    }
}
