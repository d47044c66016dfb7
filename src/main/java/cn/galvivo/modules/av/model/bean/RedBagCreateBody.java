/*
 * Holder for a red bag code and a ts string.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

public class RedBagCreateBody implements BaseBean {


    public String code; //红包id
    public String ts;
}
