package cn.galvivo.modules.album_new.transcode;

import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

/**
 * An error listener for pipelines whose owner checks GlPipeline's return values itself: a
 * failing EGL call is logged.
 */
public class ErrorListener implements GlPipeline.ErrorListener {
    @Override
    public void onError() {
        LogController.logError(LogModule.VIDEO, "EGL call failed: 0x" + Integer.toHexString(android.opengl.EGL14.eglGetError()));
    }
}
