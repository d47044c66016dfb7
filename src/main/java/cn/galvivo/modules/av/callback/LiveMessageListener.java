/*
 * Callback contract through which a live room's incoming messages reach a listener, with one
 * method per message kind: text, gifts, music, notices, activity and animal updates, member
 * changes, mic and camera state, errors, barrage and others. Most methods take typed beans from
 * the model package, and a few take plain ids, names and flags instead. The interface declares
 * what must be handled and places no order on the calls.
 */
package cn.galvivo.modules.av.callback;

import cn.galvivo.modules.av.model.bean.BeatAnimalBag;
import cn.galvivo.modules.av.model.bean.ColorBarrageIM;
import cn.galvivo.modules.av.model.bean.CommunicateMsg;
import cn.galvivo.modules.av.model.bean.FreeGiftTipMsg;
import cn.galvivo.modules.av.model.bean.IMFloatMsg;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.model.bean.IMMusicMsg;
import cn.galvivo.modules.av.model.bean.IMSuperGiftMsg;
import cn.galvivo.modules.av.model.bean.LiveNotify;
import cn.galvivo.modules.av.model.bean.SystemMsgBean;
import cn.galvivo.modules.av.ui.views.LiveActivityView;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ormlite.model.User;

import java.util.List;

public interface LiveMessageListener {
    void onTextMessage(String senderId, String senderName, String content);
    void onFloatMessage(IMFloatMsg floatMsg);
    void onGiftMessage(IMGiftMsg giftMsg);
    void onSuperGiftMessage(IMSuperGiftMsg superGiftMsg);
    void onMusicMessage(String senderId, String senderName, IMMusicMsg msg);
    void onLiveNotify(LiveNotify notify);
    void onSystemMessage(SystemMsgBean msg);
    /**
     * Passes a notice's display fields alongside the full SystemMsgBean, plus separate action,
     * from and to strings.
     */
    void onSystemNotice(String headPic, String name, String content,
                        SystemMsgBean jsonBean, String action, String from, String to);
    void onActivityUpdate(LiveActivityView.LiveActivityBean activityContent);
    void onLiveAnimalUpdate(Live.LiveAnimal liveAnimal);
    void onMemberLeave(String userId, String e);
    void onUserRankUpdate(int index, int totalCnt, List<String> headerUrlList);
    void onRoomStatus(String sender, boolean isOnline, String senderName, String senderIcon);
    /**
     * Batch and like notices both carry a sender list, a pendant path, an action and a target; the
     * like variant takes the sender's icon and name where the batch variant takes text.
     */
    void onBatchNotice(List<String> senders, String pendantPath, String action, String to, String text);
    void onLikeNotice(List<String> senders, String pendantPath, String action, String to,
                               String senderIcon, String senderName);
    void onRoomNotice(String senderIcon, String senderName, String text);
    /**
     * Mic and camera callbacks come in several shapes: a pair of flags, a per-user flag with
     * visibility, a per-user state carrying the User, and host-only mic or camera flags.
     */
    void onBoolPairChanged(boolean isOnMic, boolean isOnCamera);
    void onFlagChanged(boolean isOnMic, String userId, boolean isShow);
    void onUserStateChanged(boolean isOnMic, User user);
    void onMicStateChanged(boolean isHostOnMic);
    void onVideoStateChanged(boolean isHostOnCamera);
    void onErrorMessage(String message);
    void onMusicChanged();
    void onRoomReset();
    void onPaused();
    void onCommunicateMessage(CommunicateMsg communicate_msg);
    void onBeatAnimal(BeatAnimalBag beat_animal_bag);
    /**
     * Distinct from onSuperGiftMessage, so an implementer can handle a super gift being queued
     * separately from its arrival.
     */
    void onSuperGiftQueued(IMSuperGiftMsg superGiftMsg);
    void onFreeGiftTip(FreeGiftTipMsg free_gift_tip_msg);
    void onBarrageMessage(ColorBarrageIM barrage);

    /**
     * Unlike onUserRankUpdate, members arrive here as an array of header picture URLs with an
     * integer state rather than an index and a total count.
     */
    void onMemberIdsUpdate(int state, String[] headerPicUrlList);
}
