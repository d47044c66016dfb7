package cn.galvivo.modules.story.model.bean;

import java.io.Serializable;

/**
 * The photo of a story row: the local file, its path once uploaded, and how long it shows
 * (seconds).
 */
public class StoryPhoto implements Serializable {
    public String localPath;
    public String couldPath;
    public float speed;
}
