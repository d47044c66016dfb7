package cn.galvivo.modules.story.model.event;

import cn.galvivo.bean.eventbus.NewMessageEvent;
import cn.galvivo.modules.story.model.bean.StoryItem;

import java.util.List;

/**
 * Carries story media picked, shot, searched or previewed back to the story editor: one item, or
 * a list of items from the multi-select picker. Any screen of the pick flow closes on it.
 */
public class StoryResEvent extends NewMessageEvent {
    public StoryItem storyItem;
    public List<StoryItem> storyItemList;

    public StoryResEvent(String event) {
        super(event);
    }
}
