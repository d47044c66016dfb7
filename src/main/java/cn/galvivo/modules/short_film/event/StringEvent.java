/*
 * Stores the constructor's message a second time in its own field, so getmMessage returns the same
 * text the base class was given.
 */
package cn.galvivo.modules.short_film.event;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * 需要事件参数时
 */
public class StringEvent extends EventBusMessage {

    private String mMessage;

    public StringEvent(String msg) {
        super(msg);
        mMessage = msg;
    }

    public String getmMessage() {
        return mMessage;
    }

}
