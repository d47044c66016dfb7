package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Body of a group description edit.
 */
public class GroupDesc implements BaseBean {
    public String desc;
}
