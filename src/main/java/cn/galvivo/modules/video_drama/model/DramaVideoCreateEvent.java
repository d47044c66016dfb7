/*
 * Message event; DramaPreviewActivity finishes itself whenever one is delivered to it.
 */
package cn.galvivo.modules.video_drama.model;

import cn.galvivo.bean.eventbus.NewMessageEvent;

/**
 * 魔法视频制作事件
 */
public class DramaVideoCreateEvent extends NewMessageEvent {
    public DramaVideoCreateEvent(String message) {
        super(message);
    }
}
