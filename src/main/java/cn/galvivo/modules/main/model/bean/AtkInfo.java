package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Answer to signing out the other devices: the new access token of this one.
 */
public class AtkInfo implements BaseBean {
    public String atk;
}
