/*
 * Holder for a list of message items, the comeInBg and comeInfont strings, and two kind string
 * constants.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class SystemMsgBean implements BaseBean {


    public List<SystemMsgItem> list;

    public String comeInBg;
    public String comeInfont;

    public static final String KIND_IMAGE = "img";
    public static final String KIND_TEXT = "text";

    /**
     * Item fields are an image URL with int width and height, a style, a kind, a color and the
     * content.
     */
    public static class SystemMsgItem implements BaseBean {
        public String img_url;
        public int img_w;
        public int img_h;
        public int style;
        public String kind;
        public String color; //色值
        public String content;
    }
}
