package cn.galvivo.modules.story.model.bean;

import java.io.Serializable;

/**
 * The music of a story: a local file ("local") or one from the server ("could", with its path,
 * url and names), and the part used (start and end in seconds, end -1 for to the end).
 */
public class StoryMusic implements Serializable {
    public String type;
    public String etag;
    public String localPath;
    public String couldPath;
    public String url;
    public String musicName;
    public String artist;
    public float start;
    public float end;
}
