package cn.galvivo.modules.story.model.bean;

import java.io.Serializable;

/**
 * One row of a story being made: "none" until a photo ("phototype") or a clip ("videotype") is
 * put in, with its caption, filter, transition and length in seconds.
 */
public class StoryItem implements Serializable {
    public String type = "none";
    public StoryPhoto storyPhoto;
    public StoryVideo storyVideo;
    public float duration;
    public String subtitle;
    public String filter;
    public String transition;
    public boolean showSelectBox;
}
