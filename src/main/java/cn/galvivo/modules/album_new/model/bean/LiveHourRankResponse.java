/*
 * Plain data holder for a ranking response. It holds a list of ranked entries, a separate
 * current-rank record, a previous-top record, and title, image URL, target URL and expire fields.
 * Each nested type carries a SimpleUser along with score or diamond fields.
 */
package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.im.model.bean.SimpleUser;

import java.util.List;

public class LiveHourRankResponse implements BaseBean {

    //热力榜
    public List<LiveHourItem> ranking_list;

    /**
     * Unlike the list entries, this record carries an anchor level and holds diamonds as a String.
     */
    public CurrentRank mine;

    //上期排行榜
    public Top last_hour_top;

    public String title;

    public int expire;
    public String img_url;
    public String target_url;


    public static class LiveHourItem implements BaseBean {

        public int follow_state;
        public String level_icon;
        public String on_duty;
        public int rank;
        public String score_kind;
        public int score_number;
        public int score_text;
        public SimpleUser user_info;
    }

    public static class CurrentRank implements BaseBean {

        public int anchor_level;
        public String diamonds;
        public String level_icon;
        public int rank;
        public String text;
        public SimpleUser user_info;
    }

    public static class Top implements BaseBean {

        /**
         * Holds diamonds as an int here, whereas CurrentRank holds them as a String.
         */
        public int diamonds;
        public int follow_state;
        public String on_duty;
        public SimpleUser user_info;
    }
}
