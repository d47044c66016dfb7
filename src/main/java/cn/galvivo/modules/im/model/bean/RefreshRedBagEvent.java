package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * Posted when a red bag's state changed, so the chat redraws the red bags on screen.
 */
public class RefreshRedBagEvent extends EventBusMessage {

    public RefreshRedBagEvent(String msg) {
        super(msg);
    }
}
