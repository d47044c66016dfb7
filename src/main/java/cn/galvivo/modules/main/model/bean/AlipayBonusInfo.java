package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Payload of the login task notice.
 */
public class AlipayBonusInfo implements BaseBean {
}
