/*
 * Describes one post inside a topic, with its author, its parent topic, counters and an ordered
 * list of typed content items. TopicContentView.bind reads title, publisher, created_at, show_type
 * and content to build the post on screen; the other fields are carried for callers.
 */
package cn.galvivo.modules.topic.bean;

import cn.galvivo.bean.BaseBean;

import com.google.gson.JsonElement;

import java.util.List;

/**
 * 话题内容item类
 */
public class TopicContentBean implements BaseBean {
    public int audit_status;

    public int comment_count;

    public int content_type;

    public String created_at;

    public int delete_flg;

    public String detail;

    public int id;

    public int like_count;

    public boolean owner;

    public double point;

    /**
     * TopicContentView reads this author and dereferences it without a null check, so it must be
     * present before binding.
     */
    public TopicContentUser publisher;

    public TopicContentUser user;

    public long seq;

    public int share_count;

    public int show_type;

    public String title;

    public int topic_id;

    /**
     * Kept as a raw JSON tree, so its shape is read only where it is used.
     */
    public JsonElement topic_route;

    public TopicBaseBean topic;

    public String updated_at;

    public int user_id;

    public int view_count;

    /**
     * Order matters: TopicContentView adds text and image views in this list's order.
     */
    public List<TopicContentItem> content;

    public int is_like;

    //用户信息类
    public static class TopicContentUser implements BaseBean {
        public String icon;

        public int id;

        public String name;

        public String tag;

        /**
         * Passed on as a string, for example 1 becomes "1", when the head icon is set.
         */
        public int vip;
    }

    //内容item类
    public static class TopicContentItem implements BaseBean {
        public String content;

        public String img_path;

        public String thumb_img_path;

        /**
         * TopicContentView acts only on "text" and "image"; items with any other type are skipped.
         */
        public String type;
    }
}
