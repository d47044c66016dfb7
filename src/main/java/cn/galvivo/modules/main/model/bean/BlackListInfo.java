/*
 * Holds a list of blocked users. Each entry carries an id, a name, an icon, VIP and level tag
 * display colors, and a local selection flag.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.ui.view.v4.ListItem;

import java.util.List;

public class BlackListInfo implements BaseBean {

    public List<BlackItem> black_list;


    public static class BlackItem implements BaseBean, ListItem {

        public String user_id;
        public String user_name;
        public String user_icon_url;
        public String vip;
        public String level_tag;
        public String level_bg_color;
        public String level_tag_color;


        public boolean hasSelect;
    }
}
