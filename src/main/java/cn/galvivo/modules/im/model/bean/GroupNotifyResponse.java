/*
 * List of group apply and invite notices, each with type, title, logo, info, time and handling
 * status.
 */
package cn.galvivo.modules.im.model.bean;

import cn.galvivo.ui.view.v4.ListItem;

import java.util.List;

/**
 * 群申请/邀请通知 结果
 */

public class GroupNotifyResponse implements ListItem {
    /**
     * Values for GroupNotifyItem.status: 0 pending, 1 handled, -1 declined.
     */
    public static final int STATUS_NOT_DEALED = 0;
    public static final int STATUS_DEALED = 1;
    public static final int STATUS_DECLINED = -1;

    /**
     * msg_type values for applications and invitations.
     */
    public static final String TYPE_APPLY = "apply";
    public static final String TYPE_INVITE = "invite";

    public List<GroupNotifyItem> ai_list;

    public static class GroupNotifyItem implements ListItem {
        /**
         * msg_type:apply(申请)
         */
        public String msg_type;
        /**
         * Notice id is an int, while group_id below is kept as a string.
         */
        public int id;
        /**
         * 标题
         */
        public String msg;
        /**
         * logo地址
         */
        public String logo_url;
        /**
         * 简介：xxxx简介
         */
        public String info;
        /**
         * 申请时间
         */
        public String time;
        public String group_id;
        public String name;
        public int vip;
        public int status;
    }

}
