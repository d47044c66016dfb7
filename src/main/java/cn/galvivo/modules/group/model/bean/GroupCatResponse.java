/*
 * Models a category list in which each category has an id, a name, an icon URL, a list of
 * sub-categories that each have an id and a name, and an expand flag.
 */
package cn.galvivo.modules.group.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class GroupCatResponse implements BaseBean {
    public List<GroupCatBean> cat_list;

    public static class GroupCatBean implements BaseBean {
        public String id;
        public String name;
        public String icon_url;
        public List<GroupSubCatBean> sub_list;
        public boolean expand;
    }

    public static class GroupSubCatBean implements BaseBean {
        public String id;
        public String name;

    }
}
