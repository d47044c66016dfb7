/*
 * Recommended works list; each entry carries author, play count, description, cover and tag
 * images, and a route map, and can serve as a list item.
 */
package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.ui.view.v4.ListItem;

import java.util.List;
import java.util.Map;

public class GroupWorkRecommendList implements BaseBean {
    public List<WorkRecommend> recommend;


    public static class WorkRecommend implements BaseBean, ListItem {
        public SimpleUser user;
        public String play_count;
        /**
         * 作品简介
         */
        public String desc;
        public String logo_url;
        public String time;
        public String tag_url;
        public String tag_url_right;
        public Map<?, ?> route;
    }


}
