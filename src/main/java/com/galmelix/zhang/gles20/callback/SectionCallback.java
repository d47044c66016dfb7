/*
 * Listens to section playback over FrameItem types: the ready queue with a playback index and
 * previous range, later additions, completion, and the stop reason.
 */
package com.galmelix.zhang.gles20.callback;

import com.galmelix.zhang.gles20.bean.FrameItem;
import com.galmelix.zhang.gles20.utils.TypeStop;

import java.util.List;

public interface SectionCallback<Section extends FrameItem<?>> {
    void onComplete();

    void onSectionsReady(int playbackIndex, List<Section> itemQueue, int lastStart, int lastEnd);

    void onStop(TypeStop reason);

    void onSectionsAdded(List<Section> itemQueue, int nextIndex);
}
