package cn.galvivo.modules.story.model.bean;

import java.util.List;

/**
 * The story being made, shared by the edit, preview, record and share screens: its rows and music,
 * the topic and story it joins, what the story's conf locks, and the total length in seconds.
 */
public enum StoryDataPool {
    INSTANCE;

    public List<StoryItem> storyItems;
    public StoryMusic storyMusic;
    public String topic;
    public int story_id;
    public boolean isFollow;
    public boolean audio_edit_disable;
    public boolean photo_edit_disable;
    public int duration;

    /**
     * Forgets the previous story, when a new one is started.
     */
    public void clear() {
        storyItems = null;
        storyMusic = null;
        topic = null;
        story_id = 0;
        isFollow = false;
        audio_edit_disable = false;
        photo_edit_disable = false;
        duration = 0;
    }
}
