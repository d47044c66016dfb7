/*
 * Holds four integer message counters: notifications, likes, comments and new fans.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

public class MessageCount implements BaseBean {
    public int notification_count;
    public int like_count;
    public int comment_count;
    public int new_fans_count;
}
