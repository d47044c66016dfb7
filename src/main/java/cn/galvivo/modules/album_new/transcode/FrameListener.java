package cn.galvivo.modules.album_new.transcode;

import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

/**
 * A frame listener for pipelines whose owner drains the encoder itself: each swapped frame is
 * only counted and logged.
 */
public class FrameListener implements GlPipeline.FrameListener {
    private int frames;

    @Override
    public void onDrawFrame() {
        frames++;
        LogController.logVerbose(LogModule.VIDEO, "GL frame " + frames + " submitted");
    }
}
