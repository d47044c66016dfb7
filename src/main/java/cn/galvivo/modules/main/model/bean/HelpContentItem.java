package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.im.model.bean.SimpleUser;

import java.util.List;
import java.util.Map;

/**
 * A text-and-photo post shown in the feed, with its author, topic and the size of its first photo.
 */
public class HelpContentItem implements BaseBean {
    public String id;
    public String title;
    public String content;
    public SimpleUser user;
    public String topic;
    public Map<?, ?> topic_route;
    public Map<?, ?> route;
    public List<ContentPhoto> photos;
    public int pic_width;
    public int pic_height;

    public static class ContentPhoto implements BaseBean {
        public String photo_path;
    }
}
