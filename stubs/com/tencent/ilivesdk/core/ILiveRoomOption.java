/*
 * Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk): the options of entering a room (the
 * host, the role, camera and microphone on entering, the listeners of the room's events). The
 * builder of the live SDK, ILVLiveRoomOption, sets them.
 */
package com.tencent.ilivesdk.core;

import com.tencent.ilivesdk.ILiveMemStatusLisenter;

public class ILiveRoomOption {

    public interface onExceptionListener {
        void onException(int exceptionId, int errCode, String errMsg);
    }

    public interface onRoomDisconnectListener {
        void onRoomDisconnect(int errCode, String errMsg);
    }

    protected String hostId;
    protected String controlRole;
    protected long authBits;
    protected boolean autoCamera = true;
    protected boolean autoMic = true;
    protected boolean autoFocus;
    protected int videoMode;
    protected int videoRecvMode;
    protected boolean hostMirror;
    protected ILiveMemStatusLisenter memberStatusListener;
    protected ILiveCameraListener cameraListener;
    protected onExceptionListener exceptionListener;
    protected onRoomDisconnectListener roomDisconnectListener;

    public ILiveRoomOption(String hostId) {
        this.hostId = hostId;
    }

    public String getHostId() {
        return hostId;
    }

    public String getControlRole() {
        return controlRole;
    }

    public boolean isAutoCamera() {
        return autoCamera;
    }

    public boolean isAutoMic() {
        return autoMic;
    }

    public ILiveMemStatusLisenter getMemberStatusListener() {
        return memberStatusListener;
    }

    public ILiveCameraListener getCameraListener() {
        return cameraListener;
    }

    public onRoomDisconnectListener getRoomDisconnectListener() {
        return roomDisconnectListener;
    }
}
