/*
 * Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk): this device's room. Entering a room
 * makes (host) or joins its IM group (an AVChatRoom whose id is the room id, in the TIM stand-in)
 * and then the AV room in LiveCloud, with the camera and microphone the options ask for, starting
 * on a frame after the screen that asked has been laid out (ILiveSDK.afterLayout): the SDK answers
 * after its round trips, when that screen has been drawn, and the app's room callbacks need its
 * views. Leaving does both back (the host's leaving dissolves the group). The room's endpoint
 * events go to the member status listener of the options and to the AVRootView, which shows a
 * placeholder for each member whose camera is on (there is no camera and no video here: the camera
 * calls say what the app asked for). Callbacks run on the main thread.
 */
package com.tencent.ilivesdk.core;

import android.os.Handler;
import android.os.Looper;

import com.tencent.TIMCallBack;
import com.tencent.TIMGroupManager;
import com.tencent.TIMManager;
import com.tencent.TIMValueCallBack;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.LiveCloud;
import com.tencent.ilivesdk.view.AVRootView;

import java.util.ArrayList;

public class ILiveRoomManager implements LiveCloud.Session {

    private static final ILiveRoomManager instance = new ILiveRoomManager();

    private int roomId = -1;
    private boolean entering;
    private String user;
    private boolean host;
    private ILiveRoomOption option;
    private int curCameraId;
    private boolean cameraPaused;
    private AVRootView rootView;

    public static ILiveRoomManager getInstance() {
        return instance;
    }

    public boolean isEnterRoom() {
        return roomId != -1;
    }

    /** The room this device is in, -1 when none. */
    public int getRoomId() {
        return roomId;
    }

    public int getCurCameraId() {
        return curCameraId;
    }

    /** Makes the room roomId, with this user as its host. */
    public int createRoom(int roomId, ILiveRoomOption option, ILiveCallBack cb) {
        return enter(roomId, option, true, cb);
    }

    public int joinRoom(int roomId, ILiveRoomOption option, ILiveCallBack cb) {
        return enter(roomId, option, false, cb);
    }

    private int enter(final int id, final ILiveRoomOption opt, final boolean create, final ILiveCallBack cb) {
        if (isEnterRoom() || entering) {
            return LiveCloud.ERR_IN_ROOM;
        }
        final String me = TIMManager.getInstance().getLoginUser();
        final String group = String.valueOf(id);
        entering = true;
        final TIMCallBack inGroup = new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                entering = false;
                cb.onError("IMSDK", code, desc);
            }

            @Override
            public void onSuccess() {
                entering = false;
                int ret = LiveCloud.enter(id, create ? me : opt.getHostId(), me, opt.getControlRole(),
                        opt.isAutoCamera(), opt.isAutoMic(), ILiveRoomManager.this);
                if (ret != 0) {
                    cb.onError("AVSDK", ret, "already in a room");
                    return;
                }
                roomId = id;
                user = me;
                host = create;
                option = opt;
                if (opt.isAutoCamera() && opt.getCameraListener() != null) {
                    opt.getCameraListener().onCameraEnable(curCameraId);
                }
                cb.onSuccess(0);
            }
        };
        // the SDK's answer comes after its round trips, when the screen that asked has been drawn
        ILiveSDK.getInstance().afterLayout(new Runnable() {
            @Override
            public void run() {
                if (create) {
                    createGroup(group, inGroup);
                } else {
                    joinGroup(group, inGroup);
                }
            }
        });
        return 0;
    }

    private static void createGroup(final String group, final TIMCallBack cb) {
        TIMGroupManager.getInstance().createGroup("AVChatRoom", new ArrayList<String>(), group, group,
                new TIMValueCallBack<String>() {
                    @Override
                    public void onError(int code, String desc) {
                        // 10021: the group is there already (the host comes back to it).
                        if (code == 10021) {
                            joinGroup(group, cb);
                        } else {
                            cb.onError(code, desc);
                        }
                    }

                    @Override
                    public void onSuccess(String groupId) {
                        cb.onSuccess();
                    }
                });
    }

    private static void joinGroup(String group, final TIMCallBack cb) {
        TIMGroupManager.getInstance().applyJoinGroup(group, "", new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                // 10013: already a member.
                if (code == 10013) {
                    cb.onSuccess();
                } else {
                    cb.onError(code, desc);
                }
            }

            @Override
            public void onSuccess() {
                cb.onSuccess();
            }
        });
    }

    public void quitRoom(final ILiveCallBack cb) {
        if (!isEnterRoom()) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (cb != null) cb.onError("ILiveSDK", LiveCloud.ERR_NOT_IN_ROOM, "not in a room");
                }
            });
            return;
        }
        LiveCloud.leave(user);
        String group = String.valueOf(roomId);
        boolean wasHost = host;
        roomId = -1;
        user = null;
        option = null;
        cameraPaused = false;
        if (rootView != null) {
            rootView.clearUserView();
        }
        TIMCallBack left = new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                // 10007 / 10010: no longer a member, or the group is gone: the user is out.
                if (cb == null) return;
                if (code == 10007 || code == 10010) {
                    cb.onSuccess(0);
                } else {
                    cb.onError("IMSDK", code, desc);
                }
            }

            @Override
            public void onSuccess() {
                if (cb != null) cb.onSuccess(0);
            }
        };
        if (wasHost) {
            TIMGroupManager.getInstance().deleteGroup(group, left);
        } else {
            TIMGroupManager.getInstance().quitGroup(group, left);
        }
    }

    /** Sets this member's role, camera and microphone; 0, or the error when in no room. */
    public int changeRole(String role, boolean camera, boolean mic) {
        if (!isEnterRoom()) {
            return LiveCloud.ERR_NOT_IN_ROOM;
        }
        boolean had = LiveCloud.hasCamera(user);
        LiveCloud.change(user, role, camera, mic);
        tellCamera(had, camera);
        return 0;
    }

    public int enableCamera(int cameraId, boolean enable) {
        if (!isEnterRoom()) {
            return LiveCloud.ERR_NOT_IN_ROOM;
        }
        curCameraId = cameraId;
        boolean had = LiveCloud.hasCamera(user);
        LiveCloud.setCamera(user, enable);
        tellCamera(had, enable);
        return 0;
    }

    public int switchCamera(int cameraId) {
        if (!isEnterRoom()) {
            return LiveCloud.ERR_NOT_IN_ROOM;
        }
        curCameraId = cameraId;
        final ILiveCameraListener listener = option.getCameraListener();
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onCameraPreviewChanged(curCameraId);
                }
            });
        }
        return 0;
    }

    /** The app goes to the background: the camera stops until onResume. */
    public void onPause() {
        if (isEnterRoom() && LiveCloud.hasCamera(user)) {
            cameraPaused = true;
            enableCamera(curCameraId, false);
        }
    }

    public void onResume() {
        if (cameraPaused) {
            cameraPaused = false;
            enableCamera(curCameraId, true);
        }
    }

    /** The view that shows the room's members; the members whose camera is on show at once. */
    public void setAvVideoView(AVRootView view) {
        rootView = view;
        if (view != null && isEnterRoom()) {
            for (String member : LiveCloud.members(roomId)) {
                if (LiveCloud.hasCamera(member)) {
                    view.onEndpointsUpdate(LiveCloud.EVENT_HAS_CAMERA, new String[]{member}, LiveCloud.hostOf(roomId));
                }
            }
        }
    }

    @Override
    public void onEndpointsUpdate(int event, String[] ids) {
        if (!isEnterRoom()) {
            return;
        }
        if (rootView != null) {
            rootView.onEndpointsUpdate(event, ids, LiveCloud.hostOf(roomId));
        }
        if (option.getMemberStatusListener() != null) {
            option.getMemberStatusListener().onEndpointsUpdateInfo(event, ids);
        }
    }

    private void tellCamera(boolean had, final boolean now) {
        final ILiveCameraListener listener = option.getCameraListener();
        if (listener == null || had == now) {
            return;
        }
        final int id = curCameraId;
        post(new Runnable() {
            @Override
            public void run() {
                if (now) {
                    listener.onCameraEnable(id);
                } else {
                    listener.onCameraDisable(id);
                }
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
