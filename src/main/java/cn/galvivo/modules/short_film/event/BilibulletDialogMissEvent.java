/*
 * Adds no fields; its only data is the message text passed to the EventBusMessage constructor.
 */
package cn.galvivo.modules.short_film.event;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * @desc 弹框消失事件
 */

public class BilibulletDialogMissEvent extends EventBusMessage {
    public BilibulletDialogMissEvent(String msg) {
        super(msg);
    }
}
