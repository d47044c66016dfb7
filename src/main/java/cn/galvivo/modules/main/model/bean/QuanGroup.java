package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * A group shown as a feed card.
 */
public class QuanGroup implements BaseBean {
    public String group_id;
    public String title;
    public String desc;
    public String logo_url;
    public String member_count;
}
