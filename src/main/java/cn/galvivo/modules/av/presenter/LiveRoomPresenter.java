/*
 * Drives a Tencent group live room for both the host and ordinary members. It creates or joins the
 * room, leaves it, and turns incoming group messages into calls on a LiveRoomListener. createRoom
 * and joinRoom pass an option block to ILVLiveManager, then hand the synchronous return code to
 * checkEnterReturn, while the async callbacks report the outcome. leaveRoom can announce the exit
 * with a custom group command before calling quitRoom. The same instance registers itself as the
 * SDK's disconnect, member, exception and camera listener. liveView is shared by every callback
 * and is nulled by release, so each path checks it before use; lastEventTs keeps the timestamped
 * member commands in order.
 */
package cn.galvivo.modules.av.presenter;

import android.content.Context;
import android.graphics.Color;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.callback.LiveRoomListener;
import cn.galvivo.modules.av.model.bean.GroupLiveInfo;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.ui.views.LiveActivityView;
import cn.galvivo.net.retrofit.JsonUtils;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveMemStatusLisenter;
import com.tencent.ilivesdk.core.ILiveCameraListener;
import com.tencent.ilivesdk.core.ILiveLog;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.core.ILiveRoomOption;
import com.tencent.livesdk.ILVCustomCmd;
import com.tencent.livesdk.ILVLiveManager;
import com.tencent.livesdk.ILVLiveRoomOption;
import com.tencent.livesdk.ILVText;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 组直播 普通成员 主播 处理的消息
 */

public class LiveRoomPresenter extends LiveRoomPresenter2 implements ILiveMemStatusLisenter,
        ILiveCameraListener,
        ILiveRoomOption.onExceptionListener,
        ILiveRoomOption.onRoomDisconnectListener {
    /**
     * Simple class name, used as the tag for ILiveLog and DebugLog output.
     */
    private final String logTag = getClass().getSimpleName();
    /**
     * Receives every UI event; it is set by the constructor and nulled by release, after which SDK
     * callbacks that still arrive do nothing.
     */
    private LiveRoomListener liveView;
    /**
     * ARGB colours: the leading 0x99 alpha is 153 of 255, about 60% opacity.
     */
    public static final int
            WHITE_TRANSLUCENT_COLOR = Color.parseColor("#99ffffff"),//半透明白色
            GOLD_TRANSLUCENT_COLOR = Color.parseColor("#99fbca74");//半透明金黄色
    /**
     * Timestamp of the newest accepted ordered command (2053, 2058, 2059, 2062, 2069). It starts
     * at 0, so the first such command with a non-negative ts is accepted.
     */
    private long lastEventTs;

    /**
     * The logger is handed to the base class; the create, join and exception logs below write to
     * it through the inherited field.
     */
    public LiveRoomPresenter(Context context, LiveRoomListener liveView, LogModule logger) {
        super(context, logger);
        this.liveView = liveView;
    }

    /**
     * Creates the room as host under the current user's id, with the control role from getGroupId
     * and auth bits -1L (every bit set). On success the view gets onRoomClosed; on error it gets
     * onHostStateChanged(false, open_live_fail).
     */
    @Override
    public void createRoom() {
        // 创建直播间
        ILVLiveRoomOption memOption = new ILVLiveRoomOption(MySelfInfo.getInstance().getId())
                .roomDisconnectListener(this)
                .controlRole(getGroupId())
                .authBits(-1L)//角色权限表
                .autoFocus(true)//自动聚焦
                .videoMode(2)//视频模式
                .videoRecvMode(1)
                .setRoomMemberStatusLisenter(this)//设置房间成员变化监听器
                .exceptionListener(this)
                .cameraListener(this);
        memOption.setHostMirror(true);
        // The int result is the synchronous return of createRoom; the asynchronous outcome arrives
        // through the callback.
        int result = ILVLiveManager.getInstance().createRoom(GroupLiveInfo.room_id, memOption, new ILiveCallBack() {

            @Override
            public void onSuccess(Object data) {
                ILiveLog.d(logTag, "ILVB-DBG|startEnterRoom->create room sucess");
                if (liveView != null) {
                    liveView.onRoomClosed();
                }
                LogController.logVerbose(logger, "创建房间成功");
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                ILiveLog.d(logTag, "ILVB-DBG|startEnterRoom->create room failed:" + module + "|" + errCode + "|" + errMsg);
                if (liveView != null) {
                    liveView.onHostStateChanged(false, MyApplication.getResString(R.string.open_live_fail));
                }
                LogController.logError(logger, "创建房间失败 module = " + module + " errorCode = " + errCode + " errorMeg = " + errMsg);
            }
        });

        // Handles a failure the SDK reports synchronously; a zero result leaves all reporting to
        // the callback.
        checkEnterReturn(result);
    }

    /**
     * Joins room_id as a member, using the host id, the control role from getTargetId and auth
     * bits 170 (binary 10101010), with neither the camera nor the microphone opened automatically.
     */
    @Override
    public void joinRoom() {

        // 指定角色权限
        ILVLiveRoomOption memOption = new ILVLiveRoomOption(GroupLiveInfo.host_id)
                .autoCamera(false) // 不自动打开摄像头
                .roomDisconnectListener(this)
                .controlRole(getTargetId())
                .authBits(170L)  //角色权限表
                .videoMode(2)//视频模式
                .videoRecvMode(1)
                .setRoomMemberStatusLisenter(this)//设置房间成员变化监听器
                .exceptionListener(this)
                .cameraListener(this)
                .autoMic(false);// 不自动打开麦克风

        int result = ILVLiveManager.getInstance().joinRoom(GroupLiveInfo.room_id, memOption, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                ILiveLog.d(logTag, "ILVB-DBG|startEnterRoom->join room sucess");
                LogController.logVerbose(logger, "加入房间成功");
                if (liveView != null) {
                    liveView.onRoomClosed();
                }
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                ILiveLog.d(logTag, "ILVB-DBG|startEnterRoom->join room failed:" + module + "|" + errCode + "|" + errMsg);
                // An error callback with code 0 is treated like success: it is logged as joined
                // and reported through onRoomClosed. Any other code reports join_live_fail.
                if (errCode == 0) {
                    LogController.logVerbose(logger, "加入房间成功");
                    if (liveView != null) {
                        liveView.onRoomClosed();
                    }
                } else {

                    LogController.logError(logger, "加入房间失败 module = " + module + " errorCode = " + errCode + " errorMeg = " + errMsg);
                    if (liveView != null) {
                        liveView.onHostStateChanged(false, MyApplication.getResString(R.string.join_live_fail));
                    }
                }
            }
        });

        DebugLog.debug(logTag + " joinLiveRoom startEnterRoom ");
        checkEnterReturn(result);
    }


    /**
     * Acts only on a non-zero result. A host who gets 8010 is not treated as failed: after 1000 ms
     * on the main handler the view receives onRoomClosed, as after a successful create. Anyone
     * else gets a failure report. With 8010 the room is quit first and the report is sent from
     * either quit callback; other codes report at once. The message is open_live_fail for a host
     * and join_live_fail otherwise.
     */
    private void checkEnterReturn(int result) {
        if (result != 0) {
            ILiveLog.d(logTag, "ILVB-Suixinbo|checkEnterReturn->enter room failed:" + result);
            if (GroupLiveInfo.is_host && 8010 == result) {
                LogController.logVerbose(LogModule.LIVE, "checkEnterReturn->主播还在房间中 " + result);
                if (liveView != null) {
                    // liveView is read again inside run because release may null it during the
                    // one-second delay.
                    MyApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (liveView != null) {
                                liveView.onRoomClosed();
                            }
                        }
                    }, 1000);

                }
            } else {
                LogController.logError(logger, "checkEnterReturn->enter room failed = " + result);
                if (8010 == result) {
                    // Quits through ILiveRoomManager rather than quitRoom, so the view receives
                    // the failure message instead of the onHostStateChanged(is_host, "") that
                    // quitRoom sends.
                    ILiveRoomManager.getInstance().quitRoom(new ILiveCallBack() {
                        @Override
                        public void onSuccess(Object data) {
                            if (liveView != null) {
                                liveView.onHostStateChanged(false, GroupLiveInfo.is_host ? MyApplication.getResString(R.string.open_live_fail) : MyApplication.getResString(R.string.join_live_fail));
                            }
                        }

                        @Override
                        public void onError(String module, int errCode, String errMsg) {
                            if (liveView != null) {
                                liveView.onHostStateChanged(false, GroupLiveInfo.is_host ? MyApplication.getResString(R.string.open_live_fail) : MyApplication.getResString(R.string.join_live_fail));
                            }
                        }
                    });
                } else {
                    if (liveView != null) {
                        liveView.onHostStateChanged(false, GroupLiveInfo.is_host ? MyApplication.getResString(R.string.open_live_fail) : MyApplication.getResString(R.string.join_live_fail));
                    }
                }
            }
        }
    }

    /**
     * 退出房间
     */
    public void leaveRoom(boolean checkNetWork) {
        // With checkNetWork false, or with no network, the room is left at once. Otherwise a
        // custom group command announces the exit first, and quitRoom runs whatever the send
        // result.
        if (checkNetWork) {
            if (NetworkUtils.isNoNetwork()) {
                quitRoom();
            } else {
                final ILVCustomCmd cmd = new ILVCustomCmd();
                //主播退出
                if (GroupLiveInfo.is_host) {
                    // The host announces with 2056, which handleCustomElem maps to onLiveStopped
                    // on receipt. Members send 2049, which it maps to onCommandReceived.
                    cmd.setCmd(2056);
                } else {
                    // 视频上麦时，关闭视频聊天
                    if (GroupLiveInfo.onVideoChat) {
                        // A member still on video chat first sends 2060, which handleCustomElem
                        // maps to onError(sender); its result is not awaited.
                        sendGroupCmd(2060, "{}");
                    }
                    cmd.setCmd(2049);
                }
                cmd.setParam("{}");
                cmd.setType(ILVText.ILVTextType.eGroupMsg);
                // Both callbacks call quitRoom, so leaving does not depend on the announcement
                // being delivered.
                int ret = ILVLiveManager.getInstance().sendCustomCmd(cmd, new ILiveCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        LogController.logVerbose(LogModule.LIVE, "发送消息成功  " + cmd.getCmd() + "|" + cmd.getParam());
                        quitRoom();
                    }

                    @Override
                    public void onError(String module, int errCode, String errMsg) {
                        LogController.logError(LogModule.LIVE, "发送消息失败  " + cmd.getCmd() + "|" + cmd.getParam() + "|" + module + "|" + errCode + "|" + errMsg);
                        quitRoom();
                    }
                });
                // A non-zero return code is logged as a send failure, and the room is quit without
                // waiting for a callback.
                if (ret != 0) {
                    LogController.logError(LogModule.LIVE, "发送消息失败 cmd = " + cmd.getCmd() + "|" + cmd.getParam());
                    quitRoom();
                }
            }
        } else {
            quitRoom();
        }
    }

    // 2 退出房间
    private void quitRoom() {
        // Success and failure report the same thing, onHostStateChanged(is_host, ""), so the view
        // moves on even when the SDK quit fails.
        LogController.logVerbose(LogModule.LIVE, "退出房间");
        ILVLiveManager.getInstance().quitRoom(new ILiveCallBack() {

            @Override
            public void onSuccess(Object data) {
                ILiveLog.d(logTag, "ILVB-DBG|quitRoom->success");
                LogController.logVerbose(LogModule.LIVE, "退出房间成功");
                if (liveView != null) {
                    liveView.onHostStateChanged(GroupLiveInfo.is_host, "");
                }
            }

            @Override
            public void onError(String module,
                                int errCode,
                                String errMsg) {
                ILiveLog.d(logTag, "ILVB-DBG|quitRoom->failed:" + module + "|" + errCode + "|" + errMsg);
                LogController.logError(LogModule.LIVE, "退出房间失败 module = " + module + " errCode = " + errCode + " errMsg = " + errMsg);
                if (liveView != null) {
                    liveView.onHostStateChanged(GroupLiveInfo.is_host, "");
                }
            }
        });
    }

    @Override
    protected void onSelfText(String data) {
        if (liveView != null) {
            liveView.onGiftBroadcast(MySelfInfo.getInstance().getId(),
                    data, MySelfInfo.getInstance().getNickName());
        }
    }

    @Override
    public void release() {
        // The base release runs first; dropping liveView afterwards makes every later callback a
        // no-op.
        super.release();
        liveView = null;
    }

    @Override
    public void onMessagesReceived(List<TIMMessage> msgs) {

        for (int i = msgs.size() - 1; i >= 0; i--) {
            TIMMessage msg = msgs.get(i);

            TIMConversation con = msg.getConversation();
            if (con != null) {
                con.setReadMessage(msg);
                if (con.getType().equals(TIMConversationType.Group)) {
                    if (GroupLiveInfo.getRoomIdString().equals(con.getPeer())) {
                        for (int j = 0; j < msg.getElementCount(); j++) {
                            TIMElem elem = null;
                            if (null != msg.getElement(j)) {
                                elem = msg.getElement(j);
                                TIMElemType type = elem.getType();
                                String identify = msg.getSender();
                                if (type == TIMElemType.Custom) {
                                    // With a sender profile, the identifier and nickname come from
                                    // it, and the gender value and birthday are passed as ints.
                                    // Without one, the sender id is passed as both id and name,
                                    // with "" and 0 for the rest.
                                    if (null != msg.getSenderProfile()) {
                                        handleCustomElem(elem,
                                                msg.getSenderProfile().getIdentifier(),
                                                msg.getSenderProfile().getNickName(),
                                                msg.getSenderProfile().getFaceUrl(),
                                                (int) msg.getSenderProfile().getGender().getValue(),
                                                (int) msg.getSenderProfile().getBirthday());
                                    } else {
                                        handleCustomElem(elem, identify, identify, "", 0, 0);
                                    }
                                } else if (type == TIMElemType.Text) {
                                    // Own messages use the user's own nickname and id. Others use
                                    // the profile nickname when a profile exists and the nickname
                                    // is non-empty, and the sender id otherwise.
                                    if (msg.isSelf()) {
                                        handleTextElem(elem, MySelfInfo.getInstance().getNickName(), MySelfInfo.getInstance().getId());
                                    } else {
                                        handleTextElem(elem,
                                                msg.getSenderProfile() != null && !msg.getSenderProfile().getNickName().equals("") ? msg.getSenderProfile().getNickName() : identify,
                                                identify);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The cast relies on the caller passing only Text-typed elements; sender id, text and display
     * name go to onGiftBroadcast.
     */
    private void handleTextElem(TIMElem elem, String sendName, String sender) {

        TIMTextElem textElem = (TIMTextElem) elem;
        if (liveView != null) {
            liveView.onGiftBroadcast(sender, textElem.getText(), sendName);
        }
    }

    // 根据“userAction”分发房间内的自定义消息
    private void handleCustomElem(TIMElem elem, String sendId, String sendName, String headPic, int level, int decoration) {
        // Nothing is parsed once the view has been released.
        if (liveView == null) {
            return;
        }
        try {
            TIMCustomElem customElem = (TIMCustomElem) elem;

            // The payload is UTF-8 JSON with an int userAction and a string actionParam that
            // itself holds JSON text, e.g.
            // {"userAction":2055,"actionParam":"{\"message\":\"hi\",\"ts\":5}"}. A missing key or
            // malformed JSON throws JSONException, which is caught below, so that element is
            // skipped.
            String data = new String(customElem.getData(), "UTF-8");
            JSONObject dataJson = (JSONObject) new JSONTokener(data).nextValue();
            int userAction = dataJson.getInt("userAction");
            String actionParam = dataJson.getString("actionParam");
            JSONObject actionJson = new JSONObject(actionParam);
            // optLong gives 0 when ts is absent, so an untimed ordered command is dropped once any
            // command with a positive ts has been accepted.
            long ts = actionJson.optLong("ts");
            String member;
            // userAction values without a case are ignored.
            switch (userAction) {
                case 2049:
                    liveView.onCommandReceived(sendId, sendName);
                    break;
                case 2050:
                    liveView.onTipShown(sendId);
                    break;
                case 2051:
                    liveView.onLeftRoom(sendId);
                    break;
                case 2048:
                    String giftName = actionJson.getString("message");
                    liveView.onStatusMessage(sendId, sendName, giftName);
                    break;
                case 2052:
                    liveView.onRemoveUser(actionJson.getString("message"), null);
                    break;
                case 2053://组内视频成员信息
                    // Ordered commands drop anything older than lastEventTs, while equal
                    // timestamps pass. Example: after ts 100, a message with ts 90 returns here,
                    // and one with 100 or 120 is applied and becomes the new mark.
                    if (ts < lastEventTs) {
                        return;
                    }
                    lastEventTs = ts;
                    //接受转化消息，转成成员信息
                    List<GroupLiveInfo.GroupLiveMemberInfo> videoMembers = new Gson().fromJson(actionJson.getJSONArray("live_members").toString(),
                            new TypeToken<List<GroupLiveInfo.GroupLiveMemberInfo>>() {
                            }.getType()
                    );
                    // Gson turns the live_members array into GroupLiveMemberInfo objects, and the
                    // whole list replaces what the view shows.
                    liveView.onMemberListLoaded(videoMembers);
                    break;
                case 2054:
                    liveView.onUserJoined(sendId, sendName, actionJson.getString("message"));
                    break;
                case 2055:
                    liveView.onRoomMessage(sendId, sendName, actionJson.getString("message"));
                    break;
                case 2056:
                    liveView.onLiveStopped();
                    break;
                case 2057:
                    // Only the host acts on 2057; live_position is required and show_dialog
                    // defaults to false.
                    if (GroupLiveInfo.is_host) {
                        liveView.onUserActionFlag(sendId,sendName,actionJson.getInt("live_position"), actionJson.optBoolean("show_dialog"));
                    }
                    break;
                case 2058:
                    if (ts < lastEventTs) {
                        return;
                    }
                    lastEventTs = ts;
                    String mId = actionJson.getString("member_id");
                    // 2058 and 2069 both call onToggleChanged for member_id, with false here and
                    // true for 2069.
                    liveView.onToggleChanged(mId, false);
                    break;
                case 2059:
                    if (ts < lastEventTs) {
                        return;
                    }
                    lastEventTs = ts;
                    member = actionJson.getString("member_id");
                    String memberName = actionJson.getString("member_name");
                    int livePosition = actionJson.getInt("live_position");
                    liveView.onUserActionAt(member, memberName, livePosition);
                    break;
                case 2060:
                    liveView.onError(sendId);
                    break;
                case 2061:
                    // 2061 is acted on only when member_id is the current user.
                    if (actionJson.getString("member_id").equals(MySelfInfo.getInstance().getId())) {
                        int livePos = actionJson.getInt("live_position");
                        liveView.onCountChanged(actionJson.getString("member_id"),livePos);
                    }

                    break;
                case 2062:
                    if (ts < lastEventTs) {
                        return;
                    }
                    lastEventTs = ts;
                    // When the target is the current user, downFromMic(true) runs before the view
                    // update; the view receives onError for member_id in either case.
                    if (actionJson.getString("member_id").equals(MySelfInfo.getInstance().getId())) {
                        //自己下麦
                        LogController.logVerbose(LogModule.GROUP_CHAT, "收到主播让我下麦");
                        downFromMic(true);
                    }
                    liveView.onError(actionJson.getString("member_id"));
                    break;
                case 2063:
                    // Only the host shows the refusal toast and calls onEnterHomepage, and only
                    // while a context is held.
                    if (GroupLiveInfo.is_host && context != null) {
                        ToastUtil.showToast(context, sendName + "拒绝了您的上麦邀请");
                        liveView.onEnterHomepage(sendId);
                    }
                    break;
                case 2064:
                    // When the target is the current user, the client replies to the group with
                    // 2065, shows a toast, then leaves with the network check. When online, that
                    // leave also sends an exit announcement.
                    if (actionJson.getString("member_id").equals(MySelfInfo.getInstance().getId())) {
                        JSONObject msg = new JSONObject();
                        msg.put("message", "踢人成功");
                        sendGroupCmd(2065, msg);
                        if (context != null) {
                            ToastUtil.showToast(context, "您被主播踢出群视频");
                        }
                        leaveRoom(true);
                    }
                    break;
                case 2065:
                    // Hosts show the text carried by 2065, as sent from the 2064 branch, when it
                    // is non-empty.
                    if (GroupLiveInfo.is_host) {
                        String message = actionJson.getString("message");
                        if (context != null && EmptyCheckUtil.hasText(message)) {
                            ToastUtil.showToast(context, message);
                        }
                    }
                    break;
                case 2066:
                    liveView.onRemoveUser(actionJson.getString("message"), sendId);
                    break;
                case 2067:
                    liveView.onGiftMessage(parseGiftMsg(actionJson));
                    break;
                case 2068:
                    // The whole actionParam object is mapped onto LiveActivityInfo through
                    // JsonUtils.
                    liveView.onActivityInfo(JsonUtils.fromJsonObject(
                            actionJson, LiveActivityView.LiveActivityInfo.class));
                    break;
                case 2069:
                    if (ts < lastEventTs) {
                        return;
                    }
                    lastEventTs = ts;
                    liveView.onToggleChanged(actionJson.getString("member_id"), true);
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            // Decoding and JSON errors are only printed; that element is lost and the rest of the
            // batch continues.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 与房间断开连接
    @Override
    public void onRoomDisconnect(int errId, String errMsg) {

        // Builds a role-and-state label for the log, with video chat taking precedence over audio.
        // The current camera is then switched off, and the view gets onHostStateChanged(true, "")
        // whatever the role.
        boolean isHost = GroupLiveInfo.is_host;
        boolean isVideo = GroupLiveInfo.onVideoChat;
        boolean isAudio = GroupLiveInfo.onAudioChat;
        String role = isHost ? "主播" : "观众";
        String state = isVideo ? " 视频上麦" : isAudio ? " 音频上麦" : "";
        String roleState = role + state;
        LogController.logError(LogModule.LIVE, "我是" + roleState + " onRoomDisconnect errorCode = " + errId + " errMsg = " + errMsg);
        ILiveRoomManager.getInstance().enableCamera(ILiveRoomManager.getInstance().getCurCameraId(), false);
        if (liveView != null) {
            liveView.onHostStateChanged(true, "");
        }
    }

    // 房间成员状态变化
    @Override
    public boolean onEndpointsUpdateInfo(int eventid, String[] updateList) {
        // Forwards the SDK event id and the affected ids to the view; it returns false in every
        // case.
        if (liveView != null) {
            liveView.onMembersChanged(eventid, updateList);
        }
        return false;
    }

    // 监听SDK内部发生的异常信息，用于定位问题。
    @Override
    public void onException(int exceptId, int errCode, String errMsg) {
        // Only exception id 3 with error code 1 triggers the camera re-enable, always on camera 0
        // rather than the current camera id. Every exception is then logged.
        if (exceptId == 3 &&
                errCode == 1) {
            //重新打开摄像头
            ILiveRoomManager.getInstance().enableCamera(0, true);
        }
        LogController.logError(logger, "onException " +
                " exceptionId = " + exceptId +
                " errCode = " + errCode +
                " errMsg = " + errMsg);
    }

    @Override
    public void onCameraEnable(int id) {
        // Camera on and off map to onMuteChanged(true) and onMuteChanged(false); the camera id is
        // not used.
        if (liveView != null) {
            liveView.onMuteChanged(true);
        }
    }

    @Override
    public void onCameraDisable(int id) {
        if (liveView != null) {
            liveView.onMuteChanged(false);
        }
    }

    @Override
    public void onCameraPreviewChanged(int id) {

    }

    @Override
    protected String getGroupId() {
        // Control role requested by createRoom.
        return "GroupHost";
    }

    @Override
    protected String getSelfId() {
        return "GroupVideo";
    }

    @Override
    protected String getTargetId() {
        // Control role requested by joinRoom.
        return "GroupNormal";
    }


}
