/*
 * Holder for three int fields: delta, total and num.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

public class RedBagCreateRequest implements BaseBean {

    public int delta; //状态
    public int total; //数量
    public int num; //个数
}
