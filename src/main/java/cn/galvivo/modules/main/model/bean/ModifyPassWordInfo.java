package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Body of a password change: the current password and the new one.
 */
public class ModifyPassWordInfo implements BaseBean {
    public String password_old;
    public String password_new;
}
