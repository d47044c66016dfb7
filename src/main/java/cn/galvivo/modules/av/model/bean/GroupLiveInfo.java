/*
 * Holds the current group live session as static fields shared across the process, plus the member
 * record type. translateJoinResponseToGroupLiveInfo copies a join response field by field.
 * groupLivePublish sets up a session the local user hosts, taking host id and name from
 * MySelfInfo. Fields the latest call does not write keep earlier values.
 */
package cn.galvivo.modules.av.model.bean;

import java.util.List;

public class GroupLiveInfo extends LiveInfo {
    public static String group_id;
    public static String host_id;
    public static String host_name;
    public static String title;
    public static boolean is_followed;
    public static String host_total_cm;
    public static String logo_url;
    public static int member_count;
    public static String share_url;
    public static boolean living;
    public static boolean is_member;
    public static List<GroupLiveMemberInfo> memberInfos;

    /**
     * Member record whose defaults mark the member as followed, with an empty id and name and -1
     * for status and av_index until data fills them.
     */
    public static class GroupLiveMemberInfo {
        public boolean is_followed = true;
        public String member_id = "";
        public String member_name = "";
        public int status = -1;
        public int av_index = -1;
        public int live_position;
    }

    /**
     * Copies every response field, including the inherited room_id and is_host, and clears both
     * chat flags; the member list reference is stored as it is, so it is shared with the response.
     */
    public static void translateJoinResponseToGroupLiveInfo(GroupLiveJoinResponse response) {
        GroupLiveInfo.living = response.living;
        GroupLiveInfo.group_id = response.group_id;
        GroupLiveInfo.room_id = response.room_id;
        GroupLiveInfo.is_host = response.is_host;
        GroupLiveInfo.host_id = response.host_id;
        GroupLiveInfo.host_name = response.host_name;
        GroupLiveInfo.is_followed = response.is_followed;
        GroupLiveInfo.title = response.title;
        GroupLiveInfo.share_url = response.share_url;
        GroupLiveInfo.logo_url = response.logo_url;
        GroupLiveInfo.member_count = response.member_count;
        GroupLiveInfo.host_total_cm = response.host_total_cm;
        GroupLiveInfo.memberInfos = response.live_members;
        onVideoChat = false;
        onAudioChat = false;
        is_member = response.is_member;
    }

    /**
     * Marks the local user as host of a session with zero members and no member list. Only
     * onVideoChat is cleared here, while onAudioChat, living, is_followed and is_member keep their
     * prior values.
     */
    public static void groupLivePublish(String title,String group_id,int room_id,String host_total_cm,String logo_url,String share_url){
        GroupLiveInfo.title = title;
        GroupLiveInfo.group_id = group_id;
        GroupLiveInfo.room_id = room_id;
        GroupLiveInfo.is_host =true;
        GroupLiveInfo.host_total_cm = host_total_cm;
        GroupLiveInfo.host_name = MySelfInfo.getInstance().getNickName();
        onVideoChat = false;
        GroupLiveInfo.logo_url = logo_url;
        GroupLiveInfo.share_url = share_url;
        GroupLiveInfo.member_count =0;
        host_id = MySelfInfo.getInstance().getId();
        memberInfos = null;
    }
}
