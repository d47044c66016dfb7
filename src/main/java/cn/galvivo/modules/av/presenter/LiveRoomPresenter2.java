/*
 * Abstract base for live-room presenters built on the iLive SDK. Construction registers the
 * instance as an Observer of the ImPresenter singleton, and every update is passed to the subclass
 * as a list of TIMMessage through onMessagesReceived until release unregisters it. The shared
 * methods send group text and custom commands through ILVLiveManager, choose createRoom or
 * joinRoom from LiveInfo.is_host, switch the camera, and move members on and off the mic while
 * keeping LiveInfo.onVideoChat and onAudioChat in step. Subclasses supply the ids and the room
 * steps, and can use the parse helpers to turn JSON into message beans.
 */
package cn.galvivo.modules.av.presenter;

import android.content.Context;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.model.bean.IMMusicMsg;
import cn.galvivo.modules.av.model.bean.IMSuperGiftMsg;
import cn.galvivo.modules.av.model.bean.LiveInfo;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import com.tencent.TIMMessage;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.livesdk.ILVChangeRoleRes;
import com.tencent.livesdk.ILVCustomCmd;
import com.tencent.livesdk.ILVLiveManager;
import com.tencent.livesdk.ILVText;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public abstract class LiveRoomPresenter2 extends Base implements Observer {

    protected Context context;
    protected LogModule logger;

    /**
     * Registration happens here, so each instance receives messages as soon as it exists and stays
     * referenced by the singleton until release removes it.
     */
    protected LiveRoomPresenter2(Context context, LogModule logModule) {
        this.context = context;
        this.logger = logModule;
        ImPresenter.getInstance().addObserver(this);
    }

    protected abstract String getSelfId();
    protected abstract String getTargetId();
    protected abstract String getGroupId();
    protected abstract void onMessagesReceived(List<TIMMessage> messages);
    protected abstract void onSelfText(String text);
    protected abstract void createRoom();
    protected abstract void joinRoom();

    /**
     * 发送群消息
     */
    public int sendGroupCmd(int cmd, JSONObject jo) {
        // The JSON object is sent in its string form, the same as the String overload; a null jo
        // throws before anything is sent.
        return sendGroupCmd(cmd, jo.toString());
    }

    public int sendGroupCmd(int cmd, String param) {
        DebugLog.debug("发送群消息 cmd = " + cmd + "param = " + param);

        // Builds a group-type custom command with cmd and param as given; the value returned is
        // the immediate status from sendCustomCmd.
        ILVCustomCmd custom = new ILVCustomCmd();
        custom.setCmd(cmd);
        custom.setParam(param);
        custom.setType(ILVText.ILVTextType.eGroupMsg);

        return sendCustomCmd(custom);
    }

    public int sendGroupText(String text) {
        DebugLog.debug("发送GroupText text = " + text);
        // onSelfText runs before the send is attempted, so the subclass sees its own text even if
        // the send fails afterwards.
        onSelfText(text);
        return sendText(new ILVText(ILVText.ILVTextType.eGroupMsg, "", text));
    }

    /**
     * The outcome is only logged: the success and error callbacks write to the logger and tell the
     * caller nothing, so the only result the caller gets is the int status.
     */
    private int sendText(ILVText ilvText) {
        return ILVLiveManager.getInstance().sendText(ilvText, new ILiveCallBack() {

            @Override
            public void onSuccess(Object data) {
                LogController.logVerbose(logger, "发送弹幕成功" + data);
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                LogController.logError(logger, "发送弹幕失败" + module + "|" + errCode + "|" + errMsg);
            }
        });
    }

    private int sendCustomCmd(final ILVCustomCmd cmd) {
        int status = ILVLiveManager.getInstance()
                .sendCustomCmd(cmd, new ILiveCallBack() {

            @Override
            public void onSuccess(Object data) {
                LogController.logVerbose(logger, "发送消息成功  " + cmd.getCmd() + "|" + cmd.getParam());
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                LogController.logError(logger, "发送消息失败  " + cmd.getCmd() + "|" + cmd.getParam() + "|" + module + "|" + errCode + "|" + errMsg);
            }
        });
        // A nonzero immediate status is logged here as well as returned, apart from whatever the
        // callbacks later report.
        if (status != 0) {
            LogController.logError(logger, "发送消息失败 cmd = " + cmd.getCmd() + "|" + cmd.getParam());
        }

        return status;
    }

    /************************************直播操作 start****************************************************/

    public void enterRoom() {
        // The host creates the room and everyone else joins it; both paths belong to the subclass,
        // and room_id is only logged here.
        if (LiveInfo.is_host) {
            LogController.logVerbose(logger, "创建房间 roomId = " + LiveInfo.room_id);
            //创建房间
            createRoom();
        } else {
            LogController.logVerbose(logger, "加入房间 roomId = " + LiveInfo.room_id);

            //加入房间
            joinRoom();
        }
    }

    /**
     * 前后摄像头切换
     * -1 失败
     * 1 已切换到前置
     * 2 已切换到后置
     */
    public int switchCamera() {
        AVVideoCtrl videoCtrl = ILiveSDK.getInstance().getAvVideoCtrl();
        if (videoCtrl == null) {
            LogController.logError(logger, "切换摄像头失败，avVideoCtrl为空");
            return -1;
        }

        // Stays -1 unless a switch succeeds. Current id 0 leads to switchCamera(1) and, if that
        // returns 0, the result 2; id 1 leads to switchCamera(0) and the result 1; any other id
        // matches neither case.
        int currentStatus = -1;
        switch (ILiveRoomManager.getInstance().getCurCameraId()) {
            case 0:
                int status1 = ILiveRoomManager.getInstance().switchCamera(1);
                if (status1 == 0) {
                    currentStatus = 2;
                } else {
                    LogController.logError(logger, "切换后置摄像头失败，返回值 = " + status1);
                }
                break;
            case 1:
                int status2 = ILiveRoomManager.getInstance().switchCamera(0);
                if (status2 == 0) {
                    currentStatus = 1;
                } else {
                    LogController.logError(logger, "切换前置摄像头失败，返回值 = " + status2);
                }
                break;
        }

        return currentStatus;
    }

    /**
     * 上麦
     */
    public void upToMic(final boolean isVideo) {
        // The three checks run in order so each getter is called only on a non-null result; if one
        // fails, the method logs and returns without asking the SDK to change roles, and no
        // callback runs.
        if (ILiveSDK.getInstance() == null) {
            LogController.logError(logger, "上麦失败 ILiveSDK.getInstance() = null");
            return;
        }
        if (ILiveSDK.getInstance().getAVContext() == null) {
            LogController.logError(logger, "上麦失败 ILiveSDK.getInstance().getAVContext() = null");
            return;
        }
        if (ILiveSDK.getInstance().getAVContext().getRoom() == null) {
            LogController.logError(logger, "上麦失败 ILiveSDK.getInstance().getAVContext().getRoom() = null");
            return;
        }
        // Acts on getSelfId(). On success only the flag that matches isVideo is set; on error the
        // user sees a toast with the SDK's message.
        ILVLiveManager.getInstance().upToVideoMember(getSelfId(), isVideo, true, new ILiveCallBack<ILVChangeRoleRes>() {

            @Override
            public void onSuccess(ILVChangeRoleRes data) {
                LogController.logVerbose(logger, (isVideo ? "视频" : "音频") + "上麦成功");
                if (isVideo) {
                    LiveInfo.onVideoChat = true;
                } else {
                    LiveInfo.onAudioChat = true;
                }
            }

            @Override
            public void onError(final String module, final int errCode, final String errMsg) {
                ToastUtil.showToast(context, "连麦失败 " + errMsg);
                LogController.logError(logger, (isVideo ? "视频" : "音频") + "上麦失败 module = " + module + " errCode = " + errCode + " errMsg = " + errMsg);
            }
        });
    }

    /**
     * 下麦
     */
    public void downFromMic(final boolean byHost) {
        if (ILiveSDK.getInstance() == null) {
            LogController.logError(logger, "下麦失败 ILiveSDK.getInstance() = null");
            return;
        }
        if (ILiveSDK.getInstance().getAVContext() == null) {
            LogController.logError(logger, "下麦失败 ILiveSDK.getInstance().getAVContext() = null");
            return;
        }
        if (ILiveSDK.getInstance().getAVContext().getRoom() == null) {
            LogController.logError(logger, "下麦失败 ILiveSDK.getInstance().getAVContext().getRoom() = null");
            return;
        }
        // Demotes getTargetId() rather than the caller's own id. On success both chat flags are
        // cleared whatever kind of mic was held, and the removed-by-host toast appears only when
        // byHost is set and release has not nulled context.
        ILVLiveManager.getInstance().downToNorMember(getTargetId(), new ILiveCallBack<ILVChangeRoleRes>() {
            @Override
            public void onSuccess(ILVChangeRoleRes data) {
                if (context != null && byHost) {
                    ToastUtil.showToast(context, MyApplication.getStringById(R.string.down_mai_by_host));
                }
                LogController.logVerbose(logger, "下麦成功");
                LiveInfo.onAudioChat = false;
                LiveInfo.onVideoChat = false;
            }
            @Override
            public void onError(String module, int errCode, String errMsg) {
                LogController.logError(logger, "下麦失败 module = " + module + " errCode = " + errCode + " errMsg = " + errMsg);
            }
        });
    }

    /************************************直播操作 end****************************************************/

    /**
     * 构造用户
     */
    public User buildUser(String id, String name, String icon, int genderCode, int age) {
        // Gender code 1 maps to "male", 2 to "female" and any other code to an empty string; age
        // is stored as text, so 25 becomes "25", and the string id goes through
        // ChatOpener.stringToInteger.
        User user = new User();
        user.setIdInServer(ChatOpener.stringToInteger(id));
        user.setName(name);
        user.setIcon(icon);

        String gender = "";
        if (genderCode == 1) {
            gender = "male";
        } else if (genderCode == 2) {
            gender = "female";
        }
        user.setGender(gender);
        user.setAge("" + age);
        return user;
    }

    /**
     * Unregisters from ImPresenter so no more messages reach onMessagesReceived, and nulling
     * context suppresses the down-mic toast in later callbacks.
     */
    public void release() {
        context = null;
        ImPresenter.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // The argument is cast to a List of TIMMessage without a check; an argument that is not a
        // List throws here.
        onMessagesReceived((List<TIMMessage>) arg);
    }

    /**
     * 礼物消息
     */
    protected IMGiftMsg parseGiftMsg(JSONObject json) {
        // Each parse helper returns null for null input and otherwise a new bean filled by that
        // bean's own parse method.
        if (json == null) {
            return null;
        }
        IMGiftMsg giftMsg = new IMGiftMsg();
        giftMsg.parse(json);
        return giftMsg;
    }

    /**
     * 超级礼物消息
     */
    protected IMSuperGiftMsg parseSuperGiftMsg(JSONObject json) {
        if (null == json) {
            return null;
        }
        IMSuperGiftMsg superGiftMsg = new IMSuperGiftMsg();
        superGiftMsg.parse(json);
        return superGiftMsg;
    }

    /**
     * 音乐消息
     */
    protected IMMusicMsg parseMusicMsg(JSONObject json) {
        if (null == json) {
            return null;
        }
        IMMusicMsg musicMsg = new IMMusicMsg();
        musicMsg.parse(json);
        return musicMsg;
    }
}
