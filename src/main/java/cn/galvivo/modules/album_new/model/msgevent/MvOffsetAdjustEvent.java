package cn.galvivo.modules.album_new.model.msgevent;

import cn.galvivo.bean.eventbus.NewMessageEvent;

/**
 * Carries the MV lyric offset the user set (milliseconds).
 */
public class MvOffsetAdjustEvent extends NewMessageEvent {
    public int offset;

    public MvOffsetAdjustEvent(String event) {
        super(event);
    }
}
