/*
 * Request body with two integers, num and total.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

public class LiveDiamondRequest implements BaseBean {

    public int num;
    public int total;

}
