/*
 * Request body for a share call: target user, group and post ids, channel, item id and kind, plus
 * dm trace fields.
 */
package cn.galvivo.modules.main.model.bean;

import java.util.List;

public class RequestShareBody {
    public List<String> user_ids;
    public List<String> group_ids;
    public List<String> post_ids;
    public String channel;
    public String id;
    public String kind;

    public String dm_item_id;
    public String dm_trace_id;
    public String dm_scene_id;

    public String picture_url;
    public String place;

}
