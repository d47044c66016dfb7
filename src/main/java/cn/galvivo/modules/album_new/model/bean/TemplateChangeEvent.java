package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.eventbus.NewMessageEvent;

/**
 * Posted when another album template is chosen.
 */
public class TemplateChangeEvent extends NewMessageEvent {
    public TemplateChangeEvent(String event) {
        super(event);
    }
}
