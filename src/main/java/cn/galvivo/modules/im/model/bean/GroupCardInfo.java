/*
 * Group card data for one group: display text and icons, member previews, tags and the current
 * user's role, which starts as watcher until a value is assigned.
 */
package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.main.model.bean.GroupListResponse;

import java.util.List;
import java.util.Map;

/**
 * 群名片数据
 */

public class GroupCardInfo implements BaseBean {
    /**
     * 当前用户在本群扮演的角色，0：主持人，1：管理员，2：会员，3：游客
     */
    public int role = ROLE_WATCHER;
    /**
     * Role codes for the role field; a card whose role is never set reads as ROLE_WATCHER (3).
     */
    public static final int ROLE_HOST = 0;
    public static final int ROLE_MANAGER = 1;
    public static final int ROLE_MEMBER = 2;
    public static final int ROLE_WATCHER = 3;

    public String group_icon_url;
    public String title;
    public String count;
    public String desc;
    public String active_text;
    public Map<?, ?> active_route;
    public List<String> zone_icons;
    public List<GroupMember> members;
    public String option_text;
    public String im_group_id;
    public String group_id_text;
    public String created_time;
    public List<GroupListResponse.GroupTagItem> tags;
    public boolean full_flag;
    public String tag_url;

    /**
     * Preview entry for one listed member, with display name, role label, vip value and icon.
     */
    public static class GroupMember implements BaseBean {
        public String id;
        public String name;
        public String role_text;
        public String vip;
        public String icon_url;
    }
}
