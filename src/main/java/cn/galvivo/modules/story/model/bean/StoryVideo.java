package cn.galvivo.modules.story.model.bean;

import java.io.Serializable;

/**
 * The clip of a story row: the local file, its thumbnail, its path once uploaded and its length
 * in milliseconds.
 */
public class StoryVideo implements Serializable {
    public String localPath;
    public String thumbPath;
    public String couldPath;
    public long duration;
}
