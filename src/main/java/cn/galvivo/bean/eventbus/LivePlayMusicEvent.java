/*
 * Event with a public LiveMusic field, set by the two-argument constructor and null when only a
 * tag is given.
 */
package cn.galvivo.bean.eventbus;

import cn.galvivo.modules.av.model.bean.LiveMusic;

public class LivePlayMusicEvent extends EventBusMessage {

    public LiveMusic liveMusic;

    public LivePlayMusicEvent(String tag) {
        super(tag);
    }

    public LivePlayMusicEvent(String tag, LiveMusic liveMusic) {
        super(tag);
        this.liveMusic = liveMusic;
    }
}
