/*
 * Sets up the Tencent IM and live SDKs for the app and installs a handler for forced logout.
 * initSdk chooses log levels from the environment and initialises ILiveSDK with the two app ids.
 * It wires ILVLiveManager to the message listener from ImPresenter, then builds the status
 * listener and registers it. The listener is kept in a static field, so registerStatusListener can
 * install it again later; it registers whatever listener the last initSdk call built.
 */
package cn.galvivo.modules.av.presenter;

import android.content.Context;
import android.content.Intent;

import cn.galvivo.R;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.av.AvConfig;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.log.LogConfig;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import com.tencent.TIMLogLevel;
import com.tencent.TIMManager;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.core.ILiveLog;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.tencent.livesdk.ILVLiveConfig;
import com.tencent.livesdk.ILVLiveManager;

public class LiveSdkHelper {

    private static String LOG_TAG = "InitBusinessHelper";
    private static String SDK_VERSION = "1.0";
    /**
     * Built by initSdk; it keeps that call's context for the toast and the broadcast.
     */
    private static ILiveLoginManager.TILVBStatusListener statusListener;


    public static void initSdk(final Context context) {
        //开启log
        if (AppConfig.isOnlineEnv) {
            TIMManager.getInstance().disableCrashReport();
            TIMManager.getInstance().disableBeaconReport();
            //日志设置开启还是关闭
            if (LogConfig.tencentLogEnabled) {
                TIMManager.getInstance().setLogLevel(TIMLogLevel.DEBUG);
                ILiveLog.setLogLevel(ILiveLog.TILVBLogLevel.DEBUG);
            } else {
                TIMManager.getInstance().setLogLevel(TIMLogLevel.OFF);
                ILiveLog.setLogLevel(ILiveLog.TILVBLogLevel.OFF);
                TIMManager.getInstance().setLogPrintEnable(false);
            }
        } else {
            TIMManager.getInstance().setLogLevel(TIMLogLevel.DEBUG);
            ILiveLog.setLogLevel(ILiveLog.TILVBLogLevel.DEBUG);
        }

        //iLiveSDK初始化
        ILiveSDK.getInstance().initSdk(context, AvConfig.primaryAppId, AvConfig.secondaryAppId);
        ILVLiveConfig liveSdkConfig = new ILVLiveConfig();

        liveSdkConfig.messageListener(ImPresenter.getMessageListener());
        ILVLiveManager.getInstance().init(liveSdkConfig);

        statusListener = new ILiveLoginManager.TILVBStatusListener() {
            @Override
            public void onForceOffline(int error, String message) {
                // 8050 is logged as the account being kicked: it clears the video pre-processing
                // callback, shows a toast and broadcasts an ON_FORCE_LINE intent. 8051 is only
                // logged, and other codes are ignored.
                switch (error) {
                    case 8050:
                        LogController.logError(LogModule.LIVE, "账号被踢");
                        AVVideoCtrl avVideoCtrl = ILiveSDK.getInstance().getAvVideoCtrl();
                        if (avVideoCtrl != null) {
                            avVideoCtrl.setLocalVideoPreProcessCallback(null);
                        }
                        DebugLog.debug(LOG_TAG + "onForceOffline->entered!");
                        ToastUtil.showToast(context, context.getString(R.string.tip_force_offline));//强制下线
                        context.sendBroadcast(new Intent("ON_FORCE_LINE"));
                        break;
                    case 8051:
                        LogController.logError(LogModule.LIVE, "账号过期");
                        break;
                    default:
                        break;
                }
            }
        };
        registerStatusListener();
    }

    /**
     * Can be called again to reinstall the listener built by the last initSdk.
     */
    public static void registerStatusListener() {
        ILiveLoginManager.getInstance().setUserStatusListener(statusListener);
    }

}
