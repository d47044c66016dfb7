/*
 * Event that carries a text through NewMessageEvent, plus a public actionType string.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.eventbus.NewMessageEvent;

public class LiveTaskActionEvent extends NewMessageEvent {


    public String actionType;

    public LiveTaskActionEvent(String text) {
        super(text);
    }
}
