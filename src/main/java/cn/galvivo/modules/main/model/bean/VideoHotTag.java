package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * The hot tags of one category, with the title and tips shown above them.
 */
public class VideoHotTag implements BaseBean {
    public String title;
    public String tips;
    public List<Tag> tags;

    public static class Tag implements BaseBean {
        public int tag_id;
        public String tag_title;
        public boolean select;
    }
}
