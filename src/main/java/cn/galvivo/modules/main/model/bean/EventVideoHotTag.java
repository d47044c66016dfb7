package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * Posted when a hot tag is picked; the message is the place that opened the picker, so each screen
 * takes only its own picks.
 */
public class EventVideoHotTag extends EventBusMessage {
    public VideoHotCateGory.CateGory cateGory;
    public VideoHotTag.Tag tag;

    public EventVideoHotTag(String msg) {
        super(msg);
    }
}
