/*
 * Stand-in for the Qiniu RTC SDK (com.qiniu.droid.rtc): one device's connection to a room of the
 * room service (RTCCloud). It joins with the token the app's server gave, publishes the local
 * stream (video or audio only, as the setting says), subscribes to other publishers, binding each
 * to the remote window the listener picks, and places users in the room's merged stream. No audio
 * or video is carried. The listener hears everything on the main thread, as the app expects of
 * the SDK's callbacks.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class QNRTCManager {

    private static final String TAG = "QNRTCManager";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<QNRemoteSurfaceView> remoteWindows = new ArrayList<>();
    private QNRoomEventListener listener;
    private QNRTCSetting setting = new QNRTCSetting();
    private QNLocalSurfaceView localWindow;
    private QNBeautySetting beauty;
    private boolean frontCamera = true;
    private RTCCloud.Member member;

    public void setRoomEventListener(QNRoomEventListener listener) {
        this.listener = listener;
    }

    public void addRemoteWindow(QNRemoteSurfaceView window) {
        if (window != null && !remoteWindows.contains(window)) {
            remoteWindows.add(window);
        }
    }

    public void initialize(Context context, QNRTCSetting setting, QNLocalSurfaceView localWindow) {
        this.setting = setting == null ? new QNRTCSetting() : setting;
        this.localWindow = localWindow;
        frontCamera = this.setting.getCameraId() == QNRTCSetting.CAMERA_FACING_ID.FRONT;
    }

    public void setBeauty(QNBeautySetting beauty) {
        this.beauty = beauty;
    }

    public void joinRoom(String roomToken) {
        final String[] access = RTCCloud.readToken(roomToken);
        if (access == null) {
            error(RTCCloud.ERR_TOKEN_INVALID, "invalid room token");
            return;
        }
        if (member != null) {
            leaveRoom();
        }
        state(QNRoomState.CONNECTING);
        member = RTCCloud.join(access[0], access[1], this);
        log("joined " + access[0] + " as " + access[1]);
        state(QNRoomState.CONNECTED);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onJoinedRoom();
            }
        });
    }

    public void publish() {
        if (member == null) {
            error(RTCCloud.ERR_NOT_IN_ROOM, "publish before joining a room");
            return;
        }
        RTCCloud.publish(member, setting.isVideoEnabled());
        post(new Runnable() {
            @Override
            public void run() {
                listener.onLocalPublished();
            }
        });
    }

    /** Asks the listener for a window for the user's stream and binds the stream to it. */
    public void subscribe(final String userId) {
        if (member == null) {
            error(RTCCloud.ERR_NOT_IN_ROOM, "subscribe before joining a room");
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                RTCCloud.Member publisher = member == null ? null : RTCCloud.publisher(member, userId);
                if (publisher == null) {
                    return;
                }
                boolean video = publisher.video;
                QNRemoteSurfaceView window = listener.onRemoteStreamAdded(userId, true, video, video, video);
                if (window != null && remoteWindows.contains(window)) {
                    unbind(userId);
                    window.bindStream(userId);
                }
                listener.onSubscribed(userId);
            }
        });
    }

    /** The other users publishing in the room; empty before joining. */
    public List getPublishingUserList() {
        return member == null ? new ArrayList<String>() : RTCCloud.publishingOthers(member);
    }

    public void setMergeStreamLayout(String userId, int x, int y, int z, int width, int height) {
        if (member != null) {
            RTCCloud.setMerge(member, userId, new int[]{x, y, z, width, height});
        }
    }

    public void stopMergeStream() {
        if (member != null) {
            RTCCloud.stopMerge(member);
        }
    }

    public void switchCamera(final QNCameraSwitchResultCallback callback) {
        frontCamera = !frontCamera;
        final boolean front = frontCamera;
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onCameraSwitchDone(front);
            }
        });
    }

    public void leaveRoom() {
        if (member == null) {
            return;
        }
        RTCCloud.leave(member);
        log("left " + member.room);
        member = null;
        for (QNRemoteSurfaceView window : remoteWindows) {
            window.bindStream(null);
        }
        state(QNRoomState.IDLE);
    }

    public void destroy() {
        leaveRoom();
        listener = null;
        remoteWindows.clear();
        localWindow = null;
    }

    void remoteJoined(final String userId) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoteUserJoined(userId);
            }
        });
    }

    void remotePublished(final String userId, final boolean video) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRemotePublished(userId, video, video);
            }
        });
    }

    void remoteUnpublished(final String userId) {
        post(new Runnable() {
            @Override
            public void run() {
                unbind(userId);
                listener.onRemoteUnpublished(userId);
            }
        });
    }

    void remoteLeft(final String userId) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoteUserLeaved(userId);
            }
        });
    }

    void kickedOut(final String userId) {
        member = null;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onUserKickedOut(userId);
            }
        });
    }

    private void unbind(String userId) {
        for (QNRemoteSurfaceView window : remoteWindows) {
            if (userId.equals(window.getStreamUserId())) {
                window.bindStream(null);
            }
        }
    }

    private void state(final QNRoomState state) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStateChanged(state);
            }
        });
    }

    private void error(final int code, final String description) {
        log("error " + code + ": " + description);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(code, description);
            }
        });
    }

    /** Runs the callback on the main thread while a listener is set. */
    private void post(final Runnable callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    callback.run();
                }
            }
        });
    }

    private static void log(String message) {
        if (QNRTCEnv.logs(QNLogLevel.INFO)) {
            Log.i(TAG, message);
        }
    }
}
