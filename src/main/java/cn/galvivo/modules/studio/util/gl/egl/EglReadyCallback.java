package cn.galvivo.modules.studio.util.gl.egl;

/**
 * Handed to a renderer once its EGL context and window surface exist (EglCore.getReadyCallback).
 */
public interface EglReadyCallback {
    EglCore getEglCore();
}
