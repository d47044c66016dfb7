/*
 * Holds a user's profile as public snake_case fields, with nested value types for birthday, tags
 * and pendants, and has no behaviour of its own.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.ormlite.model.Photo;

import java.io.Serializable;
import java.util.List;

public class UserInfo implements BaseBean {

    public String id;
    public String name;
    public String icon;
    public String personal_profile;
    public String registration_time;
    public String gender;
    public String location;
    public String profession;
    public int age_zone;
    public int vip;
    public String vip_info;
    public boolean is_default_signature;
    public Birthday birthday;
    public List<UserTag> tags;
    public List<UserTagV2> tags_v2;
    /**
     * These completion counts are strings here, while UserTagsEditInfo holds fields of the same
     * names as ints.
     */
    public String base_complete_count;
    public String base_total_count;
    public String person_complete_count;
    public String person_total_count;
    public List<Photo> photos;
    public String signature;
    public List<Pendants> pendants;
    public Pendants selected_pendant;
    public String user_birthday;

    /**
     * Birthday keeps year, month and day as separate ints next to a string s.
     */
    public static class Birthday implements BaseBean{
        public int y;
        public int m;
        public int d;
        public String s;
    }

    /**
     * UserTag holds a list of its own type in sub_tags, so tags can form a tree. It is the only
     * nested type here that is also Serializable.
     */
    public static class UserTag implements BaseBean, Serializable{
        public String id;
        public String name;
        public int max;
        public List<UserTag> sub_tags;
        public String none_desc;
        public boolean selected;
    }

    public static class UserTagV2 implements BaseBean{
        public String id;
        public String name;
    }

    public static class Pendants implements BaseBean {
        public String id;
        public String name;
        public String desc;
        public String icon;

        public boolean isSelect;
    }

}
