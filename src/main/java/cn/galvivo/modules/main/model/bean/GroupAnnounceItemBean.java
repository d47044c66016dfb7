package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.im.model.bean.SimpleUser;
import cn.galvivo.ui.view.v4.ListItem;

import java.util.List;
import java.util.Map;

/**
 公告数据集
 */
public class GroupAnnounceItemBean implements BaseBean{


    /**
     * Viewer role, initialized to 3 so it has a value even when nothing assigns it.
     */
    public int role = 3;
    public List<GroupAnnounceItem> list;
    
    /**
     * A non-static inner class, so each instance needs an enclosing GroupAnnounceItemBean; each
     * holds one announcement with its publisher and route map.
     */
    public class GroupAnnounceItem implements BaseBean, ListItem {

        public String id;//	公告标识
        public String title;//	公告标题
        public String pv_count;//String	公告访问量
        public String time;
        public String pre_image_url;//String	预览图片url
        public String tag_url; //String	角标图片url
        public SimpleUser user; //发布者
        public Map<?,?> route;
    }

}
