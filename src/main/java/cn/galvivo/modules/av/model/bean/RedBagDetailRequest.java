/*
 * Holder for the single code string of a red bag.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

public class RedBagDetailRequest implements BaseBean {

    public String code; //红包id
}
