package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Body of opening a live room's diamond box: the box's code.
 */
public class RedBagOpenRequest implements BaseBean {
    public String code;
}
