/*
 * Response holder for joining a group live: room and host identity, title, links, member count and
 * list, live and membership flags, and an error message; GroupLiveInfo copies it into its static
 * fields.
 */
package cn.galvivo.modules.av.model.bean;

import java.util.List;

public class GroupLiveJoinResponse {
    public String group_id;
    public int room_id;
    public boolean is_host;
    public String host_id;
    public String host_name;
    public boolean is_followed;
    public String title;
    public String share_url;
    public String logo_url;
    public int member_count;
    public String host_total_cm;
    public List<GroupLiveInfo.GroupLiveMemberInfo> live_members;
    public boolean living;
    public boolean is_member;
    public String error_msg;
}
