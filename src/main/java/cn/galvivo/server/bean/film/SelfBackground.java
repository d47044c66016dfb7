package cn.galvivo.server.bean.film;

import java.io.Serializable;

/**
 * The user's own background of a film page: an image or a video (type "image" or "video") at path.
 */
public class SelfBackground implements Serializable {
    private static final long serialVersionUID = 1L;

    private String type;
    private String path;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
