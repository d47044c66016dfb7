package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.eventbus.NewMessageEvent;

/**
 * Carries the subtitle text the user entered.
 */
public class StudioSubTitleEvent extends NewMessageEvent {
    public String subTitle;

    public StudioSubTitleEvent(String event, String subTitle) {
        super(event);
        this.subTitle = subTitle;
    }
}
