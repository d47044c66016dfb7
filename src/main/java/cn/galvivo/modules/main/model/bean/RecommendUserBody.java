package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.FollowAble;

import java.util.List;

/**
 * Users recommended to a new user, in groups (contacts, nearby, popular), each with its heading.
 */
public class RecommendUserBody implements BaseBean {
    public List<TypeRecommend> recommend;

    public static class TypeRecommend implements BaseBean {
        public String desc;
        public List<RecommendUser> users;
    }

    public static class RecommendUser implements BaseBean, FollowAble {
        public Integer id;
        public String name;
        public String icon_url;
        public String vip;
        public int follow_state;

        @Override
        public Integer getFollowState() {
            return follow_state;
        }

        @Override
        public Integer getUserId() {
            return id;
        }

        @Override
        public void setFollowState(Integer followState) {
            this.follow_state = followState;
        }
    }
}
