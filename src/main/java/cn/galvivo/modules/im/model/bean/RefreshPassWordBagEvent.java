package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * Posted when a password red bag's state changed: the chat marks the bag with this code with action (1 claimed, 2 expired, 3 all taken).
 */
public class RefreshPassWordBagEvent extends EventBusMessage {
    public String code;
    public int action;

    public RefreshPassWordBagEvent(String msg) {
        super(msg);
    }
}
