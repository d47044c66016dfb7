package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Body of an edit of the user's lives: the room and the action ("top", "un_top", ...).
 */
public class UserEdit implements BaseBean {
    public String room_id;
    public String type;
}
