/*
 * Runs the room lifecycle of a live session on the Tencent iLive SDK and turns incoming IM custom
 * messages into calls on a LiveMessageListener. createRoom and joinRoom build room options from
 * the shared static CurLiveInfo state and the role names from getGroupId and getTargetId, and pass
 * each SDK return code to checkEnterResult. Leaving goes through exitLiveWithMessage, which for a
 * host with network first broadcasts group command 2, then calls quitRoom, whose callbacks end in
 * notifyLiveEnded. The joining flag blocks a second exit until that chain or a failed enter resets
 * it. onMessagesReceived keeps only messages for the current room and sends each custom element to
 * handleCustomMessage, a switch on the userAction code that parses actionParam JSON, calls the
 * listener and caches built User objects in users.
 */
package cn.galvivo.modules.av.presenter;

import android.content.Context;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.callback.LiveMessageListener;
import cn.galvivo.modules.av.manager.EffectManager;
import cn.galvivo.modules.av.model.bean.BeatAnimalBag;
import cn.galvivo.modules.av.model.bean.ColorBarrageIM;
import cn.galvivo.modules.av.model.bean.CommunicateMsg;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.FreeGiftTipMsg;
import cn.galvivo.modules.av.model.bean.IMFloatMsg;
import cn.galvivo.modules.av.model.bean.LiveNotify;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.model.bean.SystemMsgBean;
import cn.galvivo.modules.av.ui.views.LiveActivityView;
import cn.galvivo.net.LiveApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.JsonUtils;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import com.tencent.TIMCallBack;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMGroupManager;
import com.tencent.TIMGroupReceiveMessageOpt;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;
import com.tencent.TIMUserProfile;
import com.tencent.TIMValueCallBack;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveMemStatusLisenter;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.core.ILiveCameraListener;
import com.tencent.ilivesdk.core.ILiveLog;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.core.ILiveRoomOption;
import com.tencent.livesdk.ILVCustomCmd;
import com.tencent.livesdk.ILVLiveManager;
import com.tencent.livesdk.ILVLiveRoomOption;
import com.tencent.livesdk.ILVText;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Registers itself as the member-status, camera, exception and disconnect listener in every room
 * option it builds, so the SDK's room events come back into the overrides near the end of this
 * class.
 */
public class LiveHelper extends LiveRoomPresenter2 implements ILiveMemStatusLisenter,
        ILiveCameraListener, ILiveRoomOption.onExceptionListener, ILiveRoomOption.onRoomDisconnectListener {

    /**
     * Tag for ILiveLog and DebugLog output. LogController calls use the inherited logger instead.
     */
    private final String logTag = "LiveHelper";

    /**
     * Receives every result this presenter produces. release sets it to null, and most SDK
     * callbacks test it before use because they can arrive after that.
     */
    private LiveMessageListener listener;
    /**
     * Cache of User objects keyed by IM identifier. Only commands 2060 and 2068 fill it, and only
     * with users whose profile data was complete or fetched successfully.
     */
    public Map<String, User> users;
    public EffectManager effectManager;

    /**
     * Becomes true when an exit starts. exitLiveWithMessage returns at once while it is set.
     * notifyLiveEnded resets it, and so do the quitRoom callbacks after a failed create or join.
     */
    private boolean joining;

    /**
     * The cache starts empty. The context and log module go to the base presenter, which owns the
     * inherited context and logger fields used below.
     */
    public LiveHelper(Context context, LiveMessageListener listener, LogModule module) {
        super(context, module);
        this.listener = listener;
        this.users = new HashMap<>();
    }

    /**
     * Calls the base release first, then drops the listener so late SDK callbacks skip their
     * notifications, and empties the user cache.
     */
    @Override
    public void release() {
        super.release();
        listener = null;
        users.clear();
    }

    /**
     * Moves into CurLiveInfo.room_id as a member of CurLiveInfo.hostID's room, with the same
     * member options as joinRoom except that no exception listener is set. The outcome reaches the
     * listener only as onMicStateChanged(true) or onMicStateChanged(false). joining is not touched
     * and checkEnterResult is not called.
     */
    public void switchRoom() {
        LogController.logVerbose(logger, "切换房间");
        ILVLiveRoomOption hostOption = new ILVLiveRoomOption(CurLiveInfo.hostID)
                .autoCamera(false)
                .roomDisconnectListener(this)
                .videoMode(2)
                .controlRole(getTargetId())
                .authBits(170L)
                .videoRecvMode(1)
                .setRoomMemberStatusLisenter(this)
                .cameraListener(this)
                .autoMic(false);
        ILVLiveManager.getInstance().switchRoom(CurLiveInfo.room_id, hostOption, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                ILiveLog.d(logTag, "ILVB-Suixinbo|switchRoom->join room sucess");
                if (listener != null) {
                    listener.onMicStateChanged(true);
                }
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                ILiveLog.d(logTag, "ILVB-Suixinbo|switchRoom->join room failed:" + module + "|" + errCode + "|" + errMsg);
                if (listener != null) {
                    listener.onMicStateChanged(false);
                }
            }
        });
    }

    /**
     * Clears the local video pre-process callback first, so the SDK no longer calls it once the
     * room is left. Success and failure then follow the same path: the listener gets
     * onFlagChanged(is_host, "", isExit) and notifyLiveEnded runs, so the exit finishes even when
     * the SDK quit fails.
     */
    private void quitRoom(final boolean isExit) {
        LogController.logVerbose(logger, "退出房间");
        AVVideoCtrl videoCtrl = ILiveSDK.getInstance().getAvVideoCtrl();
        if (videoCtrl != null) {
            videoCtrl.setLocalVideoPreProcessCallback(null);
        }
        ILVLiveManager.getInstance().quitRoom(new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                ILiveLog.d(logTag, "ILVB-DBG|quitRoom->success");
                LogController.logVerbose(logger, "退出房间成功");
                if (listener != null) {
                    listener.onFlagChanged(CurLiveInfo.is_host, "", isExit);
                }

                notifyLiveEnded();
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                ILiveLog.d(logTag, "ILVB-DBG|quitRoom->failed:" + module + "|" + errCode + "|" + errMsg);
                LogController.logError(logger, "退出房间失败 module = " + module + " errCode = " + errCode + " errMsg = " + errMsg);
                if (listener != null) {
                    listener.onFlagChanged(CurLiveInfo.is_host, "", isExit);
                }

                notifyLiveEnded();
            }
        });
    }

    /**
     * Resets joining so a later exit can run again. Only a host reports the end to the server.
     * That call runs on a new thread, so the SDK callback thread that reached here does not wait
     * on the network.
     */
    private void notifyLiveEnded() {
        joining = false;

        if (CurLiveInfo.is_host) {
            DebugLog.debugTagged(logTag, "通知服务器结束直播");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Integer roomId = Integer.valueOf(CurLiveInfo.room_id);
                    LiveApi.endLive(roomId);
                }
            }).start();
        }
    }

    /**
     * Same as exitLiveWithMessage with isExit false, which is passed through unchanged to the
     * listener's onFlagChanged.
     */
    public void exitLive(boolean isHost) {
        exitLiveWithMessage(isHost, false);
    }

    /**
     * For a host with network, sends custom command 2 with an empty param as a group message and
     * quits after the send callback, on success or error alike. A host with no network, or any
     * non-host, quits at once without that broadcast. For example, a viewer calling this goes
     * straight to quitRoom(isExit).
     */
    public void exitLiveWithMessage(boolean isHost, final boolean isExit) {
        // A second call made while an exit is in progress does nothing. The flag clears only
        // through notifyLiveEnded or the failed-enter quit callbacks.
        if (joining==true) {
            return;
        }
        joining = true;

        if (isHost) {
            if (NetworkUtils.isNoNetwork()) {
                quitRoom(isExit);
            } else {
                DebugLog.debug("发送群消息 cmd = 2param = ");
                final ILVCustomCmd cmd = new ILVCustomCmd();
                cmd.setCmd(2);
                cmd.setParam("");
                cmd.setType(ILVText.ILVTextType.eGroupMsg);
                int sendCustomCmdRet = ILVLiveManager.getInstance().sendCustomCmd(cmd, new ILiveCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        LogController.logVerbose(logger, "发送消息成功  " + cmd.getCmd() + "|" + cmd.getParam());
                        quitRoom(isExit);
                    }

                    @Override
                    public void onError(String module, int errCode, String errMsg) {
                        LogController.logError(logger, "发送消息失败  " + cmd.getCmd() + "|" + cmd.getParam() + "|" + module + "|" + errCode + "|" + errMsg);
                        quitRoom(isExit);
                    }
                });
                // A non-zero synchronous result means the send was refused right away, so the code
                // quits here instead of waiting for a callback.
                if (sendCustomCmdRet != 0) {
                    LogController.logError(logger, "发送消息失败 cmd = " + cmd.getCmd() + "|" + cmd.getParam());
                    quitRoom(isExit);
                }
            }
        } else {
            quitRoom(isExit);
        }
    }

    /**
     * Builds the JSON payload that handleCustomMessage decodes under command 2077. tag is 3 only
     * when CurLiveInfo.role is 3; every other role sends 2. The tags array and the optional hide
     * block are also added. The listener gets the sender's own text before the send, so it shows
     * locally whatever the send result is. Returns the inherited sendGroupCmd result, or 0 if
     * building the JSON throws.
     */
    public int sendTextMessage(String text) {
        JSONObject jsonObject = new JSONObject();
        try {
            int role = 2;
            if (CurLiveInfo.role == 3) {
                role = 3;
            }
            jsonObject.put("tag", role);
            // Both tag and tags are written. parseTags on the receiving side prefers tags and
            // falls back to tag only when the array is absent.
            jsonObject.put("tags", getUserTagsArray());
            jsonObject.put("text", text);
            jsonObject.put("user_name_color", CurLiveInfo.userNameColor);
            putHideInfo(jsonObject);

            if (listener != null) {
                listener.onBatchNotice(CurLiveInfo.userTags, MySelfInfo.getInstance().getId(), text, MySelfInfo.getInstance().getNickName(), CurLiveInfo.userNameColor);
            }
            return sendGroupCmd(2077, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Adds a nested hide object only while CurLiveInfo.isHide is set. Receivers of commands 2077
     * and 3 check for that key and then show hide_name in place of the nickname with no name
     * colour. If a put throws, the outer object is left without hide.
     */
    public static void putHideInfo(JSONObject jsonObject) {
        if (CurLiveInfo.isHide) {
            JSONObject hide = new JSONObject();
            try {
                hide.put("hide_name", CurLiveInfo.hideName);
                hide.put("hide_icon", CurLiveInfo.hideIconUrl);
                hide.put("hide_location", CurLiveInfo.hideLocation);

                jsonObject.put("hide", hide);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns a role name, not an id. It is the server-supplied live_role_host when liveBitRate is
     * present and has text, otherwise "Host". createRoom uses it as the host's control role.
     */
    @Override
    protected String getGroupId() {
        String role = CurLiveInfo.liveBitRate!=null && EmptyCheckUtil.hasText(CurLiveInfo.liveBitRate.live_role_host) ?
                CurLiveInfo.liveBitRate.live_role_host : "Host";
        return role;
    }

    /**
     * Role name taken from live_role_interact when that is present and has text, otherwise
     * "VideoMember".
     */
    @Override
    protected String getSelfId() {
        String role = CurLiveInfo.liveBitRate!=null && EmptyCheckUtil.hasText(CurLiveInfo.liveBitRate.live_role_interact) ?
                CurLiveInfo.liveBitRate.live_role_interact : "VideoMember";
        return role;
    }

    /**
     * Role name taken from live_role_guest when that is present and has text, otherwise
     * "NormalMember". joinRoom and switchRoom use it as the member control role.
     */
    @Override
    protected String getTargetId() {
        String role = CurLiveInfo.liveBitRate!=null && EmptyCheckUtil.hasText(CurLiveInfo.liveBitRate.live_role_guest) ?
                CurLiveInfo.liveBitRate.live_role_guest : "NormalMember";
        return role;
    }

    /**
     * The role text is built only for the error log, for example a host on video chat logs the
     * host label plus the video label. The current camera is then switched off and the listener is
     * told the session ended. The first onFlagChanged argument is true here whether or not the
     * user is the host.
     */
    @Override
    public void onRoomDisconnect(int errCode, String errMsg) {
        boolean isHost = CurLiveInfo.is_host;
        boolean onVideoChat = CurLiveInfo.onVideoChat;
        boolean onAudioChat = CurLiveInfo.onAudioChat;
        String role = isHost ? "主播" : "观众";
        role = role + (onVideoChat ? " 视频上麦" : (onAudioChat ? " 音频上麦" : ""));
        LogController.logError(logger, "我是" + role + " onRoomDisconnect errorCode = " + errCode + " errMsg = " + errMsg);

        ILiveRoomManager.getInstance().enableCamera(ILiveRoomManager.getInstance().getCurCameraId(), false);
        if (listener != null) {
            listener.onFlagChanged(true, "", false);
        }

        notifyLiveEnded();

        // Only hosts report the disconnect, as analytics status 126 with the SDK code and message.
        if (isHost) {
            JSONObject params = new JSONObject();
            try {
                params.put("errCode", errCode);
                params.put("errMsg", errMsg);
                Analytics.reportStatus(126, params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a room as host under the user's own id, with autofocus, a mirrored host preview and
     * getGroupId as control role. The SDK reports the outcome twice: through the callback below
     * and through the return code passed to checkEnterResult.
     */
    @Override
    protected void createRoom() {
        ILVLiveRoomOption hostOption = new ILVLiveRoomOption(MySelfInfo.getInstance().getId())
                .roomDisconnectListener(this)
                .controlRole(getGroupId())
                .authBits(-1L)
                .autoFocus(true)
                .videoMode(2)
                .setRoomMemberStatusLisenter(this)
                .exceptionListener(this)
                .cameraListener(this)
                .videoRecvMode(1);
        hostOption.setHostMirror(true);
        int createRoomRet = ILVLiveManager.getInstance().createRoom(CurLiveInfo.room_id, hostOption,
                new ILiveCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        // On success the listener gets onMusicChanged, the same call joinRoom
                        // makes when a member enters.
                        ILiveLog.d(logTag, "ILVB-DBG|startEnterRoom->create room sucess");
                        if (listener != null) {
                            listener.onMusicChanged();
                        }
                        LogController.logVerbose(logger, "创建房间成功");
                    }

                    @Override
                    public void onError(String module, int errCode, String errMsg) {
                        // On failure the listener gets open_live_fail. The SDK room is then left
                        // directly through ILiveRoomManager, not through quitRoom, so no
                        // end-of-live server call or exit notification follows. Only joining is
                        // reset, on either quit outcome.
                        ILiveLog.d(logTag, "ILVB-DBG|startEnterRoom->create room failed:" + module + "|" + errCode + "|" + errMsg);
                        if (listener != null) {
                            listener.onFlagChanged(false, MyApplication.getResString(R.string.open_live_fail), false);
                        }
                        LogController.logError(logger, "创建房间失败 module = " + module + " errorCode = " + errCode + " errorMeg = " + errMsg);

                        ILiveRoomManager.getInstance().quitRoom(new ILiveCallBack() {
                            @Override
                            public void onSuccess(Object data) {
                                joining = false;
                            }

                            @Override
                            public void onError(String module, int errCode, String errMsg) {
                                joining = false;
                            }
                        });
                    }
                });
        checkEnterResult(createRoomRet);
    }

    /**
     * Joins CurLiveInfo.room_id as a member of hostID's room with camera and mic off at entry.
     * Like createRoom, the callback and the return code are handled separately.
     */
    @Override
    protected void joinRoom() {
        ILVLiveRoomOption memberOption = new ILVLiveRoomOption(CurLiveInfo.hostID)
                .autoCamera(false)
                .roomDisconnectListener(this)
                .controlRole(getTargetId())
                .authBits(170L)
                .videoMode(2)
                .videoRecvMode(1)
                .setRoomMemberStatusLisenter(this)
                .exceptionListener(this)
                .cameraListener(this)
                .autoMic(false);
        int enterRoomRet = ILVLiveManager.getInstance().joinRoom(CurLiveInfo.room_id, memberOption,
                new ILiveCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        ILiveLog.d(logTag, "ILVB-DBG|startEnterRoom->join room sucess");
                        LogController.logVerbose(logger, "加入房间成功");
                        if (listener != null) {
                            listener.onMusicChanged();
                        }

                        // After a successful join, the IM group named by the room id is set to
                        // receive without notifying. Both results of that call are ignored.
                        TIMGroupManager.getInstance().modifyReceiveMessageOpt(String.valueOf(CurLiveInfo.room_id),
                                TIMGroupReceiveMessageOpt.ReceiveNotNotify, new TIMCallBack() {
                                    @Override
                                    public void onError(int i, String s) {

                                    }

                                    @Override
                                    public void onSuccess() {

                                    }
                                });
                    }

                    @Override
                    public void onError(String module, int errCode, String errMsg) {
                        ILiveLog.d(logTag, "ILVB-DBG|startEnterRoom->join room failed:" + module + "|" + errCode + "|" + errMsg);
                        // An error callback carrying code 0 is treated as a successful join,
                        // though the receive option above is not applied on this path.
                        if (errCode == 0) {
                            LogController.logVerbose(logger, "加入房间成功");
                            if (listener != null) {
                                listener.onMusicChanged();
                            }
                        } else {
                            // Any other code reports join_live_fail. Only code 1003 also leaves
                            // the SDK room and resets joining. Other codes leave joining as it
                            // was.
                            LogController.logError(logger, "加入房间失败 module = " + module + " errorCode = " + errCode + " errorMeg = " + errMsg);
                            if (listener != null) {
                                listener.onFlagChanged(false, MyApplication.getResString(R.string.join_live_fail), false);
                            }

                            if (errCode == 1003) {
                                ILiveRoomManager.getInstance().quitRoom(new ILiveCallBack() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        joining = false;
                                    }

                                    @Override
                                    public void onError(String module, int errCode, String errMsg) {
                                        joining = false;
                                    }
                                });
                            }
                        }

                    }
                });
        DebugLog.debug("LiveHelper joinLiveRoom startEnterRoom ");
        checkEnterResult(enterRoomRet);
    }

    /**
     * A result of 0 does nothing, because the callbacks handle the outcome. For a host, code 8010
     * is not a failure: onMusicChanged is posted after 1000 ms, as on success. For anyone else,
     * 8010 first leaves the room and then reports failure and ends the live on either quit
     * outcome. Any other non-zero code reports failure and ends the live at once. For example, a
     * viewer getting 8010 sees join_live_fail after the quit returns.
     */
    private void checkEnterResult(int enterRoomRet) {
        if (enterRoomRet != 0) {
            ILiveLog.d(logTag, "ILVB-Suixinbo|checkEnterReturn->enter room failed:" + enterRoomRet);
            // The listener null check is made when the runnable is posted. The runnable reads the
            // field again one second later.
            if (CurLiveInfo.is_host
                    && 8010 == enterRoomRet) {
                LogController.logVerbose(logger, "checkEnterReturn->主播还在房间中 " + enterRoomRet);
                if (listener != null) {
                    MyApplication.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMusicChanged();
                        }
                    }, 1000L);
                }
            } else {
                LogController.logError(logger, "checkEnterReturn->enter room failed = " + enterRoomRet);
                if (8010 == enterRoomRet) {
                    ILiveRoomManager.getInstance().quitRoom(new ILiveCallBack() {
                        @Override
                        public void onSuccess(Object data) {
                            if (listener != null) {
                                // The failure text depends on the role: open_live_fail for a host,
                                // join_live_fail for a viewer.
                                listener.onFlagChanged(false, CurLiveInfo.is_host ? MyApplication.getResString(R.string.open_live_fail) : MyApplication.getResString(R.string.join_live_fail), false);
                            }

                            notifyLiveEnded();
                        }

                        @Override
                        public void onError(String module, int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onFlagChanged(false, CurLiveInfo.is_host ? MyApplication.getResString(R.string.open_live_fail) : MyApplication.getResString(R.string.join_live_fail), false);
                            }

                            notifyLiveEnded();
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onFlagChanged(false, CurLiveInfo.is_host ? MyApplication.getResString(R.string.open_live_fail) : MyApplication.getResString(R.string.join_live_fail), false);
                    }

                    notifyLiveEnded();
                }
            }
        }
    }

    /**
     * Walks the batch from last to first, so the listener sees the messages in reverse list order.
     * Each message is marked read in its conversation. When a message has no conversation, its
     * type defaults to Group.
     */
    @Override
    protected void onMessagesReceived(List<TIMMessage> msgs) {

        for (int i = msgs.size() - 1; i >= 0; --i) {
            TIMMessage msg = msgs.get(i);
            TIMConversation conversation = msg.getConversation();
            TIMConversationType type = TIMConversationType.Group;
            if(conversation != null){
                conversation.setReadMessage(msg);
                type =conversation.getType();
            }
            for (int j = 0; j < msg.getElementCount(); ++j) {
                if(msg.getElement(j)==null)continue;
                TIMElem elem = msg.getElement(j);
                TIMElemType elemType = elem.getType();
                String sendId = msg.getSender();
                // Handles a message when it has no conversation, is not a group message, has no
                // peer, or its peer equals the current room id. A group message from any other
                // room is skipped.
                if(msg.getConversation()==null ||
                        !type.equals(TIMConversationType.Group) ||
                        msg.getConversation().getPeer()==null  ||
                        CurLiveInfo.getRoomIdString().equals(msg.getConversation().getPeer())) {
                    if (elemType == TIMElemType.Custom) {
                        if (msg.getSenderProfile() != null) {
                            // The sender profile supplies identity fields when present. Otherwise
                            // the sender id stands in for both identifier and nickname, with an
                            // empty head URL and zero gender and birthday. Those zero values later
                            // make commands 2060 and 2068 fetch the profile.
                            handleCustomMessage(type, elem, msg.getSenderProfile().getIdentifier(), msg.getSenderProfile().getNickName(),
                                    msg.getSenderProfile().getFaceUrl(), (int) msg.getSenderProfile().getGender().getValue(),
                                    (int) msg.getSenderProfile().getBirthday());
                        } else {
                            handleCustomMessage(type, elem, sendId, sendId, "", 0, 0);
                        }
                    } else if (!type.equals(TIMConversationType.C2C) && elemType == TIMElemType.Text) {
                        if (msg.isSelf()){
                            handleTextElem(elem, MySelfInfo.getInstance().getNickName(), MySelfInfo.getInstance().getId());
                        }else {
                            handleTextElem(elem, msg.getSenderProfile() == null || msg.getSenderProfile().getNickName().equals("") ? sendId : msg.getSenderProfile().getNickName(), sendId);
                        }
                    }
                }
            }
        }

    }

    private void handleTextElem(TIMElem elem, String name, String id) {
        TIMTextElem text = (TIMTextElem) elem;
        if (listener == null) {
            return;
        }
    }

    /**
     * The custom element bytes are decoded as UTF-8 JSON, with userAction as the command and
     * actionParam as a string. Several commands share one targeting rule. In a one-to-one chat the
     * command applies when the param is blank or equals the current room id. In a group it applies
     * only when the param equals the user's own id. For example, with room 123 a one-to-one param
     * of "123" is handled and "999" is dropped, and a group param is handled only if it is the
     * user's own id.
     */
    private void handleCustomMessage(TIMConversationType type, TIMElem elem, String identifier, String nickName, String headUrl, int gender, int birthday) {
        try {
            // With no listener there is nothing to deliver, so parsing is skipped entirely.
            if (listener == null) {
                return;
            }
            String data = new String(((TIMCustomElem) elem).getData(), "UTF-8");
            JSONTokener jsonParser = new JSONTokener(data);
            JSONObject json = (JSONObject) jsonParser.nextValue();
            // getInt and getString throw when the key is missing or has the wrong type, which
            // stops handling at the JSONException catch at the end.
            int cmd = json.getInt("userAction");
            String param = json.getString("actionParam");
            switch (cmd) {
                // Calls onPaused under the targeting rule described for this method. Command 2067
                // below does the same.
                case 2057:
                    if (type == TIMConversationType.C2C) {
                        if (EmptyCheckUtil.isBlankText(param) || param.equals(String.valueOf(CurLiveInfo.room_id))) {
                            listener.onPaused();
                        }
                    } else if (TIMConversationType.Group.equals(type) && MySelfInfo.getInstance().getId().equals(param)) {
                        listener.onPaused();
                    }
                    break;

                case 2077:
                    // The param is itself a JSON string produced by sendTextMessage. A hidden
                    // sender's text is shown under hide_name with a null colour, but the real
                    // identifier is still passed on.
                    JSONObject textJson = new JSONObject(param);
                    if (textJson.has("hide")) {
                        JSONObject hideJson = textJson.optJSONObject("hide");

                        listener.onBatchNotice(parseTags(textJson), identifier, textJson.optString("text"), hideJson.optString("hide_name"), null);
                        break;
                    }

                    listener.onBatchNotice(parseTags(textJson), identifier, textJson.optString("text"), nickName, textJson.optString("user_name_color"));
                    break;

                case 1: {  // 观众加入直播间
                    String msgText = null;
                    String postImgCrop = null;
                    String postImgBg = null;
                    String comeInUrl = null;

                    SystemMsgBean sysMsg = null;
                    // With a blank param every optional field stays null and the text defaults to
                    // the nickname plus the join suffix. With a param, optString turns missing
                    // keys into "" rather than null. A SystemMsgBean is built only when the JSON
                    // has a list key, and its comeInBg is copied by hand from user_come_in_bg.
                    if (EmptyCheckUtil.hasText(param)) {
                        JSONObject jsonObject = new JSONObject(param);

                        msgText = jsonObject.optString("text");
                        if (jsonObject.has("list")) {
                            sysMsg = JsonUtils.fromJsonObject(jsonObject, SystemMsgBean.class);
                            if (sysMsg != null) {
                                sysMsg.comeInBg = jsonObject.optString("user_come_in_bg");
                            }
                        }
                        postImgCrop = jsonObject.optString("zip_url");
                        postImgBg = jsonObject.optString("text_bg_url");
                        comeInUrl = jsonObject.optString("user_come_in_front");
                    }

                    listener.onSystemNotice(identifier, nickName, EmptyCheckUtil.hasText(msgText) ? msgText : nickName + " 加入直播间", sysMsg, postImgCrop, postImgBg, comeInUrl);
                    break;
                }

                case 2:
                    listener.onMemberLeave(identifier, nickName);
                    break;

                case 3:  // 点亮、点赞
                    // A blank param produces no notice. The text defaults to the like_light
                    // resource when missing. A hidden sender gets no name colour and no image
                    // name.
                    if (EmptyCheckUtil.hasText(param)) {
                        JSONObject jsonObject = new JSONObject(param);

                        String msgText = jsonObject.optString("text");
                        String nameColor = jsonObject.optString("user_name_color");
                        String imgName = jsonObject.optString("image_name");

                        if (jsonObject.has("hide")) {
                            JSONObject hideJson = jsonObject.optJSONObject("hide");
                            listener.onLikeNotice(parseTags(jsonObject), identifier, hideJson.optString("hide_name"), EmptyCheckUtil.hasText(msgText) ? msgText : MyApplication.getResString(R.string.like_light), null, null);
                            break;
                        }

                        listener.onLikeNotice(parseTags(jsonObject), identifier, nickName, EmptyCheckUtil.hasText(msgText) ? msgText : MyApplication.getResString(R.string.like_light), nameColor, imgName);
                    }
                    break;

                case 4: // 主播离开
                    // A blank param is replaced by the host-leave resource text and sent as a
                    // plain text message. Command 5 uses the host-back text and onRoomNotice
                    // instead.
                    if (EmptyCheckUtil.isBlankText(param)) {
                        param = MyApplication.getResString(R.string.live_host_leave);
                    }
                    listener.onTextMessage(identifier, nickName, param);
                    break;
                case 5:  // 主播回来
                    if (EmptyCheckUtil.isBlankText(param)) {
                        param = MyApplication.getResString(R.string.live_host_back);
                    }
                    listener.onRoomNotice(identifier, nickName, param);
                    break;
                // Calls onErrorMessage with the sender under the shared targeting rule.
                case 6:
                    if (type == TIMConversationType.C2C) {
                        if ((!EmptyCheckUtil.isBlankText(param) && !param.equals(String.valueOf(CurLiveInfo.room_id)))) {
                            break;
                        }
                        listener.onErrorMessage(identifier);
                    } else if (TIMConversationType.Group.equals(type) && MySelfInfo.getInstance().getId().equals(param)) {
                        listener.onErrorMessage(identifier);
                    }
                    break;
                case 7:
                    if (type == TIMConversationType.C2C) {
                        if ((!EmptyCheckUtil.isBlankText(param) && !param.equals(String.valueOf(CurLiveInfo.room_id))) ||
                                context == null) {
                            break;
                        }
                        ToastUtil.showToast(context, "加入黑名单成功");
                    } else if (TIMConversationType.Group.equals(type) && MySelfInfo.getInstance().getId().equals(param)) {
                        // return here has the same effect as break, since nothing runs after the
                        // switch.
                        if (context == null) return;
                        ToastUtil.showToast(context, "加入黑名单成功");
                    }
                    break;

                case 2049:
                    if (type == TIMConversationType.C2C) {
                        if ((!EmptyCheckUtil.isBlankText(param) && !param.equals(String.valueOf(CurLiveInfo.room_id)))) {
                            break;
                        }
                        // Commands 2049 and 2064 both call onBoolPairChanged under the shared
                        // targeting rule. The second argument is true for 2049 and false for 2064.
                        this.listener.onBoolPairChanged(true, true);
                    } else if (TIMConversationType.Group.equals(type) && MySelfInfo.getInstance().getId().equals(param)) {
                        this.listener.onBoolPairChanged(true, true);
                    }
                    break;
                case 2050:
                    // Applies in any conversation type, but only when the param is exactly the
                    // user's own id.
                    if (MySelfInfo.getInstance().getId().equals(param)) {
                        downFromMic(true);
                    }
                    break;
                // Commands 2051, 2063 and 2065 are matched but cause no action.
                case 2051:
                    break;
                case 2052:
                    if (type == TIMConversationType.C2C) {
                        if ((!EmptyCheckUtil.isBlankText(param) && !param.equals(String.valueOf(CurLiveInfo.room_id)))) {
                            break;
                        }
                        // Commands 2052 and 2066 both report "refuse" through onRoomStatus. The
                        // boolean is true for 2052 and false for 2066.
                        this.listener.onRoomStatus("refuse", true, identifier, nickName);
                    } else if (TIMConversationType.Group.equals(type) && MySelfInfo.getInstance().getId().equals(param)) {
                        this.listener.onRoomStatus("refuse", true, identifier, nickName);
                    }
                    break;
                case 2060:
                    if (type == TIMConversationType.C2C) {
                        // Unlike the other one-to-one cases, the host id is also accepted as the
                        // param here. For example, param equal to CurLiveInfo.hostID passes even
                        // though it is not the room id.
                        if ((!EmptyCheckUtil.isBlankText(param) && !param.equals(String.valueOf(CurLiveInfo.room_id))) &&
                        !param.equals(CurLiveInfo.hostID)) {
                            break;
                        }
                        // A cached user is reused as is. Otherwise, if the head URL is blank or
                        // gender or birthday is 0, the profile is fetched first. A successful
                        // fetch builds the user from the fetched face, gender and birthday with
                        // the message nickname, then caches it. A failed fetch reports a user
                        // built from the incomplete data without caching it, so the next message
                        // tries the fetch again.
                        if (users.get(identifier) != null) {
                            listener.onUserStateChanged(true, users.get(identifier));
                        } else {
                            if (EmptyCheckUtil.isBlankText(headUrl) || gender == 0 || birthday == 0) {
                                List<String> identifiers = new ArrayList<>();
                                identifiers.add(identifier);
                                TIMFriendshipManager.getInstance().getUsersProfile(identifiers, new TIMValueCallBack() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        List<TIMUserProfile> userProfiles = (List<TIMUserProfile>) o;
                                        handleProfiles(userProfiles);
                                    }

                                    @Override
                                    public void onError(int i, String s) {
                                        listener.onUserStateChanged(true, buildUser(identifier, nickName, headUrl, gender, birthday));
                                    }

                                    public void handleProfiles(List<TIMUserProfile> userProfiles) {
                                        // Expects the result to hold at least one profile, the one
                                        // for the single identifier requested.
                                        TIMUserProfile userProfile = userProfiles.get(0);
                                        User user = buildUser(identifier, nickName, userProfile.getFaceUrl(),
                                                (int) userProfile.getGender().getValue(), (int) userProfile.getBirthday());
                                        users.put(identifier, user);
                                        listener.onUserStateChanged(true, user);
                                    }
                                });
                            } else {
                                // Complete data from the message is used directly and cached, with
                                // no profile request.
                                User user = buildUser(identifier, nickName, headUrl, gender, birthday);
                                users.put(identifier, user);
                                listener.onUserStateChanged(true, user);
                            }
                        }
                    } else if (TIMConversationType.Group.equals(type) && MySelfInfo.getInstance().getId().equals(param)) {
                        if (users.get(identifier) != null) {
                            listener.onUserStateChanged(true, users.get(identifier));
                        } else {
                            if (EmptyCheckUtil.isBlankText(headUrl) || gender == 0 || birthday == 0) {
                                List<String> identifiers = new ArrayList<>();
                                identifiers.add(identifier);
                                TIMFriendshipManager.getInstance().getUsersProfile(identifiers, new TIMValueCallBack() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        List<TIMUserProfile> userProfiles = (List<TIMUserProfile>) o;
                                        handleProfiles(userProfiles);
                                    }

                                    @Override
                                    public void onError(int i, String s) {
                                        listener.onUserStateChanged(true, buildUser(identifier, nickName, headUrl, gender, birthday));
                                    }

                                    public void handleProfiles(List<TIMUserProfile> userProfiles) {
                                        TIMUserProfile userProfile = userProfiles.get(0);
                                        User user = buildUser(identifier, nickName, userProfile.getFaceUrl(),
                                                (int) userProfile.getGender().getValue(), (int) userProfile.getBirthday());
                                        users.put(identifier, user);
                                        listener.onUserStateChanged(true, user);
                                    }
                                });
                            } else {
                                User user = buildUser(identifier, nickName, headUrl, gender, birthday);
                                users.put(identifier, user);
                                listener.onUserStateChanged(true, user);
                            }
                        }
                    }
                    break;
                case 2061:
                    if (type == TIMConversationType.C2C) {
                        if ((!EmptyCheckUtil.isBlankText(param) && !param.equals(String.valueOf(CurLiveInfo.room_id)))) {
                            break;
                        }
                        // Commands 2061 and 2069 call the inherited upToMic under the shared rule,
                        // with true for 2061 and false for 2069.
                        upToMic(true);
                    } else if (TIMConversationType.Group.equals(type) && MySelfInfo.getInstance().getId().equals(param)) {
                        upToMic(true);
                    }
                    break;
                case 2062:
                    if (type == TIMConversationType.C2C) {
                        if ((!EmptyCheckUtil.isBlankText(param) && !param.equals(String.valueOf(CurLiveInfo.room_id))) ||
                                context == null) {
                            break;
                        }
                        // Commands 2062 and 2070 show the same host-refused toast. Both need a
                        // non-null context.
                        ToastUtil.showToast(context, MyApplication.getResString(R.string.host_refuse_apply_on_mai));
                    } else if (TIMConversationType.Group.equals(type) && MySelfInfo.getInstance().getId().equals(param)) {
                        if (context == null) return;
                        ToastUtil.showToast(context, MyApplication.getResString(R.string.host_refuse_apply_on_mai));
                    }
                    break;
                case 2063:
                case 2065:
                    break;
                case 2064:
                    if (type == TIMConversationType.C2C) {
                        if ((!EmptyCheckUtil.isBlankText(param) && !param.equals(String.valueOf(CurLiveInfo.room_id)))) {
                            break;
                        }
                        this.listener.onBoolPairChanged(true, false);
                    } else if (TIMConversationType.Group.equals(type) && MySelfInfo.getInstance().getId().equals(param)) {
                        this.listener.onBoolPairChanged(true, false);
                    }
                    break;
                case 2066:
                    if (type == TIMConversationType.C2C) {
                        if ((!EmptyCheckUtil.isBlankText(param) && !param.equals(String.valueOf(CurLiveInfo.room_id)))) {
                            break;
                        }
                        this.listener.onRoomStatus("refuse", false, identifier, nickName);
                    } else if (TIMConversationType.Group.equals(type) && MySelfInfo.getInstance().getId().equals(param)) {
                        this.listener.onRoomStatus("refuse", false, identifier, nickName);
                    }
                    break;
                case 2067:
                    if (type == TIMConversationType.C2C) {
                        if ((!EmptyCheckUtil.isBlankText(param) && !param.equals(String.valueOf(CurLiveInfo.room_id)))) {
                            break;
                        }
                        listener.onPaused();
                    } else if (TIMConversationType.Group.equals(type) && MySelfInfo.getInstance().getId().equals(param)) {
                        listener.onPaused();
                    }
                    break;
                case 2068:
                    // Follows the same cache-then-fetch path as 2060 but reports false to
                    // onUserStateChanged. Here the host id is not accepted as a one-to-one param.
                    if (type == TIMConversationType.C2C) {
                        if ((!EmptyCheckUtil.isBlankText(param) && !param.equals(String.valueOf(CurLiveInfo.room_id)))) {
                            break;
                        }
                        if (users.get(identifier) != null) {
                            listener.onUserStateChanged(false, users.get(identifier));
                        } else {
                            if (EmptyCheckUtil.isBlankText(headUrl) || gender == 0 || birthday == 0) {
                                List<String> identifiers = new ArrayList<>();
                                identifiers.add(identifier);
                                TIMFriendshipManager.getInstance().getUsersProfile(identifiers, new TIMValueCallBack() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        List<TIMUserProfile> userProfiles = (List<TIMUserProfile>) o;
                                        handleProfiles(userProfiles);
                                    }

                                    @Override
                                    public void onError(int i, String s) {
                                        listener.onUserStateChanged(false, buildUser(identifier, nickName, headUrl, gender, birthday));
                                    }

                                    public void handleProfiles(List<TIMUserProfile> userProfiles) {
                                        TIMUserProfile userProfile = userProfiles.get(0);
                                        User user = buildUser(identifier, nickName, userProfile.getFaceUrl(),
                                                (int) userProfile.getGender().getValue(), (int) userProfile.getBirthday());
                                        users.put(identifier, user);
                                        listener.onUserStateChanged(false, user);
                                    }
                                });
                            } else {
                                User user = buildUser(identifier, nickName, headUrl, gender, birthday);
                                users.put(identifier, user);
                                listener.onUserStateChanged(false, user);
                            }
                        }
                    } else if (TIMConversationType.Group.equals(type) && MySelfInfo.getInstance().getId().equals(param)) {
                        if (users.get(identifier) != null) {
                            listener.onUserStateChanged(false, users.get(identifier));
                        } else {
                            if (EmptyCheckUtil.isBlankText(headUrl) || gender == 0 || birthday == 0) {
                                List<String> identifiers = new ArrayList<>();
                                identifiers.add(identifier);
                                TIMFriendshipManager.getInstance().getUsersProfile(identifiers, new TIMValueCallBack() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        List<TIMUserProfile> userProfiles = (List<TIMUserProfile>) o;
                                        handleProfiles(userProfiles);
                                    }

                                    @Override
                                    public void onError(int i, String s) {
                                        listener.onUserStateChanged(false, buildUser(identifier, nickName, headUrl, gender, birthday));
                                    }

                                    public void handleProfiles(List<TIMUserProfile> userProfiles) {
                                        TIMUserProfile userProfile = userProfiles.get(0);
                                        User user = buildUser(identifier, nickName, userProfile.getFaceUrl(),
                                                (int) userProfile.getGender().getValue(), (int) userProfile.getBirthday());
                                        users.put(identifier, user);
                                        listener.onUserStateChanged(false, user);
                                    }
                                });
                            } else {
                                User user = buildUser(identifier, nickName, headUrl, gender, birthday);
                                users.put(identifier, user);
                                listener.onUserStateChanged(false, user);
                            }
                        }
                    }
                    break;
                case 2069:
                    if (type == TIMConversationType.C2C) {
                        if ((!EmptyCheckUtil.isBlankText(param) && !param.equals(String.valueOf(CurLiveInfo.room_id)))) {
                            break;
                        }
                        upToMic(false);
                    } else if (TIMConversationType.Group.equals(type) && MySelfInfo.getInstance().getId().equals(param)) {
                        upToMic(false);
                    }
                    break;
                case 2070:
                    if (type == TIMConversationType.C2C) {
                        if ((!EmptyCheckUtil.isBlankText(param) && !param.equals(String.valueOf(CurLiveInfo.room_id))) || context == null) {
                            break;
                        }
                        ToastUtil.showToast(context, MyApplication.getResString(R.string.host_refuse_apply_on_mai));
                    } else if (TIMConversationType.Group.equals(type) && MySelfInfo.getInstance().getId().equals(param)) {
                        if (context == null) return;
                        ToastUtil.showToast(context, MyApplication.getResString(R.string.host_refuse_apply_on_mai));
                    }
                    break;
                case 2071:
                    // Code 100 is outside the 3 to 8 event range that onEndpointsUpdateInfo
                    // forwards, so the listener can tell this update from SDK member events.
                    listener.onMemberIdsUpdate(100, new String[]{identifier});
                    break;
                case 2072:
                    // If the named member is the user, the user leaves the mic first. The listener
                    // is then told about the param id, not the sender.
                    if (MySelfInfo.getInstance().getId().equals(param)) {
                        downFromMic(true);
                    }
                    listener.onMemberIdsUpdate(100, new String[]{param});
                    break;

                case 2074: // 礼物
                    JSONObject giftJson = new JSONObject(param);
                    // parseGiftMsg and parseSuperGiftMsg come from the base presenter. A param
                    // that is not a JSON object throws here, and the message is dropped at the
                    // catch.
                    listener.onGiftMessage(parseGiftMsg(giftJson));
                    break;
                case 2075:
                    JSONObject musicJson = new JSONObject(param);
                    listener.onMusicMessage(identifier, nickName, parseMusicMsg(musicJson));
                    break;
                case 2079: //直播信息
                    JSONObject goodsJson = new JSONObject(param);
                    LiveNotify liveNotify = new LiveNotify();
                    liveNotify.parse(goodsJson);
                    listener.onLiveNotify(liveNotify);
                    break;
                case 2080:
                    JSONObject jsonTag = new JSONObject(param);
                    // Both keys are read with getInt, so a payload missing either one is dropped
                    // entirely.
                    int id = jsonTag.getInt("user_id");
                    int option = jsonTag.getInt("option");
                    listener.onUserRankUpdate(id, option, parseTags(jsonTag));
                    break;
                case 2081: //超级大礼物
                    JSONObject superGiftJson = new JSONObject(param);
                    listener.onSuperGiftMessage(parseSuperGiftMsg(superGiftJson));
                    break;
                case 2082: //回调活动数据
                    JSONObject activieJson = new JSONObject(param);
                    LiveActivityView.LiveActivityBean liveActivityBean =
                            JsonUtils.<LiveActivityView.LiveActivityBean>fromJsonObject(activieJson, LiveActivityView.LiveActivityBean.class);
                    listener.onActivityUpdate(liveActivityBean);
                    break;
                case 2083:
                case 2091:
                    JSONObject sysNoticeJson = new JSONObject(param);
                    if (sysNoticeJson != null) {
                        // Delivered when receiveId is blank, meaning everyone, or when the current
                        // user id is unknown, or when it matches. For example, receiveId "77" with
                        // current user 78 is dropped, while "" reaches every client.
                        String receiverId = sysNoticeJson.optString("receiveId");
                        if (EmptyCheckUtil.isBlankText(receiverId) || ServerApi.getCurrentUserId() == null ||
                                receiverId.equals(String.valueOf(ServerApi.getCurrentUserId()))) {
                            SystemMsgBean msg =
                                    JsonUtils.<SystemMsgBean>fromJsonObject(sysNoticeJson, SystemMsgBean.class);
                            listener.onSystemMessage(msg);
                        }
                    }
                    break;
                case 2084:
                    // Commands 2084 and 2086 use the same parser and the same queued callback.
                    JSONObject superGiftQueueJson = new JSONObject(param);
                    listener.onSuperGiftQueued(parseSuperGiftMsg(superGiftQueueJson));
                    break;
                case 2085:
                    listener.onRoomReset();
                    break;
                case 2086:
                    JSONObject superGiftNoVipQueueJson = new JSONObject(param);
                    listener.onSuperGiftQueued(parseSuperGiftMsg(superGiftNoVipQueueJson));
                    break;

                case 2087:
                    if (EmptyCheckUtil.hasText(param)) {
                        JSONObject floatJson = new JSONObject(param);

                        IMFloatMsg msg = new IMFloatMsg();
                        msg.text = floatJson.optString("text");
                        msg.ts = floatJson.optString("ts");
                        // The integer comes from key i. route is kept as its JSON text, and a
                        // SystemMsgBean is attached only when list is present.
                        msg.time = floatJson.optInt("i");
                        msg.iconUrl = floatJson.optString("text_icon_url");
                        msg.slideIconUrl = floatJson.optString("slider_icon_url");
                        msg.bgUrl = floatJson.optString("bg_img_url");
                        msg.roomId = floatJson.optString("room_id");

                        JSONObject route = floatJson.optJSONObject("route");
                        if (route != null)
                            msg.route = route.toString();

                        if (floatJson.has("list"))
                            msg.systemMsgBean = JsonUtils.<SystemMsgBean>fromJsonObject(floatJson, SystemMsgBean.class);

                        listener.onFloatMessage(msg);
                    }
                    break;
                case 2088:
                    if (EmptyCheckUtil.hasText(param)) {
                        JSONObject dataJson = new JSONObject(param);

                        // These payloads are targeted by lowercase receiveid and compared with
                        // MySelfInfo's id. Commands 2083 and 2091 instead read receiveId and
                        // compare it with ServerApi's current user id. A blank receiver means
                        // nobody here gets the message.
                        String receiver = dataJson.optString("receiveid");
                        if (EmptyCheckUtil.hasText(receiver) && receiver.equals(MySelfInfo.getInstance().getId())) {
                            FreeGiftTipMsg msg = new FreeGiftTipMsg();
                            msg.parse(dataJson);
                            listener.onFreeGiftTip(msg);
                        }

                    }
                    break;
                case 2089:
                    if (EmptyCheckUtil.hasText(param)) {
                        JSONObject dataJson = new JSONObject(param);

                        String receiver = dataJson.optString("receiveid");
                        if (EmptyCheckUtil.hasText(receiver) && receiver.equals(MySelfInfo.getInstance().getId())) {
                            CommunicateMsg msg = new CommunicateMsg();
                            msg.parse(dataJson);
                            listener.onCommunicateMessage(msg);
                        }

                    }
                    break;
                case 2090:
                    if (EmptyCheckUtil.hasText(param)) {
                        JSONObject dataJson = new JSONObject(param);

                        ColorBarrageIM msg = new ColorBarrageIM();
                        msg.parse(dataJson);

                        listener.onBarrageMessage(msg);
                    }
                    break;

                case 2092:
                    if (EmptyCheckUtil.hasText(param)) {
                        JSONObject progressJson = new JSONObject(param);
                        // Because control continues into 2093, a 2092 message calls both
                        // onLiveAnimalUpdate and onBeatAnimal. The beat data is read from the same
                        // progress payload, so id, desc and type come from that JSON.
                        Live.LiveAnimal liveAnimal = new Live.LiveAnimal();
                        liveAnimal.icon_url = progressJson.optString("icon_url");
                        liveAnimal.progress = progressJson.optInt("progress");
                        liveAnimal.h5_url = progressJson.optString("h5_url");

                        listener.onLiveAnimalUpdate(liveAnimal);
                    }
                    // falls through to the beat animal handling
                case 2093:
                    if (EmptyCheckUtil.hasText(param)) {
                        JSONObject dataJson = new JSONObject(param);

                        BeatAnimalBag msg = new BeatAnimalBag();
                        msg.code = dataJson.optString("id");
                        msg.desc = dataJson.optString("desc");
                        msg.type = dataJson.optString("type");
                        listener.onBeatAnimal(msg);
                    }
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            e.printStackTrace();
        } catch (JSONException e) {
            // malformed messages are ignored
        }
    }

    /**
     * Copies CurLiveInfo.userTags in order. The result is an empty array when hasCollectionItems
     * reports no items.
     */
    public JSONArray getUserTagsArray() {
        JSONArray array = new JSONArray();
        if (EmptyCheckUtil.hasCollectionItems(CurLiveInfo.userTags)) {
            for (int i = 0; i < CurLiveInfo.userTags.size(); i++) {
                array.put(CurLiveInfo.userTags.get(i));
            }
        }
        return array;
    }

    /**
     * Prefers the tags array, parsed as strings. Without it, a non-zero legacy tag becomes a
     * one-element list, so {"tag":3} gives ["3"]. A null object, a missing tag or a tag of 0 gives
     * null, not an empty list.
     */
    private List<String> parseTags(JSONObject json) {
        if (json != null) {
            JSONArray array = json.optJSONArray("tags");
            if (array != null) {
                return JsonUtils.fromJsonList(array.toString(), String.class);
            } else {
                int tag = json.optInt("tag");
                if (tag != 0) {
                    ArrayList<String> result = new ArrayList<>();
                    result.add("" + tag);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Event 1 is only logged with its member count, and events 3 to 8 go to the listener
     * unchanged. Any other event is ignored. The method returns false in every case.
     */
    @Override
    public boolean onEndpointsUpdateInfo(int event, String[] strings) {
        DebugLog.debugTagged(logTag, "onEndpointsUpdateInfo. eventid = " + event);
        switch (event) {
            case 1:
                DebugLog.debugTagged(logTag, "stepin id  "+ strings.length);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                //发送成员变化通知
                if (listener != null)
                    listener.onMemberIdsUpdate(event, strings);
                break;
        }
        return false;
    }

    /**
     * Only exception 3 with error 1 gets a response, which is turning camera 0 back on. Every
     * exception is logged.
     */
    @Override
    public void onException(int exceptionId, int errCode, String errMsg) {
        if (exceptionId == 3) {
            if (errCode == 1) {
                ILiveRoomManager.getInstance().enableCamera(0, true);
            }
        }

        LogController.logError(logger, "onException  exceptionId = " + exceptionId
                + " errCode = " + errCode + " errMsg = " + errMsg);
    }

    /**
     * Reports the camera as on regardless of which camera id fired.
     */
    @Override
    public void onCameraEnable(int id) {
        if (listener != null){
            listener.onVideoStateChanged(true);
        }


    }

    /**
     * Reports the camera as off regardless of which camera id fired.
     */
    @Override
    public void onCameraDisable(int id) {
        if (listener != null){
            listener.onVideoStateChanged(false);
        }
    }

    /**
     * Preview changes cause no action.
     */
    @Override
    public void onCameraPreviewChanged(int id) {
    }

    @Override
    public void onSelfText(String text) {

    }

    /**
     * Returns the constant -1.
     */
    public int getNoRoomId() {
        return -1;
    }
}
