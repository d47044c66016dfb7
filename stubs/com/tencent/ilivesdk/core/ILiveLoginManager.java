/*
 * Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk): its login. As in the SDK, an iLive
 * login is the IM login of the user (the TIM stand-in, TIMManager.getInstance()), so the IM user
 * the app reads from TIMManager is the one logged in here; logout leaves the room the user is in
 * first. Errors come back with module "IMSDK" and the IM error code. The status listener is kept
 * (no second device here puts the user offline).
 */
package com.tencent.ilivesdk.core;

import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.tencent.ilivesdk.ILiveCallBack;

public class ILiveLoginManager {

    public interface TILVBStatusListener {
        void onForceOffline(int error, String message);
    }

    private static final ILiveLoginManager instance = new ILiveLoginManager();

    private TILVBStatusListener statusListener;

    public static ILiveLoginManager getInstance() {
        return instance;
    }

    public void iLiveLogin(String id, String sig, final ILiveCallBack cb) {
        TIMManager.getInstance().login(id, sig, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                if (cb != null) cb.onError("IMSDK", code, desc);
            }

            @Override
            public void onSuccess() {
                if (cb != null) cb.onSuccess(0);
            }
        });
    }

    public void iLiveLogout(final ILiveCallBack cb) {
        if (ILiveRoomManager.getInstance().isEnterRoom()) {
            ILiveRoomManager.getInstance().quitRoom(null);
        }
        TIMManager.getInstance().logout(new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                if (cb != null) cb.onError("IMSDK", code, desc);
            }

            @Override
            public void onSuccess() {
                if (cb != null) cb.onSuccess(0);
            }
        });
    }

    public void setUserStatusListener(TILVBStatusListener listener) {
        statusListener = listener;
    }
}
