package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.im.model.bean.SimpleUser;

import java.util.Date;
import java.util.List;

/**
 * The replies of a help post: the pinned ones and a page of all replies, each with its second-level
 * replies.
 */
public class HelpReplyBean implements BaseBean {
    public HelpReplyInfo top_replies;
    public HelpReplyInfo all_replies;

    public static class HelpReplyInfo implements BaseBean {
        public String title;
        public String count;
        public List<HelpReplyDetail> replies;
    }

    public static class HelpReplyDetail implements BaseBean {
        public String id;
        /** Paging cursor: the last loaded reply's seq asks for the next page. */
        public String seq;
        public HelpDetailBean.HelpDetailUser user;
        public String floor;
        public String content;
        public String created_at;
        /** Parsed from created_at on first display. */
        public Date createDate;
        public boolean liked;
        public int like_count;
        public int reply_count;
        public String reply_detail_url;
        public List<HelpSecondReply> replies;
    }

    public static class HelpSecondReply implements BaseBean {
        public String id;
        public String content;
        public HelpDetailBean.HelpDetailUser user;
        public SimpleUser reply_user;
    }
}
