/*
 * Request body carrying one code string.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

public class LiveDiamondOpenRequest implements BaseBean {
    public String code; //用户输入的密码
}
