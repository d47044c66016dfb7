/*
 * Sets up an off-screen EGL context bound to a pbuffer of the given size, then drives one
 * PlaybackRenderer per render call against that context. The constructor does all EGL setup and
 * makes the context current on the calling thread, so GL work in render runs against it only on
 * that thread. render picks a renderer class by the concrete type of the section group, runs the
 * surface-created and surface-changed callbacks itself, and hands frames to a NullEncoder built
 * from the clip info. release waits for the last renderer to stop and then tears down the EGL
 * objects.
 */
package com.galmelix.zhang.gles20.view;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.util.Log;

import com.galmelix.zhang.gles20.bean.ClipInfo;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.bean.section.SectionBean;
import com.galmelix.zhang.gles20.bean.rect.RectLayerBean;
import com.galmelix.zhang.gles20.bean.text.layer.TextLayerBean;
import com.galmelix.zhang.gles20.bean.text.filter.FilterLayerBean;
import com.galmelix.zhang.gles20.mask.MaskSurfaceRenderer;
import com.galmelix.zhang.gles20.encoder.NullEncoder;
import com.galmelix.zhang.gles20.callback.DecodeCallback;
import com.galmelix.zhang.gles20.parent.state.PlaybackRenderer;
import com.galmelix.zhang.gles20.render.SectionRenderer;
import com.galmelix.zhang.gles20.slide.SlideRenderer;
import com.galmelix.zhang.gles20.videodecode.VideoDecodeSession;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * <p>
 * 离屏（Pbuffer）渲染
 * <p>
 */
public class EglHelper {
    /**
     * Renderer created by the latest render call; release waits on it and then clears it.
     */
    private PlaybackRenderer renderer;
    private Context context;
    private Rect size;

    /**
     * EGL handles created in initEgl and reset to their EGL_NO_* values by destroyEgl.
     */
    private EGL10 egl;
    private EGLDisplay display;
    private EGLSurface surface;
    private EGLContext eglContext;
    private GL10 gl;

    public EglHelper(Context context, Rect size) {
        this.context = context;
        this.size = size;
        initEgl(context, size);
    }

    /**
     * Asks for an RGBA 8888 config that can render ES 2.0, with no depth or stencil buffer, then
     * creates a client-version-2 context and a pbuffer of size.width() by size.height() and binds
     * both. Errors are logged rather than thrown, so construction continues past a failed step.
     */
    private void initEgl(Context context, Rect size) {
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(display, version);
        int[] configAttribs = new int[]{
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfig = new int[1];
        // Only one config slot is requested, so the first matching config is the one used.
        egl.eglChooseConfig(display, configAttribs, configs, 1, numConfig);
        EGLConfig config = configs[0];
        int[] contextAttribs = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttribs);
        if (eglContext == EGL10.EGL_NO_CONTEXT) {
            Log.d("ERROR:", "no CONTEXT");
        }

        int[] attribs = new int[]{EGL10.EGL_WIDTH, size.width(), EGL10.EGL_HEIGHT,
                size.height(), EGL10.EGL_NONE};
        surface = egl.eglCreatePbufferSurface(display, config, attribs);
        // On pbuffer failure the EGL error code is read once and matched against known codes for
        // logging; setup then continues.
        if (surface == EGL10.EGL_NO_SURFACE) {
            int error = egl.eglGetError();
            if (error == EGL10.EGL_BAD_DISPLAY) {
                Log.d("ERROR:", "EGL_BAD_DISPLAY");
            }
            if (error == EGL10.EGL_BAD_DISPLAY) {
                Log.d("ERROR:", "EGL_BAD_DISPLAY");
            }
            if (error == EGL10.EGL_NOT_INITIALIZED) {
                Log.d("ERROR:", "EGL_NOT_INITIALIZED");
            }
            if (error == EGL10.EGL_BAD_CONFIG) {
                Log.d("ERROR:", "EGL_BAD_CONFIG");
            }
            if (error == EGL10.EGL_BAD_ATTRIBUTE) {
                Log.d("ERROR:", "EGL_BAD_ATTRIBUTE");
            }
            if (error == EGL10.EGL_BAD_ALLOC) {
                Log.d("ERROR:", "EGL_BAD_ALLOC");
            }
            if (error == EGL10.EGL_BAD_MATCH) {
                Log.d("ERROR:", "EGL_BAD_MATCH");
            }
        }
        // Binds the context to this thread with the pbuffer as both draw and read surface; the
        // renderers' GL calls in render need this binding.
        boolean result = egl.eglMakeCurrent(display, surface, surface, eglContext);
        if (!result) {
            Log.d("ERROR:", "bind failed ECODE:" + egl.eglGetError());
        }
        // GL10 handle passed to each renderer's surface callbacks.
        gl = (GL10) eglContext.getGL();
    }

    /**
     * 渲染
     */
    public void render(SectionGroup<?, ?> sectionGroup, int pos, ClipInfo info,
                       DecodeCallback callback) {
        // Checks run in order, so a group that is an instance of several bean classes takes the
        // first matching branch; a group matching none does nothing and leaves renderer unchanged.
        if (sectionGroup instanceof FilterLayerBean) {
            renderer = new SlideRenderer(context, null, 15);
            // Each branch replays the GLSurfaceView lifecycle by hand, created then changed to the
            // pbuffer size, before encode, since no view drives these callbacks here.
            renderer.onSurfaceCreated(gl, null);
            renderer.onSurfaceChanged(gl, size.width(), size.height());
            NullEncoder encoder = new NullEncoder(info);
            renderer.encode((FilterLayerBean) sectionGroup, pos, encoder, callback);
        } else if (sectionGroup instanceof TextLayerBean) {
            renderer = new MaskSurfaceRenderer(context, null, 15);
            renderer.onSurfaceCreated(gl, null);
            renderer.onSurfaceChanged(gl, size.width(), size.height());
            NullEncoder encoder = new NullEncoder(info);
            renderer.encode(sectionGroup, pos, encoder, callback);
        } else if (sectionGroup instanceof SectionBean) {
            renderer = new SectionRenderer(context, null, 15);
            renderer.onSurfaceCreated(gl, null);
            renderer.onSurfaceChanged(gl, size.width(), size.height());
            NullEncoder encoder = new NullEncoder(info);
            renderer.encode(sectionGroup, pos, encoder, callback);
        } else if (sectionGroup instanceof RectLayerBean) {
            renderer = new VideoDecodeSession(context, null, 15);
            renderer.onSurfaceCreated(gl, null);
            renderer.onSurfaceChanged(gl, size.width(), size.height());
            NullEncoder encoder = new NullEncoder(info);
            renderer.encode(sectionGroup, pos, encoder, callback);
        }
    }

    /**
     * Order matters: the renderer is stopped first, then the context and surface it draws on are
     * destroyed.
     */
    public void release() {
        if (renderer != null) {
            renderer.waitForStop();
            renderer = null;
        }
        destroyEgl();
    }

    public void destroyEgl() {
        // Unbinds before destroying so the surface and context are no longer current; together
        // with the reset below, a second call skips the EGL calls.
        if (display != EGL10.EGL_NO_DISPLAY) {
            egl.eglMakeCurrent(
                    display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            egl.eglDestroyContext(display, eglContext);
            egl.eglTerminate(display);
        }
        display = EGL10.EGL_NO_DISPLAY;
        eglContext = EGL10.EGL_NO_CONTEXT;
        surface = EGL10.EGL_NO_SURFACE;
    }
}
