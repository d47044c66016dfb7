/*
 * Plain data bean with no behavior grouping the current user's display data and mute state, host
 * identity and follow state, room counters and links, linked-user states, role, gift boxes, and
 * the nested QNLiveParam streaming settings.
 */
package cn.galvivo.modules.qiniu.livertc.model.net;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.av.model.bean.LiveResponse;

import java.util.List;

public class QNLiveJoinResponse implements BaseBean {
    public boolean is_mute;
    public String chosen_music_tips;
    public List<String> user_tags;
    public int wealth_level; //财富等级值
    public String logo_path;
    public String pendant_path;
    public String user_name_color;

    public String error_msg;
    public int member_count;
    public int follow_state;
    public int host_vip;
    public String host_name;
    public String host_id;
    public String host_icon;
    public int show_follow_dialog_time;
    public String cm_url;

    public boolean living;
    public String total_cm;
    public int like_count;
    /**
     * Reuses LinkStatusItem, so each entry gives a user id and an isVideo flag.
     */
    public List<LinkStatusBody.LinkStatusItem> link_userstate;
    /**
     * room_id is a String here, while QNBaseLiveInfoResponse holds it as an int.
     */
    public String room_id;
    public String manager_url;
    public String share_url;
    public String room_diamonds;
    public String watched_count;
    public String total_diamonds_receive;
    public String room_cm;
    public boolean isHost;

    public QNLiveParam live_param;
    public int role;
    public List<LiveResponse.Box> boxes;
    public int free_gift_pop_up;
}
