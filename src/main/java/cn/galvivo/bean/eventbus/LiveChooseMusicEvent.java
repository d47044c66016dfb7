/*
 * Event carrying a LiveChooseMusicResponse in a public mutable field. The tag-only constructor
 * leaves it null, so receivers should check before use.
 */
package cn.galvivo.bean.eventbus;

import cn.galvivo.modules.av.model.bean.LiveChooseMusicResponse;

public class LiveChooseMusicEvent extends EventBusMessage {

    public LiveChooseMusicResponse liveChooseMusicResponse;

    public LiveChooseMusicEvent(String tag) {
        super(tag);
    }

    public LiveChooseMusicEvent(String tag, LiveChooseMusicResponse liveChooseMusicResponse) {
        super(tag);
        this.liveChooseMusicResponse = liveChooseMusicResponse;
    }
}
