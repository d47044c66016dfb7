package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * Body of a follow from the recommend list: the user followed, whose list it was, and the users still
 * shown (so the server recommends someone else in the freed row).
 */
public class RecommendFollowBody implements BaseBean {
    public String follow_user_id;
    public String host_user_id;
    public List<String> other_user_ids;
}
