package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Body of a reply deletion: the first-level reply, and the second-level one when that is deleted.
 */
public class HelpDeleteCommentRequest implements BaseBean {
    public String replied_comment_id;
    public String replied_second_comment_id;
}
