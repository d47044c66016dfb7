/*
 * Declares the events a live room reports to its UI, one method per event, each carrying plain
 * fields or a parsed message bean. ChatRoomController passes its implementation to
 * LiveMessageHandler along with the shared user map. It also calls onUserListChanged itself when
 * the local user sends a chat line.
 */
package cn.galvivo.modules.qiniu.livertc.callback;

import cn.galvivo.modules.av.model.bean.BeatAnimalBag;
import cn.galvivo.modules.av.model.bean.ColorBarrageIM;
import cn.galvivo.modules.av.model.bean.CommunicateMsg;
import cn.galvivo.modules.av.model.bean.FreeGiftTipMsg;
import cn.galvivo.modules.av.model.bean.IMFloatMsg;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.model.bean.IMSuperGiftMsg;
import cn.galvivo.modules.av.model.bean.LiveNotify;
import cn.galvivo.modules.av.model.bean.SystemMsgBean;
import cn.galvivo.modules.av.ui.views.LiveActivityView;
import cn.galvivo.modules.qiniu.livertc.model.im.QNSystemMsgBean;
import cn.galvivo.modules.qiniu.livertc.model.net.LinkStatusBody;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ormlite.model.User;

import java.util.List;

/**
 * 直播内容回调接口
 */
public interface LiveRoomCallback {
    void onRoomReady();

    void onRoomClosed();

    void onPublishStateChanged(boolean microphone, boolean camera);

    /**
     * A host's option on a user (command 2080): targetId is the user, action the option, userTags
     * the user's tags after it.
     */
    void onUsersUpdated(int targetId, int action, List<String> userTags);

    void onChatMessageReceived(String userId, String nickname, String avatarUrl, QNSystemMsgBean bean, String level, String tag);

    void onInviteReceived(String nickname, String userId, String roomId);

    void onHostStateChanged(boolean isHost);

    void onNoticeReceived(String lotteryId, String content);

    void onMaiRefused(String kind, boolean isVideo, String userId, String nickName);

    /**
     * Receives link status items of the same type that LiveRoomState.linkStatus takes from server
     * responses.
     */
    void onLinkStatusChanged(List<LinkStatusBody.LinkStatusItem> states);

    void onVideoStateChanged(boolean shared);

    void onTextReceived(String nickName, String userId, String text);

    void onColorBarrageReceived(ColorBarrageIM barrageIM);

    void onFreeGiftTipReceived(FreeGiftTipMsg freeGiftTipMsg);

    void onCommunicateReceived(CommunicateMsg communicateMsg);

    void onBeatAnimalReceived(BeatAnimalBag animalBag);

    void onLiveAnimalReceived(Live.LiveAnimal animal);

    void onUserOnlineChanged(boolean online, User host);

    void onUserMuteChanged(boolean label, User user);

    void onGiftReceived(IMGiftMsg imGiftMsg);

    void onSuperGiftReceived(IMSuperGiftMsg superGiftMsg);

    void onSuperGiftFinished(IMSuperGiftMsg imSuperGiftMsg);

    void onFloatMsgReceived(IMFloatMsg imFloatMsg);

    /**
     * ChatRoomController.sendTextMessage calls this before the group send is attempted. It passes
     * LiveRoomState.userTags as tags, the local user's id, and LiveRoomState.userNameColor as
     * color, so the listener sees the local line first.
     */
    void onUserListChanged(List<String> tags, String userId, String nickName, String quality, String color);

    void onUserListDetailChanged(List<String> roles, String nickName, String reason, String level,
                       String quality, String color);

    void onSystemMsgReceived(SystemMsgBean systemMsgBean);

    void onLiveNotify(LiveNotify liveNotify);

    void onLiveActivityReceived(LiveActivityView.LiveActivityBean liveActivityBean);

}
