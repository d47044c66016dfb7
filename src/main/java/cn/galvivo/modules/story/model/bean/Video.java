package cn.galvivo.modules.story.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.Map;

/**
 * A video of a story list: its cover, title, counts, position (seq), author and the route that opens it (route's
 * data holds the numbers as JSON gives them, so ids arrive as Double).
 */
public class Video implements BaseBean {
    private String title;
    private String logo_url;
    private int count;
    private int like_count;
    private int seq;
    private Story.User user;
    private Map route;

    public String getTitle() {
        return title;
    }

    public String getLogo_url() {
        return logo_url;
    }

    public int getCount() {
        return count;
    }

    public int getLike_count() {
        return like_count;
    }

    public int getSeq() {
        return seq;
    }

    public Story.User getUser() {
        return user;
    }

    public Map getRoute() {
        return route;
    }
}
