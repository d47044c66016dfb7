package cn.galvivo.ormlite.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A comment or a reply, with its author, the user it answers and its nested replies. Passed
 * between screens as an Intent extra, so it stays Serializable.
 */
public class Comment implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The server's state for a comment just posted: 200 when stored, else the reason it was not
     * (401110: a phone must be bound first).
     */
    public int state;

    private String id;
    private String content;
    private Date createdAt;
    private String seq;
    private Boolean liked;
    private Integer likeCount;
    private Integer replyCount;
    private List<Comment> replies;
    private User user;
    private User replyUser;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public Boolean getLiked() {
        return liked;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public Integer getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    public Integer getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(Integer replyCount) {
        this.replyCount = replyCount;
    }

    public List<Comment> getReplies() {
        return replies;
    }

    public void setReplies(List<Comment> replies) {
        this.replies = replies;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getReplyUser() {
        return replyUser;
    }

    public void setReplyUser(User replyUser) {
        this.replyUser = replyUser;
    }
}
