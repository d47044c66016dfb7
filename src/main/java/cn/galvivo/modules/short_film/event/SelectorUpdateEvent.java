/*
 * Carries nothing but the message text passed to EventBusMessage.
 */
package cn.galvivo.modules.short_film.event;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * @desc 选择器更新事件
 */

public class SelectorUpdateEvent extends EventBusMessage {
    public SelectorUpdateEvent(String msg) {
        super(msg);
    }
}
