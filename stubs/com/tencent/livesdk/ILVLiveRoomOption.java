/*
 * Stand-in for the Tencent live SDK (com.tencent.livesdk): the builder of the options of creating
 * or joining a live room (ILiveRoomOption holds them).
 */
package com.tencent.livesdk;

import com.tencent.ilivesdk.ILiveMemStatusLisenter;
import com.tencent.ilivesdk.core.ILiveCameraListener;
import com.tencent.ilivesdk.core.ILiveRoomOption;

public class ILVLiveRoomOption extends ILiveRoomOption {

    public ILVLiveRoomOption(String hostId) {
        super(hostId);
    }

    public ILVLiveRoomOption controlRole(String role) {
        controlRole = role;
        return this;
    }

    public ILVLiveRoomOption authBits(long bits) {
        authBits = bits;
        return this;
    }

    public ILVLiveRoomOption autoCamera(boolean auto) {
        autoCamera = auto;
        return this;
    }

    public ILVLiveRoomOption autoMic(boolean auto) {
        autoMic = auto;
        return this;
    }

    public ILVLiveRoomOption autoFocus(boolean auto) {
        autoFocus = auto;
        return this;
    }

    public ILVLiveRoomOption videoMode(int mode) {
        videoMode = mode;
        return this;
    }

    public ILVLiveRoomOption videoRecvMode(int mode) {
        videoRecvMode = mode;
        return this;
    }

    public void setHostMirror(boolean mirror) {
        hostMirror = mirror;
    }

    public ILVLiveRoomOption setRoomMemberStatusLisenter(ILiveMemStatusLisenter listener) {
        memberStatusListener = listener;
        return this;
    }

    public ILVLiveRoomOption cameraListener(ILiveCameraListener listener) {
        cameraListener = listener;
        return this;
    }

    public ILVLiveRoomOption exceptionListener(onExceptionListener listener) {
        exceptionListener = listener;
        return this;
    }

    public ILVLiveRoomOption roomDisconnectListener(onRoomDisconnectListener listener) {
        roomDisconnectListener = listener;
        return this;
    }
}
