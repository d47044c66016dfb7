package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.ui.view.v4.ListItem;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One group entry with an id, title, logo, description, activity text and mark, tag strings, and
 * separate route maps for the group and for its icon.
 */
public class Group implements BaseBean, ListItem, Serializable {

    public String group_id;
    public String title;
    public String logo_url;
    public String desc;
    public String group_active;
    public Map<?, ?> group_route;
    public String mark_url;
    public String group_active_mark;
    public Map<?, ?> icon_route;
    public List<String> tag;
}
