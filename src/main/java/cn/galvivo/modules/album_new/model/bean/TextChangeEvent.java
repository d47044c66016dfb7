package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.eventbus.NewMessageEvent;

/**
 * Posted when the album's subtitles were edited.
 */
public class TextChangeEvent extends NewMessageEvent {
    public TextChangeEvent(String event) {
        super(event);
    }
}
