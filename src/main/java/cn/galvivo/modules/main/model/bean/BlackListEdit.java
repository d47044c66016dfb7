package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * Body of a blacklist edit: kind is "add" to block the users and "delete" to unblock them; room_id
 * is set when the block is made from a live room.
 */
public class BlackListEdit implements BaseBean {
    public List<String> user_ids;
    public String kind;
    public String room_id;
}
