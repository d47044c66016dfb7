package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Answer to claiming the cloud space that comes with VIP; only its state is read.
 */
public class VipCloudBackInfo implements BaseBean {
}
