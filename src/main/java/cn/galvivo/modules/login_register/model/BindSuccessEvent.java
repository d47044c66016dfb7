package cn.galvivo.modules.login_register.model;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * Posted once a phone is bound to the social login, so the bind screens close.
 */
public class BindSuccessEvent extends EventBusMessage {

    public BindSuccessEvent(String msg) {
        super(msg);
    }
}
