/*
 * Holds one visit-record payload as public fields: visitor totals, a flat list of User records,
 * and visitors grouped by visit date, where each group lists per-user visit, video and topic
 * counts with a nested profile. The route field stays raw JSON, so its shape is left to whoever
 * reads it.
 */
package cn.galvivo.ui.activity.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.ormlite.model.User;

import com.google.gson.JsonElement;

import java.util.List;

public class VisitRecordInfo implements BaseBean {
    public int total_visitor_count;
    public int today_visitor_count;
    public int buy_vip;
    public int upgrade_goods_id;
    public List<User> visitor_list;

    public List<SimpleRecord> visitor_group;
    public JsonElement route;

    public static class SimpleRecord implements BaseBean{
        public int count;
        public String visit_date;
        public List<SimpleUserInfo> users;

    }

    public static class SimpleUserInfo implements BaseBean{
        public int visit_count;
        public int video_count;
        public int topic_content_count;
        public String visit_time;
        public UserInfo user;
    }

    public static class UserInfo implements BaseBean{
        public int user_id;
        public String gender;
        public String icon;
        public String user_name;
        public String location;
    }
}
