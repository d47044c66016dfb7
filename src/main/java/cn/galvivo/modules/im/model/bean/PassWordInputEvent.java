package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * Posted when a password red bag is tapped: the chat shows a bar that sends its password.
 */
public class PassWordInputEvent extends EventBusMessage {
    public String password;

    public PassWordInputEvent(String msg) {
        super(msg);
    }
}
