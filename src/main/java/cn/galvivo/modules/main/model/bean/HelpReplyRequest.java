package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Body of a reply to a help post: the reply answered (and the second-level reply, if any) and the text.
 */
public class HelpReplyRequest implements BaseBean {
    public String replied_comment_id;
    public String replied_second_comment_id;
    public String desc;
}
