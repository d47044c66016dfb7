package cn.galvivo.bean;

import cn.galvivo.ormlite.model.Comment;
import cn.galvivo.ormlite.model.User;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * One item of a feed: who posted what (the target, by its target type) and how others reacted
 * (likes, comments, gifts, shares).
 */
public class QuanData implements BaseBean {
    private Integer id;
    private String targetType;
    private Object target;
    private User user;
    private Date time;
    private String info;
    private String option;
    private String seq;
    private Integer likeCount;
    private Boolean liked;
    private List<User> likers;
    private Integer commentCount;
    private List<Comment> comments;

    public Integer share_count;
    public Integer food_coupon_count;
    public Integer diamond_count;
    public String food_coupon_history;
    public List<User> food_coupon_sender;
    public Boolean sent_coupon;
    public String dm_item_id;
    public String stamp_url;
    public String topic;
    public JSONObject mTopic_route;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public Integer getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    public Boolean getLiked() {
        return liked;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public List<User> getLikers() {
        return likers;
    }

    public void setLikers(List<User> likers) {
        this.likers = likers;
    }

    public Integer getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(Integer commentCount) {
        this.commentCount = commentCount;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }
}
