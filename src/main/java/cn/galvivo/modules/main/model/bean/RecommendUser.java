package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Answer to a follow from the recommend list: the new follow state and the user recommended in the
 * followed user's place.
 */
public class RecommendUser implements BaseBean {
    public int last_user_follow_state;
    public UserFollowItem user;
}
