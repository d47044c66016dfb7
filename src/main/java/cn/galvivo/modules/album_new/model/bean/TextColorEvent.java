package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.eventbus.NewMessageEvent;

/**
 * Posted when another subtitle colour is chosen.
 */
public class TextColorEvent extends NewMessageEvent {
    public TextColorEvent(String event) {
        super(event);
    }
}
