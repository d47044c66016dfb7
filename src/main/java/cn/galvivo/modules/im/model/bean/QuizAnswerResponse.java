package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Result of a quiz answer, shown on the share card: the user, time taken, rank and reward.
 */
public class QuizAnswerResponse implements BaseBean {
    public String name;
    public String icon_url;
    public int vip;
    public String user_tag;
    public String desc;
    public String time_cost;
    public String ranking;
    public String receive;
    public String receive_kind;
    public String total_diamond;
    public String info;
    public String error_msg;
}
