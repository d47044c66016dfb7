package cn.galvivo.ormlite.model;

import org.json.JSONObject;

/**
 * A forwarded post shown as a card in the friends' circle feed; route is the jump target handed to
 * UnifyJumpHandler as it came from the server.
 */
public class PostForward {

    private Integer id;
    private String iconUrl;
    private String text;
    private Integer replyCount;
    private String url;
    private User user;
    public JSONObject route;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(Integer replyCount) {
        this.replyCount = replyCount;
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
