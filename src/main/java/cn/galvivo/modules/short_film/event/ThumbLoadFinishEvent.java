/*
 * Declares no fields beyond what EventBusMessage provides, so only its type and message text reach
 * receivers.
 */
package cn.galvivo.modules.short_film.event;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * @desc 缩略图加载完成事件
 */

public class ThumbLoadFinishEvent extends EventBusMessage{
    public ThumbLoadFinishEvent(String msg) {
        super(msg);
    }
}
