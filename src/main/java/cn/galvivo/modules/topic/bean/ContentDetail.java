/*
 * Holds the full detail of one topic post as public fields: counters, audit and delete flags,
 * creation and update times kept as strings, and a content list with untyped entries. It
 * implements BaseBean, so it can pass through code that accepts that type.
 */
package cn.galvivo.modules.topic.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * 话题内容详情bean类
 */
public class ContentDetail implements BaseBean {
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

    public Publisher publisher;

    public long seq;

    public int share_count;

    public int show_type;

    public String title;

    public int topic_id;

    public String updated_at;

    public int user_id;

    public int view_count;

    /**
     * Entries are plain Objects, so callers must check and cast each entry's runtime type before
     * they use it.
     */
    public List<Object> content;

    public static class Publisher {
    }
}
