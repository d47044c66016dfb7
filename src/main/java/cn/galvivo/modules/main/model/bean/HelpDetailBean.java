package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.im.model.bean.SimpleUser;

import java.util.List;

public class HelpDetailBean implements BaseBean {
    /**
     * Initialized to 3, so the role holds that value unless it is assigned.
     */
    public int role = 3;
    public String title;
    /**
     * Holds a post in detail: title, display type, time, whether the viewer owns it, the author
     * with an extra tag, and ordered content blocks.
     */
    public int show_type;
    public String time;
    public boolean owner;
    public HelpDetailUser user;
    public List<HelpDetailItem> content; 

    public static class HelpDetailUser extends SimpleUser implements BaseBean{
        public String tag;
    }

    /**
     * A non-static inner class, so instances need an enclosing HelpDetailBean; each block holds
     * text or an original image path and a thumbnail image path, depending on its type.
     */
    public class HelpDetailItem implements BaseBean{
        public String type;//String	类型
        public String content;//String	内容
        public String img_path;//String	原图路径
        public String thumb_img_path;//String	缩略图路径
    }
}
