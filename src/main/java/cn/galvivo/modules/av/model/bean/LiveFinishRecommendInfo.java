/*
 * Recommendations shown after a live ends: each item pairs a compact user with a logo and its
 * pixel size, a description image and text, and a route map.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;
import java.util.Map;

public class LiveFinishRecommendInfo implements BaseBean {

    public List<RecommendItem> recommend_items;

    public static class RecommendItem implements BaseBean {
        public User user;
        public String logo_url;
        /**
         * The width and height are ints, while every other field here is a string or map.
         */
        public int logo_width;
        public int logo_height;
        public String desc_image_url;
        public String desc_text; //描述文本
        public Map<?,?> route;
    }

    /**
     * vip is an int here, but a String in the message user types.
     */
    public static class User implements BaseBean {
        public String id;
        public String name;
        public String icon;
        public int vip;
    }
}
