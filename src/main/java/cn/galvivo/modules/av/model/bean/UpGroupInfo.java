package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

public class UpGroupInfo implements BaseBean {


    public String title;
    public String logo_url;
    /**
     * An int flag, not a boolean.
     */
    public int is_public;
}
