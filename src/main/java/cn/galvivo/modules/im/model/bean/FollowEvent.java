package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * Posted when the chat's server reply asks to show the follow bar.
 */
public class FollowEvent extends EventBusMessage {

    public FollowEvent(String msg) {
        super(msg);
    }
}
