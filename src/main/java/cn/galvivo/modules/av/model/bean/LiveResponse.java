/*
 * Full room state returned when entering or loading a live: host identity and decoration, diamond
 * and cm totals, heat, the link parameters and link states, mute and follow flags, boxes, the
 * colored barrage options, bitrate and the hourly rank. It only holds data; it nests small
 * UserInfo, Box and ColorBarrage types and reuses types from other packages.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.qiniu.livertc.model.net.LinkStatusBody;
import cn.galvivo.modules.qiniu.livertc.model.net.QNLiveParam;
import cn.galvivo.ormlite.model.Live;

import java.util.List;

public class LiveResponse implements BaseBean {

    /**
     * An error text carried within the data itself.
     */
    public String error_msg;
    public int wealth_level;

    public String host_id;
    public String host_name;
    public String host_icon;
    /**
     * host_vip is an int, while UserInfo.vip below is a String.
     */
    public int host_vip;
    public String pendant_path;
    public String logo_path;
    public String user_name_color;
    public List<String> user_tags;


    public int role;
    public String total_diamonds_receive;    //累计接收钻石
    public String room_diamonds;
    public String room_cm;
    public String total_cm;
    public String heat_level;     // 房间热度
    public String room_id;             // 房间id
    public QNLiveParam live_param;          // 连麦参数
    public int heat;             // 直播间热度
    public String watched_count;         // 观看人数
    public boolean is_hide;         // 当前直播主播是否隐藏
    public String hide_location;    // 主播隐藏地址
    public String hide_icon;        // 主播隐藏图片
    public String hide_name;        //主播隐藏名字

    public boolean is_mute;         // 是否禁言
    /**
     * A boolean host flag kept apart from the int role above.
     */
    public boolean isHost;
    public boolean living;
    public int follow_state;
    public String share_url;
    public String cm_url;
    /**
     * Kept as an int, not a boolean.
     */
    public int free_gift_pop_up;

    public Live.LiveAnimal live_animal; //砸蛋信息

    public int like_count;  //点赞次数
    public String manager_url;
    /**
     * Each box repeats the box_id, box_icon and box_ts keys that IMGiftMsg reads from gift events.
     */
    public List<Box> boxes;

    public List<LinkStatusBody.LinkStatusItem> link_userstate;
    /**
     * Kept as an int; its unit is not fixed by this class.
     */
    public int show_follow_dialog_time;
    public List<ColorBarrage> barrage_list;
    public int member_count; //观众数量
    public String barrage_placeholder;
    public String chosen_music_tips; //插歌成功后的提示
    public CurLiveInfo.LiveBitRate live_bitrate;
    /**
     * An int here, while IMGiftMsg keeps hour_rank as a String.
     */
    public int hour_rank;

    /**
     * A separate type from the message UserInfo classes, holding only id, name, icon and a String
     * vip.
     */
    public static class UserInfo implements BaseBean {

        public String id;
        public String name;
        public String icon;
        public String vip;
    }

    public static class Box implements BaseBean {

        public String box_icon;
        public String box_id;
        /**
         * box_ts is a long, matching IMGiftMsg.box_ts.
         */
        public long box_ts;
        public String kind;
        public UserInfo user;
    }

    public static class ColorBarrage implements BaseBean{

        public String barrage_id;
        public String title;
        /**
         * Tells whether this barrage option may be chosen.
         */
        public boolean available;
    }

}
