package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.eventbus.NewMessageEvent;

/**
 * Posted when the album's music changes; musicDataChange tells a changed track list from a changed setting.
 */
public class MusicUpdateEvent extends NewMessageEvent {
    public boolean musicDataChange;

    public MusicUpdateEvent(String event) {
        super(event);
    }
}
