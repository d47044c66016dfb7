/*
 * Response holder for the gift panel: the gift list, the diamond count, wealth level data, a mall
 * route, box items and a banner.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//礼物返回结构
public class GiftInfos {
    /**
     * Initialized to an empty list, so a GiftInfos built without data reports no gifts instead of
     * null.
     */
    public List<GiftItem> gift_list = new ArrayList<>();
    public String diamond_count;
    public String wealth_level_icon;
    public float wealth_progress;
    public String wealth_upgrade_text;
    /**
     * Typed as a wildcard map, so readers must cast keys and values themselves.
     */
    public Map<?,?> mall_route;
    public List<BoxItem> box_list;
    public Banner banner;

    public static class Banner implements BaseBean {
        public String banner_url;
        public Map<?,?> route;
        public String dialog_url;
    }

    /**
     * Unlike Banner and BoxItem, GiftItem does not implement BaseBean; price is a string, while
     * both free counts are ints.
     */
    public static class GiftItem {
        public int available_free_count;
        public String gift_id;
        public String icon;
        public String icon_2;//大图标
        public String lock_icon;
        public String name;
        public String price;
        public int type;
        public String zip_url;
        public int total_free_count;
        public String tag_url;
    }

    /**
     * Box entry whose num and flag are strings and whose type is an int.
     */
    public static class BoxItem implements BaseBean {
        public String box_id;
        public String num;
        public String icon;
        public String zip_url;
        public String name;
        public String flag;
        public int type;
        public String tag_url;
    }
}
