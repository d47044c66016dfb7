/*
 * Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk): the SDK instance. It is set up with
 * the app id and account type (kept; no service checks them here); the AV context and its audio
 * and video controls are there once a user is logged in (ILiveLoginManager). A log upload sends
 * the lines ILiveLog wrote since the last upload to LiveCloud, under the given name, and answers
 * that name.
 */
package com.tencent.ilivesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.TIMManager;
import com.tencent.av.sdk.AVAudioCtrl;
import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.ilivesdk.core.ILiveLog;

public class ILiveSDK {

    private static final ILiveSDK instance = new ILiveSDK();

    private Context context;
    private int appId;
    private int accountType;
    private final AVContext avContext = new AVContext();
    private final AVVideoCtrl videoCtrl = new AVVideoCtrl();
    private final AVAudioCtrl audioCtrl = new AVAudioCtrl();

    public static ILiveSDK getInstance() {
        return instance;
    }

    public void initSdk(Context context, int appId, int accountType) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.accountType = accountType;
    }

    /** The AV context, null before initSdk or while nobody is logged in. */
    public AVContext getAVContext() {
        return context == null || TIMManager.getInstance().getLoginUser() == null ? null : avContext;
    }

    public AVVideoCtrl getAvVideoCtrl() {
        return getAVContext() == null ? null : videoCtrl;
    }

    public AVAudioCtrl getAvAudioCtrl() {
        return getAVContext() == null ? null : audioCtrl;
    }

    public void uploadLog(final String desc, int dayOffset, final ILiveCallBack<String> cb) {
        LiveCloud.uploadLog(desc, ILiveLog.takeLines());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(desc);
            }
        });
    }
}
