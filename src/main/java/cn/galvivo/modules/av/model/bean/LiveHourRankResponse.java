/*
 * Hourly ranking data: two boards, one for anchors and one for other users, that share the
 * LiveHourRank shape, plus a title, a rule link and an expiry.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.im.model.bean.SimpleUser;

import java.util.List;

public class LiveHourRankResponse implements BaseBean {

    public LiveHourRank anchor_rank;
    /**
     * Both boards use the same type, so a change to LiveHourRank affects them both.
     */
    public LiveHourRank guys_rank;

    public String title;
    public String rule_url;
    public int expire;

    /**
     * One board: the caller's own position, the previous hour's top user, and the ordered ranking
     * list.
     */
    public static class LiveHourRank implements BaseBean{

        public CurrentRank mine;
        public Top last_hour_top;
        public List<LiveHourItem> ranking_list;
    }

    /**
     * A ranking row: rank is an int, while the score value and its formatted text are strings.
     */
    public static class LiveHourItem implements BaseBean{

        public SimpleUser user_info;
        public int follow_state;
        public int rank;
        public String score_number;
        public String level_icon;

        public String score_kind;     // 游戏类型
        public String score_text;     // 游戏分数格式化显示字段
        public int anchor_level ; //主播等级
    }
    /**
     * The caller's own entry; diamonds is an int, while the score fields beside it are strings.
     */
    public static class CurrentRank implements BaseBean{

        public SimpleUser user_info;
        public int rank;
        public int diamonds;
        public String text;

        public String score_kind;
        public String score_number;
        public String score_text;
        public String level_icon;
    }

    /**
     * The previous hour's top user; on_duty is a string and diamonds is an int.
     */
    public static class Top implements BaseBean{

        public SimpleUser user_info;
        public String on_duty;
        public int diamonds;
        public int follow_state;
    }
}
