package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Answer to a posted comment or reply: the new comment's id and time, or error_msg when it was refused.
 */
public class CommentResponse implements BaseBean {
    public String id;
    public String created_at;
    public String union_id;
    public String error_msg;
}
