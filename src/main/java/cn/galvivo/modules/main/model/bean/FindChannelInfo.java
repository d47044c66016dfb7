/*
 * Holds two lists for a discovery page. The first holds plain channel items with a logo, title and
 * route map. The second holds items that also carry a description, count and tag image. Both item
 * types implement ListItem for list display.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.ui.view.v4.ListItem;

import java.util.List;
import java.util.Map;

public class FindChannelInfo implements BaseBean {
    public List<Item> items;
    public List<ObItem> obs;

    public static class Item implements BaseBean, ListItem {
        public String logo_url;

        public Map<?, ?> route;
        public String title;
    }

    public static class ObItem implements BaseBean, ListItem {

        public String desc;
        public String logo_url;
        public Map<?, ?> route;
        public String title;
        public String count;
        public String tag_url;
    }

}
