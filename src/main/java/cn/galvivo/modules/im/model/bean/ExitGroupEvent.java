package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * Posted when the user leaves a group; screens showing that group close or reload.
 */
public class ExitGroupEvent extends EventBusMessage {
    /** Number of the group left. */
    public String groupId;

    public ExitGroupEvent(String msg) {
        super(msg);
    }
}
