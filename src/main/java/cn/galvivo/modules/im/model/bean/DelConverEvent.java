/*
 * Event-bus message identifying one conversation to delete by its id and conversation type.
 */
package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.eventbus.EventBusMessage;

import com.tencent.TIMConversationType;

public class DelConverEvent extends EventBusMessage {
    public DelConverEvent(String messageType) {
        super(messageType);
    }

    public String id;
    public TIMConversationType timConversationType;
}
