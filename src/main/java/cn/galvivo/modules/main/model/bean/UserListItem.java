/*
 * Represents one user row in a list and exposes its follow state and numeric user id through
 * FollowAble.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.FollowAble;
import cn.galvivo.ui.view.v4.ListItem;

public class UserListItem implements BaseBean, FollowAble, ListItem {

    public String id;
    public String icon;
    public String name;
    public int vip;
    public String gender;
    public String intimacy;
    public int seq;
    public int follow_state;
    public String summary;


    @Override
    public Integer getFollowState() {
        return follow_state;
    }

    @Override
    public Integer getUserId() {
        // id is a string, so Integer.parseInt throws NumberFormatException when it is null or not
        // a decimal integer.
        return Integer.parseInt(id);
    }

    @Override
    public void setFollowState(Integer followState) {
        // followState is unboxed here, so passing null throws NullPointerException.
        this.follow_state = followState;
    }
}
