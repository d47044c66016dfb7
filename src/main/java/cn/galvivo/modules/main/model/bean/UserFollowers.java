package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * A page of the users someone follows, the total count, and users recommended to follow.
 */
public class UserFollowers implements BaseBean {
    public int count;
    public List<UserListItem> users;
    public List<UserFollowItem> recommend_users;
}
