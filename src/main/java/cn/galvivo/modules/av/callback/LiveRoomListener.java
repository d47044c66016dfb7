/*
 * Callback contract for a live room's lifecycle and the events shown in it: users joining, acting,
 * leaving or being removed, gifts and room messages, counts, host changes, mute state, member
 * lists, tips, activity info, and the room stopping or closing. Each method takes plain
 * identifiers, names and flags, or a model bean where the data has more structure.
 */
package cn.galvivo.modules.av.callback;

import cn.galvivo.modules.av.model.bean.GroupLiveInfo;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.ui.views.LiveActivityView;

import java.util.List;

/**
 * 直播间生命周期回调
 */
public interface LiveRoomListener {
    void onError(String errorMsg);
    void onEnterHomepage(String userId);
    void onUserJoined(String userId, String userName, String userAvatar);
    /**
     * The action is an integer code; the flag variant below also reports a boolean result for that
     * action.
     */
    void onUserActionAt(String userId, String userName, int action);
    void onUserActionFlag(String userId, String userName, int action, boolean result);
    void onStatusMessage(String userId, String userName, String content);
    void onCommandReceived(String cmd, String param);
    void onGiftMessage(IMGiftMsg giftMsg);
    void onGiftBroadcast(String type, String userName, String giftName);
    void onRoomMessage(String senderName, String headPic, String msg);
    void onCountChanged(String type, int count);
    void onLeftRoom(String userName);
    void onToggleChanged(String headPic, boolean follow);
    void onHostStateChanged(boolean isHost, String userID);
    /**
     * There are two separate end signals, one for the live stopping and one for the room closing,
     * so implementers can react to each differently.
     */
    void onLiveStopped();
    void onRoomClosed();
    /**
     * Delivers members in the same GroupLiveMemberInfo form that GroupLiveInfo stores.
     */
    void onMemberListLoaded(List<GroupLiveInfo.GroupLiveMemberInfo> list);
    void onMuteChanged(boolean mute);
    void onTipShown(String tipContent);
    void onActivityInfo(LiveActivityView.LiveActivityInfo activityInfo);
    void onMembersChanged(int i, String[] userIds);
    void onRemoveUser(String userId, String userName);
}
