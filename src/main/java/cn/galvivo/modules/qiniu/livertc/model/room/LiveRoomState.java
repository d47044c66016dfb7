/*
 * Holds the state of the current live room in static fields, shared by every class that reads it;
 * ChatRoomController, for one, reads the room id, host flag, role, tags and hide settings. Three
 * methods write it. updateFromResponse copies a server LiveResponse, updateFromLive fills the host
 * side from a Live object and marks this client as host, and resetForNewRoom zeroes the counters
 * for a new room. Nothing here clears the remaining fields, so values from a previous room persist
 * until overwritten.
 */
package cn.galvivo.modules.qiniu.livertc.model.room;

import cn.galvivo.modules.av.model.bean.LiveResponse;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.qiniu.livertc.model.net.LinkStatusBody;
import cn.galvivo.modules.qiniu.livertc.model.net.QNLiveParam;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

/**
 * 直播间信息状态
 */
public class LiveRoomState {

    // 房间信息
    public static int roomId;
    public static int connectType;      // 房间连接类型
    public static List<LiveResponse.Box> boxes;
    /**
     * ChatRoomController reads this to build the tags array of outgoing chat; updateFromResponse
     * and updateFromLive both replace it.
     */
    public static List<String> userTags;
    public static String chosenMusicTips;
    public static boolean isMute;
    public static boolean wxQuanShare; // 朋友圈分享
    /**
     * Starts true, unlike isMicOn and the other boolean flags here, which start false.
     */
    public static boolean isCameraOn = true; // 摄像头开关
    public static boolean isMicOn; // 麦克风开关

    public static boolean useQiniuBeauty;
    public static QNLiveParam liveParam;
    public static List<LinkStatusBody.LinkStatusItem> linkStatus;
    public static int heat;
    public static String heatLevel;
    /**
     * When true, ChatRoomController.putHideInfo adds hideName, hideIcon and hideLocation to
     * outgoing messages.
     */
    public static boolean isHide;
    public static String hideName;
    public static String hideIcon;
    public static String hideLocation;

    public static List<LiveResponse.ColorBarrage> barrageList;
    public static String barragePlaceholder;

    /**
     * ChatRoomController sends chat tag 3 when this is 3 and tag 2 otherwise.
     */
    public static int role;

    public static List<Live.LivePublishTag> publishTags;

    public static int hourRank;     // 房间排名
    public static String hostName;
    public static String hostIcon;
    public static String hostId;
    public static String pendantPath;
    public static String shareUrl;

    public static String cmUrl;
    public static String managerUrl;
    public static String logoPath;
    public static String totalCm;
    public static String roomCm;
    public static String roomName;

    public static int memberCount;
    public static String watchedCount;
    public static int likeCount;
    public static String totalDiamondsReceive;          // 收到的钻石总数
    public static String roomDiamonds;                  // 房间内的钻石数

    /**
     * Decides whether ChatRoomController creates and deletes the IM group or joins and quits it.
     */
    public static boolean isHost;
    public static boolean isPublishing;
    public static boolean isRecording;

    public static String userNameColor;
    public static int wealthLevel;
    public static int showFollowDialogTime;
    public static int tipLevel;
    public static Live.LiveAnimal liveAnimal;

    /**
     * Copies each field straight from the response, nulls included. The exception is
     * chosenMusicTips, which keeps its old value when the response's tip has no text. roomId,
     * roomName, publishTags, wxQuanShare and useQiniuBeauty are not set here, so they keep
     * whatever other methods wrote.
     */
    public static void updateFromResponse(LiveResponse response) {
        logoPath = response.logo_path;
        totalCm = response.total_cm;
        roomCm = response.room_cm;
        totalDiamondsReceive = response.total_diamonds_receive;
        roomDiamonds = response.room_diamonds;

        memberCount = response.member_count;
        likeCount = response.like_count;

        hostId = response.host_id;
        hostName = response.host_name;
        hostIcon = response.host_icon;
        pendantPath = response.pendant_path;
        shareUrl = response.share_url;
        cmUrl = response.cm_url;
        managerUrl = response.manager_url;
        watchedCount = response.watched_count;
        role = response.role;
        isMute = response.is_mute;
        isHost = response.isHost;

        boxes = response.boxes;
        userTags = response.user_tags;

        if(EmptyCheckUtil.hasText(response.chosen_music_tips)) {
            chosenMusicTips = response.chosen_music_tips;
        }

        showFollowDialogTime = response.show_follow_dialog_time;
        wealthLevel = response.wealth_level;
        userNameColor = response.user_name_color;
        liveParam = response.live_param;
        linkStatus = response.link_userstate;
        hourRank = response.hour_rank;
        heat = response.heat;
        heatLevel = response.heat_level;
        isHide = response.is_hide;
        hideName = response.hide_name;
        hideIcon = response.hide_icon;
        hideLocation = response.hide_location;

        barrageList = response.barrage_list;
        barragePlaceholder = response.barrage_placeholder;

        liveAnimal = response.live_animal;

    }


    /**
     * Host-side setup: roomId comes from the Live object, but host id, name and icon are taken
     * from MySelfInfo, and isHost is forced true and isMute false. Counters are left to
     * resetForNewRoom.
     */
    public static void updateFromLive(Live live) {
        roomId = live.getRoom_id();
        // 写入主播信息
        hostId = MySelfInfo.getInstance().getId();
        hostName = MySelfInfo.getInstance().getNickName();
        hostIcon = MySelfInfo.getInstance().getAvatar();
        pendantPath = live.pendant_path;
        isHost = true;
        shareUrl = live.getShareUrl();
        cmUrl = live.cm_url;
        managerUrl = live.manager_url;
        publishTags = live.live_activities;
        userTags = live.user_tags;
        isMute = false;
        wxQuanShare = live.wx_quan_share;
        userNameColor = live.user_name_color;
        wealthLevel = live.wealth_level;
        liveParam = live.live_param;
        hourRank = live.hour_rank;
        useQiniuBeauty = live.use_qiniu_beauty;
        liveAnimal = live.live_animal;
    }


    /**
     * The parameters shadow fields of the same name, hence the class-qualified assignments.
     * Counter strings become "0" and counts become 0, e.g. memberCount 0 and watchedCount "0".
     */
    public static void resetForNewRoom(String roomName, String logoPath){
        LiveRoomState.logoPath = logoPath;
        totalCm = "0";
        roomCm = "0";
        totalDiamondsReceive = "0";
        roomDiamonds = "0";

        memberCount = 0;
        likeCount = 0;
        watchedCount = "0";
        LiveRoomState.roomName = roomName;
    }
}
