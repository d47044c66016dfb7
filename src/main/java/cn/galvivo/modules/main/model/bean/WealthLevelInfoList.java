/*
 * Data holder for wealth-level details: level and upgrade texts, image URLs, a float upgrade
 * progress, an int start index and length, route maps, and two arrays of nested entries. It has no
 * behavior of its own; MyPrivilege entries pair an icon with a name and a route, while Privilege
 * entries add a title and description text and icon.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.Map;

public class WealthLevelInfoList implements BaseBean {
    public String level_text;
    public String current_level;
    public String privilege_text;
    public String upgrade_icon;
    public String upgrade_text;
    public String next_level;
    public String logo_url;
    public String logo_bg_url;
    public int start_index;
    public float upgrade_progress;
    public String level_title;
    public String upgrade_desc_text;
    public int length;
    public Map<?, ?> wealth_list_route;
    public String friend_rich_desc_icon;
    public String friend_rich_desc_text;
    public String friend_rich_text;
    public String level_value;
    public String level_desc;
    public Map<?, ?> growth_record_route;
    public MyPrivilege[] privileges;
    public Privilege[] levels;

    public static class MyPrivilege {
        public String icon_url;
        public String icon_name;
        public Map<?, ?> route;
    }

    public static class Privilege {
        public String desc_text;
        public String desc_icon;
        public String icon_url;
        public String title;
        public Map<?, ?> route;
    }
}
