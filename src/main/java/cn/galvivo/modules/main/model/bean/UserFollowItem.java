/*
 * Follow list entry for a user, exposing its id and follow state through FollowAble.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.FollowAble;
import cn.galvivo.util.EmptyCheckUtil;

public class UserFollowItem implements BaseBean, FollowAble {
    public String id;
    public String icon_url;
    public String name;
    public String summary;
    public String gender;
    public String vip;
    public int follow_state;

    public boolean isDelete = false;

    @Override
    public Integer getUserId() {
        // A null or empty id yields 0; non-numeric text throws NumberFormatException from
        // Integer.parseInt.
        return EmptyCheckUtil.hasText(id) ? Integer.parseInt(id) : 0;
    }

    @Override
    public Integer getFollowState() {
        return follow_state;
    }

    @Override
    public void setFollowState(Integer followState) {
        // Auto-unboxing means a null followState throws NullPointerException.
        this.follow_state = followState;
    }
}
