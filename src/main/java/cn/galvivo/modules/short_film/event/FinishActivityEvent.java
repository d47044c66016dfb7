/*
 * Holds no data beyond the message text given to EventBusMessage.
 */
package cn.galvivo.modules.short_film.event;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * @desc 关闭界面的事件
 */

public class FinishActivityEvent extends EventBusMessage {
    public FinishActivityEvent(String msg) {
        super(msg);
    }
}
