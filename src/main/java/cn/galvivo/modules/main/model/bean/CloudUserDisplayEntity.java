/*
 * Wraps one boolean flag that controls whether the cloud service is displayed.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

public class CloudUserDisplayEntity implements BaseBean {
    public boolean display;//是否显示云服务
}
