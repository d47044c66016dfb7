/*
 * Detail data holding a gain description and a list of per-user entries.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.im.model.bean.SimpleUser;
import cn.galvivo.ui.view.v4.ListItem;

import java.util.List;

public class RedBagDetailBody implements BaseBean {

    public String gain_desc_live;

    public List<RedBagItem> ug_list;

    /**
     * Implements ListItem as well as BaseBean; user is a SimpleUser and the other fields are
     * strings.
     */
    public static class RedBagItem implements BaseBean, ListItem{


        public SimpleUser user;
        public String gain;
        public String kind;
        public String kind_url;
        public String lucky_desc;
        public String time;
    }
}
