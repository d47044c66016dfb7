/*
 * Receives Xiaomi push callbacks and keeps the latest registration id, topic, alias, account and
 * accept-time window in instance fields. A clicked notification is kept in
 * ApplicationCache.pushHelper followed by an app restart when PushHelper.fromNotifyStart() is
 * true, and otherwise goes to PushHelper.handleMiMessage. A successful registration reaches two
 * places: onCommandResult binds the id through ServerApi on a new thread, and
 * onReceiveRegisterResult hands it with mBussId to TIMManager as the offline push token.
 */
package cn.galvivo.util.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.net.ServerApi;
import cn.galvivo.util.DebugLog;

import com.tencent.TIMManager;
import com.tencent.TIMOfflinePushToken;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MiPushMessageReceiver extends PushMessageReceiver {

    private final String TAG = "MiPushMessageReceiver";
    private String mRegId;
    private String mTopic;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;
    /**
     * Passed unchanged as the business id with each offline push token.
     */
    private long mBussId = 133l;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // A non-empty topic wins; the alias is recorded only when the topic is empty, and neither
        // field changes when both are empty.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }


    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

        if (PushHelper.fromNotifyStart()){
            DebugLog.print("--push----------------------------------set push helper");

            PushHelper pushHelper = new PushHelper();
            pushHelper.setMiPushMessage(message);
            ApplicationCache.pushHelper = pushHelper;
            MyApplication.restartApp();
        }else {

            DebugLog.print("--push----------------------------------handle mi message");
            PushHelper.handleMiMessage(message, context);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        // Arrival is handled directly, without the fromNotifyStart check used for clicks.
        PushHelper.handleMiMessageArrived(message, context);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A missing or short argument list gives null, so a command without arguments records
        // null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // Only result code 0 updates state; any other code leaves the fields as they were.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                new Thread(){
                    @Override
                    public void run() {
                        // The thread reads the field only after it was set from the first argument
                        // above.
                        ServerApi.bindPushRegId(mRegId);
                    }
                }.start();
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            // The window's start and end come from the first and second arguments.
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                // Token and business id are filled in before the object is handed to TIMManager.
                TIMOfflinePushToken param = new TIMOfflinePushToken();
                param.setToken(mRegId);
                param.setBussid(mBussId);
                TIMManager.getInstance().setOfflinePushToken(param);
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    private static String getSimpleDate() {
        return new SimpleDateFormat("MM-dd hh:mm:ss").format(new Date());
    }

}
