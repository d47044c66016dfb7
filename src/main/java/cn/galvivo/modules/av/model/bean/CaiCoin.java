/*
 * Response holder carrying an error message and a total_cm value kept as a string.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

public class CaiCoin implements BaseBean {
    public String error_msg;
    public String total_cm;
}
