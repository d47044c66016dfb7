/*
 * Posted on the app's event bus when a topic post is deleted, carrying a message string. The two
 * overrides only call the parent, so they behave like the inherited methods.
 */
package cn.galvivo.modules.topic.event;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * 话题内容删除事件
 */
public class TopicContentDeleteEvent extends EventBusMessage {
    public TopicContentDeleteEvent(String msg) {
        super(msg);
    }

    @Override
    public String getMsg() {
        return super.getMsg();
    }

    @Override
    public void setMsg(String msg) {
        super.setMsg(msg);
    }
}
