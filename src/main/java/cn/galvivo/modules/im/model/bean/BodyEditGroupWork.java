package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Body of a group work edit: the work and the action (kind).
 */
public class BodyEditGroupWork implements BaseBean {
    public String item_id;
    public String kind;
}
