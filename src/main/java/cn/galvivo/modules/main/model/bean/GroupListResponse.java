package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.ui.view.v4.ListItem;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Holds a group directory: category tabs, a group list and a recommended list that share the
 * GroupListItem shape. Each group item carries a name, icon, description, styled tags, a full
 * flag, a membership flag and a route map. Each tag supplies its own icon and its background and
 * foreground colors as strings.
 */
public class GroupListResponse implements BaseBean,Serializable{

    public List<GroupCatItem> cats;
    public List<GroupListItem> list;
    public List<GroupListItem> recommend_list;

    public static class GroupCatItem implements BaseBean,Serializable{
        public String cat_id; //分组id
        public String title; //标题

    }

    public static class GroupListItem implements BaseBean,ListItem,Serializable{

        public String group_id; //群标识
        public String name;//群名称
        public String icon_url;//群头像
        public String desc;//String	群描述
        /**
         * Each tag is drawn from its own left icon and color strings, so the item itself holds no
         * tag styling.
         */
        public List<GroupTagItem> tags; //标签字段
        public boolean full_flag;//是否满员
        public Map<?,?> route; //路由
        public boolean is_member; //是否是群成员

    }

    public static class GroupTagItem implements BaseBean,Serializable{

        public String left_icon_url;//String	左侧图标
        public String desc;
        public String background_color;//String	背景色
        public String foreground_color;//String	前景色

    }
}
