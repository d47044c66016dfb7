package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.eventbus.NewMessageEvent;

/**
 * Posted when another subtitle effect is chosen.
 */
public class TextEffectEvent extends NewMessageEvent {
    public TextEffectEvent(String event) {
        super(event);
    }
}
