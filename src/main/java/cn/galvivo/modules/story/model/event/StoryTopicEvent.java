package cn.galvivo.modules.story.model.event;

import cn.galvivo.bean.eventbus.NewMessageEvent;

/**
 * Carries the topic picked in the topic list back to the story preview: its title and its story
 * id, as the server's text.
 */
public class StoryTopicEvent extends NewMessageEvent {
    public String id;
    public String title;

    public StoryTopicEvent(String event) {
        super(event);
    }
}
