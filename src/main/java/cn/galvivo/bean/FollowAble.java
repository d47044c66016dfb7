package cn.galvivo.bean;

/**
 * Something that stands for a user the current user can follow.
 */
public interface FollowAble {
    Integer getUserId();

    Integer getFollowState();

    void setFollowState(Integer followState);
}
