package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.eventbus.NewMessageEvent;

/**
 * Posted when another subtitle typeface is chosen.
 */
public class TypeFaceEvent extends NewMessageEvent {
    public TypeFaceEvent(String event) {
        super(event);
    }
}
