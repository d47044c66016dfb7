package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.eventbus.NewMessageEvent;

/**
 * Posted when the MV music or its settings change.
 */
public class MvChangeEvent extends NewMessageEvent {
    public MvChangeEvent(String event) {
        super(event);
    }
}
