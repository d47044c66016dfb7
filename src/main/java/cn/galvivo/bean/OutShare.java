package cn.galvivo.bean;

import cn.galvivo.ormlite.model.User;

/**
 * A web page shared into a feed: its title, text, icon and link, and who shared it.
 */
public class OutShare implements BaseBean {
    private Integer id;
    private String title;
    private String content;
    private String icon;
    private String url;
    private User user;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
