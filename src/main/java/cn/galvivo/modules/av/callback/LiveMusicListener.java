/*
 * Notifies a listener when a LiveMusic entry is added or removed.
 */
package cn.galvivo.modules.av.callback;

import cn.galvivo.modules.av.model.bean.LiveMusic;

public interface LiveMusicListener {
    void onMusicAdded(LiveMusic music);
    void onMusicRemoved(LiveMusic music);
}
