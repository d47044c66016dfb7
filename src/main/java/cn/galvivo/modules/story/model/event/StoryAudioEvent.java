package cn.galvivo.modules.story.model.event;

import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.bean.eventbus.NewMessageEvent;

/**
 * Carries the music picked for a story back to the story preview.
 */
public class StoryAudioEvent extends NewMessageEvent {
    public MusicNetBeanResponse.MusicBean musicBean;

    public StoryAudioEvent(String event) {
        super(event);
    }
}
