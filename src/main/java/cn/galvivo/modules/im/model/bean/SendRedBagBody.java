package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Body of a new group red bag: total money, number of bags, and the greeting (desc) or the password (keyword).
 */
public class SendRedBagBody implements BaseBean {
    public int total;
    public int num;
    public String desc;
    public String keyword;
}
