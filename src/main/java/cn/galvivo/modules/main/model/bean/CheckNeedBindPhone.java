package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Whether the user must bind a phone before the action of the given place (e.g. sharing a video).
 */
public class CheckNeedBindPhone implements BaseBean {
    public boolean need_bind_phone;
}
