package cn.galvivo.bean;

import java.util.List;

/**
 * A ranking list (channel) and the items on it.
 */
public class Channel {
    private Integer id;
    private String name;
    private String kind;
    private String iconPath;
    private String iconEtag;
    private List<?> feeds;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getIconEtag() {
        return iconEtag;
    }

    public void setIconEtag(String iconEtag) {
        this.iconEtag = iconEtag;
    }

    public List<?> getFeeds() {
        return feeds;
    }

    public void setFeeds(List<?> feeds) {
        this.feeds = feeds;
    }
}
