package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * A group's live room shown as a feed card.
 */
public class QuanGroupLive implements BaseBean {
    public int room_id;
    public String desc;
    public String logo_url;
    public String watched_count;
}
