/*
 * Stand-in for the Tencent live SDK (com.tencent.livesdk): the live room of this device, on the
 * iLive stand-in (ILiveRoomManager: the room, its IM group and AV members). Texts and commands go
 * to the room's IM group through the TIM stand-in (a command as a custom element holding
 * {"userAction": cmd, "actionParam": param}); what arrives goes to the message listener of the
 * configuration. Role changes turn the member's camera and microphone on or off. A call that
 * needs a room returns LiveCloud.ERR_NOT_IN_ROOM outside one. Callbacks run on the main thread.
 */
package com.tencent.livesdk;

import android.os.Handler;
import android.os.Looper;

import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;
import com.tencent.TIMTextElem;
import com.tencent.TIMValueCallBack;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.LiveCloud;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.view.AVRootView;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class ILVLiveManager {

    private static final ILVLiveManager instance = new ILVLiveManager();

    private TIMMessageListener messageListener;

    public static ILVLiveManager getInstance() {
        return instance;
    }

    public void init(ILVLiveConfig config) {
        if (messageListener != null) {
            TIMManager.getInstance().removeMessageListener(messageListener);
        }
        messageListener = config.getMessageListener();
        if (messageListener != null) {
            TIMManager.getInstance().addMessageListener(messageListener);
        }
    }

    public int createRoom(int roomId, ILVLiveRoomOption option, ILiveCallBack cb) {
        return ILiveRoomManager.getInstance().createRoom(roomId, option, cb);
    }

    public int joinRoom(int roomId, ILVLiveRoomOption option, ILiveCallBack cb) {
        return ILiveRoomManager.getInstance().joinRoom(roomId, option, cb);
    }

    public void quitRoom(ILiveCallBack cb) {
        ILiveRoomManager.getInstance().quitRoom(cb);
    }

    /** Leaves the room this device is in, if any, and joins roomId. */
    public int switchRoom(final int roomId, final ILVLiveRoomOption option, final ILiveCallBack cb) {
        if (!ILiveRoomManager.getInstance().isEnterRoom()) {
            return joinRoom(roomId, option, cb);
        }
        ILiveRoomManager.getInstance().quitRoom(new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                int ret = joinRoom(roomId, option, cb);
                if (ret != 0) {
                    cb.onError("ILiveSDK", ret, "cannot join room " + roomId);
                }
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                cb.onError(module, errCode, errMsg);
            }
        });
        return 0;
    }

    public void setAvVideoView(AVRootView view) {
        ILiveRoomManager.getInstance().setAvVideoView(view);
    }

    public int upToVideoMember(String role, boolean camera, boolean mic, ILiveCallBack<ILVChangeRoleRes> cb) {
        return changeRole(role, camera, mic, cb);
    }

    public int downToNorMember(String role, ILiveCallBack<ILVChangeRoleRes> cb) {
        return changeRole(role, false, false, cb);
    }

    private int changeRole(String role, boolean camera, boolean mic, final ILiveCallBack<ILVChangeRoleRes> cb) {
        final int ret = ILiveRoomManager.getInstance().changeRole(role, camera, mic);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ret == 0) {
                    cb.onSuccess(new ILVChangeRoleRes());
                } else {
                    cb.onError("ILiveSDK", ret, "not in a room");
                }
            }
        });
        return ret;
    }

    public int sendText(ILVText text, ILiveCallBack cb) {
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text.getText());
        TIMMessage msg = new TIMMessage();
        msg.addElement(elem);
        if (text.getType() == ILVText.ILVTextType.eC2CMsg) {
            return send(TIMManager.getInstance().getConversation(TIMConversationType.C2C, text.getDestId()), msg, cb);
        }
        return sendToRoom(msg, cb);
    }

    public int sendCustomCmd(ILVCustomCmd cmd, ILiveCallBack cb) {
        JSONObject data = new JSONObject();
        try {
            data.put("userAction", cmd.getCmd());
            data.put("actionParam", cmd.getParam());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(data.toString().getBytes(StandardCharsets.UTF_8));
        TIMMessage msg = new TIMMessage();
        msg.addElement(elem);
        return sendToRoom(msg, cb);
    }

    private int sendToRoom(TIMMessage msg, ILiveCallBack cb) {
        int roomId = ILiveRoomManager.getInstance().getRoomId();
        if (roomId == -1) {
            return LiveCloud.ERR_NOT_IN_ROOM;
        }
        return send(TIMManager.getInstance().getConversation(TIMConversationType.Group, String.valueOf(roomId)), msg, cb);
    }

    private static int send(TIMConversation conversation, TIMMessage msg, final ILiveCallBack cb) {
        conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                cb.onError("IMSDK", code, desc);
            }

            @Override
            public void onSuccess(TIMMessage sent) {
                cb.onSuccess(sent);
            }
        });
        return 0;
    }
}
