package cn.galvivo.bean;

import cn.galvivo.ormlite.model.User;

/**
 * A notification of the user's message list: what happened (kind), who did it, and its place in
 * the list (seq) for paging.
 */
public class Note implements BaseBean {
    private String kind;
    private String seq;
    private transient User user;

    public String getKind() {
        return kind;
    }

    public String getSeq() {
        return seq;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
