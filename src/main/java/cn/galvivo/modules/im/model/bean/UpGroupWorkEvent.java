package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * Posted after a video was shared to the group works, so the group works list reloads.
 */
public class UpGroupWorkEvent extends EventBusMessage {

    public UpGroupWorkEvent(String msg) {
        super(msg);
    }
}
