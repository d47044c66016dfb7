package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.eventbus.NewMessageEvent;

/**
 * Carries the subtitle text the user entered.
 */
public class SubTitleEvent extends NewMessageEvent {
    public String subTitle;

    public SubTitleEvent(String event, String subTitle) {
        super(event);
        this.subTitle = subTitle;
    }
}
