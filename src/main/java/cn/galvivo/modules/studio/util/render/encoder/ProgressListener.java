/*
 * Callbacks that report total duration, scaled progress, finish cost or a failure back to the
 * caller.
 */
package cn.galvivo.modules.studio.util.render.encoder;

import cn.galvivo.modules.studio.util.slide.exception.SlideException;

public interface ProgressListener {
    void onProgress(float progress);
    void onFinished(long costTimeMs);
    void onError(SlideException e);
    void onFrameProgress(float totalDuration);
}
