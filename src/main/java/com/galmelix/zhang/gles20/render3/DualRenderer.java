/*
 * Hosts two renderers behind one GLSurfaceView.Renderer and picks which one draws. Surface
 * creation and size changes go to both, so each has its GL state ready. onDrawFrame and the
 * control methods reach only the renderer chosen by renderType. setContent sets that choice from
 * the bean type and then prepares the chosen renderer.
 */
package com.galmelix.zhang.gles20.render3;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.galmelix.zhang.gles20.mask.MaskSurfaceRenderer;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.bean.text.layer.TextLayerBean;
import com.galmelix.zhang.gles20.bean.text.filter.FilterLayerBean;
import com.galmelix.zhang.gles20.callback.SectionCallback;
import com.galmelix.zhang.gles20.consts.RenderConst;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DualRenderer implements GLSurfaceView.Renderer {


    private com.galmelix.zhang.gles20.slide.SlideRenderer stunningRenderer;
    private MaskSurfaceRenderer colorfulRenderer;
    /**
     * Starts as colorful, so the mask renderer draws until setContent selects the other one.
     */
    private RenderConst.RENDER_TYPE renderType = RenderConst.RENDER_TYPE.colorful;

    public DualRenderer(Context context, GLSurfaceView view, int videoWidth) {
        this.stunningRenderer = new com.galmelix.zhang.gles20.slide.SlideRenderer(context, view, videoWidth);
        this.colorfulRenderer = new MaskSurfaceRenderer(context, view, videoWidth);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        colorfulRenderer.onSurfaceCreated(gl, config);
        stunningRenderer.onSurfaceCreated(gl, config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        colorfulRenderer.onSurfaceChanged(gl, width, height);
        stunningRenderer.onSurfaceChanged(gl, width, height);
    }

    /**
     * Only the active renderer draws each frame; the other is not called.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (RenderConst.RENDER_TYPE.colorful == renderType) {
            colorfulRenderer.onDrawFrame(gl);
        } else if (RenderConst.RENDER_TYPE.stunning == renderType) {
            stunningRenderer.onDrawFrame(gl);
        }


    }

    public void setContent(SectionCallback callback, SectionGroup<?, ?> item, int videoWidth) {
        // FilterLayerBean is tested first and selects the slide renderer; TextLayerBean selects
        // the mask renderer. Any other type keeps the previous choice and prepares nothing. Both
        // prepare calls pass false, false and 0 for the remaining arguments.
        if (item instanceof FilterLayerBean) {
            renderType = RenderConst.RENDER_TYPE.stunning;
            stunningRenderer.prepare(callback, item, videoWidth, false, false, 0);
        } else if (item instanceof TextLayerBean) {
            renderType = RenderConst.RENDER_TYPE.colorful;

            colorfulRenderer.prepare(callback, item, videoWidth, false, false, 0);
        }

    }


    /**
     * Forwards to the active renderer's waitForStop.
     */
    public void pause() {
        if (RenderConst.RENDER_TYPE.colorful == renderType) {
            colorfulRenderer.waitForStop();
        } else if (RenderConst.RENDER_TYPE.stunning == renderType) {
            stunningRenderer.waitForStop();
        }

    }

    /**
     * Forwards to the active renderer's pause.
     */
    public void resume() {
        if (RenderConst.RENDER_TYPE.colorful == renderType) {
            colorfulRenderer.pause();
        } else if (RenderConst.RENDER_TYPE.stunning == renderType) {
            stunningRenderer.pause();
        }

    }

    /**
     * Forwards to the active renderer's start.
     */
    public void destroy() {
        if (RenderConst.RENDER_TYPE.colorful == renderType) {
            colorfulRenderer.start();
        } else if (RenderConst.RENDER_TYPE.stunning == renderType) {
            stunningRenderer.start();
        }
    }

    /**
     * Reports the active renderer's isPaused, or false if renderType matches neither branch.
     */
    public boolean isSourceReady() {
        if (RenderConst.RENDER_TYPE.colorful == renderType) {
            return colorfulRenderer.isPaused();
        } else if (RenderConst.RENDER_TYPE.stunning == renderType) {
            return stunningRenderer.isPaused();
        }
        return false;
    }

    /**
     * Reports the active renderer's isPlaying, or false if renderType matches neither branch.
     */
    public boolean isRunning() {
        if (RenderConst.RENDER_TYPE.colorful == renderType) {
            return colorfulRenderer.isPlaying();
        } else if (RenderConst.RENDER_TYPE.stunning == renderType) {
            return stunningRenderer.isPlaying();
        }
        return false;
    }
}
