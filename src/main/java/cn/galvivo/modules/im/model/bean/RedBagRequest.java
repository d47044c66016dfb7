package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Body of a red bag open or claim: the bag's code and, for a push, the action.
 */
public class RedBagRequest implements BaseBean {
    public String code;
    public String action;
}
