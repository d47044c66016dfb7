/*
 * Holds the current live room's state as static fields shared across the process, inheriting
 * room_id, is_host and the chat flags. Three methods fill it. translateJoinResponseToLiveInfo
 * copies a join response, and livePublishByLive fills host fields from a Live and the local user's
 * profile when publishing. livePublishByEdit zeroes the counters and sets the title and logo.
 * Fields a call does not write keep whatever an earlier call left, so the order of calls decides
 * the final state.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

public class CurLiveInfo extends LiveInfo {
    /**
     * Host identity, set from the join response or, when publishing, from the local user's
     * profile.
     */
    public static String hostID;
    public static String hostName;
    public static String hostAvatar;
    public static String hostPendant;
    public static String shareUrl;
    public static String cm_url;
    public static String managerUrl;
    // room info
    public static String watchCount;
    public static String logoPath;
    public static String totalCm;
    public static String roomCm;
    public static String total_diamonds_receive;
    public static String room_diamonds;
    public static int memberCount;
    public static int likeCount;
    public static List<LiveResponse.Box> boxes;
    public static List<String> userTags;
    public static int role;
    /**
     * Role codes compared against role; in this class only ROLE_HOST is checked, to derive
     * is_host.
     */
    public static final int ROLE_HOST = 1;
    public static final int ROLE_VIEWER = 2;
    public static final int ROLE_MANAGER = 3;
    public static final int ROLE_SUPER_MANAGER = 4;

    public static boolean is_mute;
    public static String title;

    public static int show_follow_dialog_time;
    public static int free_gift_pop_up;
    /**
     * Starts as a string resource read when the class initializes; the join response replaces it
     * only when its value has text.
     */
    public static String chosen_tips = MyApplication.getResString(R.string.chosen_music_tips);

    public static List<Live.LivePublishTag> publishTags;
    public static LiveBitRate liveBitRate;
    public static boolean isLiving = false;

    public static boolean wx_quan_share;
    public static String userNameColor;
    public static int wealthLevel;
    public static int hourRank;
    public static List<LiveResponse.ColorBarrage> barrage_list;
    public static String barrage_placeholder;
    public static int heat;
    public static String heat_level;

    public static boolean isHide = false;//是否是隐身
    public static String hideName;
    public static String hideIconUrl;
    public static String hideLocation;

    public static Live.LiveAnimal liveAnimal;

    public static int toUserId;
    public static int toRoomId;

    /**
     * Bit-rate strings for each live role, taken from the join response.
     */
    public static class LiveBitRate implements BaseBean {
        public String live_role_host;
        public String live_role_guest;
        public String live_role_interact;
    }

    /**
     * Overwrites room fields from a join response, which must be non-null. is_host is derived, so
     * role 1 gives true and roles 2 to 4 give false. Both chat flags are cleared, so a joined room
     * starts with no audio or video chat. title, publishTags, wx_quan_share and room_id are not
     * set here and keep earlier values.
     */
    public static void translateJoinResponseToLiveInfo(LiveResponse liveRsp) {
        logoPath = liveRsp.logo_path;
        totalCm = liveRsp.total_cm;
        roomCm = liveRsp.room_cm;
        total_diamonds_receive = liveRsp.total_diamonds_receive;
        room_diamonds = liveRsp.room_diamonds;
        memberCount = liveRsp.member_count;
        likeCount = liveRsp.like_count;
        hostID = liveRsp.host_id;
        hostName = liveRsp.host_name;
        hostAvatar = liveRsp.host_icon;
        hostPendant = liveRsp.pendant_path;
        shareUrl = liveRsp.share_url;
        cm_url = liveRsp.cm_url;
        managerUrl = liveRsp.manager_url;
        watchCount = liveRsp.watched_count;
        role = liveRsp.role;
        is_mute = liveRsp.is_mute;
        is_host = liveRsp.role == ROLE_HOST;
        boxes = liveRsp.boxes;
        userTags = liveRsp.user_tags;
        // Only a tip with text replaces the current one, so an empty value keeps the previous or
        // default tip.
        if (EmptyCheckUtil.hasText(liveRsp.chosen_music_tips)) {
            chosen_tips = liveRsp.chosen_music_tips;
        }
        show_follow_dialog_time = liveRsp.show_follow_dialog_time;
        free_gift_pop_up = liveRsp.free_gift_pop_up;
        onVideoChat = false;
        onAudioChat = false;
        liveBitRate = liveRsp.live_bitrate;

        wealthLevel = liveRsp.wealth_level;
        userNameColor = liveRsp.user_name_color;
        hourRank = liveRsp.hour_rank;
        heat = liveRsp.heat;
        heat_level = liveRsp.heat_level;

        // The hidden-identity fields are copied as they are, whether or not is_hide is set.
        isHide = liveRsp.is_hide;
        hideName = liveRsp.hide_name;
        hideIconUrl = liveRsp.hide_icon;
        hideLocation = liveRsp.hide_location;
        barrage_list = liveRsp.barrage_list;
        barrage_placeholder = liveRsp.barrage_placeholder;

        liveAnimal = liveRsp.live_animal;
    }

    /**
     * Fills host fields for a room the local user publishes, taking identity from MySelfInfo and
     * room data from the Live. is_host becomes true and is_mute false. Counters, role and the chat
     * flags are not touched; livePublishByEdit resets the counters.
     */
    public static void livePublishByLive(Live live) {
        room_id = live.getRoom_id();
        hostID = MySelfInfo.getInstance().getId();
        hostName = MySelfInfo.getInstance().getNickName();
        hostAvatar = MySelfInfo.getInstance().getAvatar();
        hostPendant = live.pendant_path;
        is_host = true;
        shareUrl = live.getShareUrl();
        cm_url = live.cm_url;
        managerUrl = live.manager_url;
        publishTags = live.live_activities;
        userTags = live.user_tags;
        is_mute = false;
        wx_quan_share = live.wx_quan_share;
        userNameColor = live.user_name_color;
        wealthLevel = live.wealth_level;
        hourRank = live.hour_rank;
        liveAnimal = live.live_animal;
    }

    /**
     * Zeroes every counter, numeric ones as 0 and string ones as "0", and records the title and
     * logo; the class name qualifies two assignments because the parameters shadow those static
     * fields.
     */
    public static void livePublishByEdit(String title, String logoPath) {
        CurLiveInfo.logoPath = logoPath;
        totalCm = "0";
        roomCm = "0";
        total_diamonds_receive = "0";
        room_diamonds = "0";
        memberCount = 0;
        likeCount = 0;
        watchCount = "0";
        CurLiveInfo.title = title;
    }
}
