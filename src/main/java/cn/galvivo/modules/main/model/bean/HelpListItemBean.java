package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.im.model.bean.SimpleUser;
import cn.galvivo.ui.view.v4.ListItem;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Holds a page of help posts and the link to the user's own posts. Each post has a title, images,
 * view and reply counts, a sequence string, a display time string and a Date, its author, and a
 * source with a name, description and route.
 */
public class HelpListItemBean implements BaseBean{

    public String my_post_url; //我的发帖入口url
    public List<HelpItemBean> list;

    /**
     * Both nested classes are non-static inner classes, so each instance is bound to an enclosing
     * HelpListItemBean.
     */
    public class HelpItemBean implements BaseBean,ListItem{
        public String id;
        public String title;
        public String pre_image_url;
        public String tag_url; //角标图标
        public String pv_count;
        public String replie_count; //回复数量
        public String seq; //String	帖子序号
        public String time; //时间显示字符串 eg, 10分钟前
        /**
         * Separate from the preformatted time string; nothing in this class fills it.
         */
        public Date dateTime;
        public SimpleUser user;
        public HelpItemWhere wherefrom;
    }

    public class HelpItemWhere implements BaseBean{
        public String name; //String	来源名称
        public String desc; //String	来源描述
        public Map<?,?> route; 
    }

}
