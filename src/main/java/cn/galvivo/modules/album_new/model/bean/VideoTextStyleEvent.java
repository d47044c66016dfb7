package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.eventbus.NewMessageEvent;

/**
 * Posted when another video text style is chosen.
 */
public class VideoTextStyleEvent extends NewMessageEvent {
    public VideoTextStyleEvent(String event) {
        super(event);
    }
}
