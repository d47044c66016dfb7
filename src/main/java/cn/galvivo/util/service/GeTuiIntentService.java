/*
 * Receives callbacks from the Getui push SDK. A transparent message is acknowledged with feedback
 * code 90001 and its payload parsed as JSON. If it has a title and content it is shown as a system
 * notification, and its custom_content string is kept in pendingAppMessage. Custom content marked
 * from "colorv" with a route and type "pop" is passed to PushHelper, and receipt is reported to
 * GtStatUtils with code 1. Notification arrival and click callbacks reuse the last stored
 * pendingAppMessage, and a click is reported with code 2. A new client id is sent to the server on
 * its own thread, and command results are dispatched by action code.
 */
package cn.galvivo.util.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.net.ServerApi;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.GtStatUtils;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 继承 GTIntentService 接收来自个推的消息<br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收 cid <br>
 * onReceiveOnlineState cid 离线上线通知 <br>
 * onReceiveCommandResult 各种事件处理回执 <br>
 */
public class GeTuiIntentService extends GTIntentService {

    /**
     * Holds the custom_content of the most recent transparent message and is shared by the arrival
     * and click callbacks. org.json's optString returns "" for a missing key, so after a
     * successful parse this can be empty rather than null.
     */
    private String pendingAppMessage;

    /**
     * 接收服务器推送的消息
     */
    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        DebugLog.debugTagged("GeTuiIntentService", "  onReceiveMessageData");
        // Cleared first, so when the payload is null or not valid JSON, the later notification
        // callbacks find null and return early.
        pendingAppMessage = null;

        String appId = msg.getAppid();
        String taskId = msg.getTaskId();
        String messageId = msg.getMessageId();
        byte[] payload = msg.getPayload();
        String pkgName = msg.getPkgName();
        String cId = msg.getClientId();

        // Feedback is sent before the payload is inspected, so even a message with no payload is
        // acknowledged.
        PushManager.getInstance().sendFeedbackMessage(context, taskId, messageId, 90001);

        if (payload != null) {
            // Decoded with the platform default charset.
            String content = new String(payload);
            try {
                String msgTitle = "";
                String msgContent = "";
                JSONObject contentJson = new JSONObject(content);

                msgTitle = contentJson.optString("title");
                msgContent = contentJson.optString("content");
                pendingAppMessage = contentJson.optString("custom_content");
                DebugLog.debug("GeTuiIntentService content: "+pendingAppMessage);

                // A notification is posted only when both title and content are non-empty; the
                // routing and stats steps below run either way.
                if (CollectionUtil.isNotEmpty(msgTitle) && CollectionUtil.isNotEmpty(msgContent)) {
                    showNotification(context, msgTitle, msgContent, pendingAppMessage);
                }

                // If custom_content is empty or not JSON, the exception thrown here skips both the
                // route handling and the stats report, because both come after it.
                JSONObject jsonObj = new JSONObject(pendingAppMessage);
                if (jsonObj.optString("from").equals("colorv")) {
                    if (jsonObj.has("route") && jsonObj.optString("type").equals("pop") ) {
                        PushHelper.handleMessageArrived(pendingAppMessage, context);
                    }
                }

                // getString throws when channel or push_id is missing, which skips only the stats
                // report.
                JSONObject json = new JSONObject(pendingAppMessage);
                String platform = json.getString("channel");
                String pushId = json.getString("push_id");
                GtStatUtils.reportStat(platform, pushId, 1);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showNotification(Context context, String title, String content, String appMessage) {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification broadcasts this action with the custom content as an extra.
        final Intent intent = new Intent("MyGeTuiReceiver");
        intent.putExtra("custom_content", appMessage);

        // 每条通知使用随机的requestCode
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;

        // From Android O on, a notification must name a channel. Creating a channel with an
        // existing id does not add a duplicate, so repeating this on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANEL_ID = "colorv";
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANEL_ID,"彩视通知",NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(context, NOTIFICATION_CHANEL_ID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.push_small)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.push))
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentIntent(pendingIntent)
                    .build();

        } else {
             notification = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.push_small)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.push))
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentIntent(pendingIntent)
                    .build();
        }

        DebugLog.debugTagged( "GeTuiIntentService","-----------hashCode--------"+notification.hashCode());
        // The id is the notification object's hash code, so a new notification replaces an earlier
        // one only when the two hash codes are equal.
        notificationManager.notify(notification.hashCode(), notification);
    }

    @Override
    public void onReceiveClientId(Context context, final String cid) {
        DebugLog.debugTagged( "GeTuiIntentService","  onReceiveClientId" +cid);
        // An empty client id is ignored. Binding runs on a new thread because ServerApi performs a
        // network call.
        if (CollectionUtil.isNotEmpty(cid)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ServerApi.bindClientId(cid);
                }
            }).start();
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean b) {
    }

    /**
     * 绑定回调通知
     */
    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        DebugLog.debugTagged( "GeTuiIntentService","  onReceiveCommandResult");
        int action = cmdMessage.getAction();

        // Each known action code is cast to the message type its handler takes, and any other
        // action is ignored.
        if (action == 10009) {
            handleSetTagResult((SetTagCmdMessage) cmdMessage);
        } else if (action == 10010) {
            handleBindAliasResult((BindAliasCmdMessage) cmdMessage);
        } else if (action == 10011) {
            handleUnbindAliasResult((UnBindAliasCmdMessage) cmdMessage);
        } else if (action == 10006) {
            handleFeedbackResult((FeedbackCmdMessage) cmdMessage);
        }
    }

    @Override
    public void onReceiveServicePid(Context context, int i) {
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
        DebugLog.debugTagged( "GeTuiIntentService","  onNotificationMessageArrived");
        // Nothing is stored when the last transparent message had no payload or failed to parse.
        if (pendingAppMessage == null) {
            return;
        }
        try {
            // Applies the same "colorv", route and "pop" test as onReceiveMessageData to the
            // stored message.
            JSONObject jsonObj = new JSONObject(pendingAppMessage);
            if (jsonObj.optString("from").equals("colorv")){
                if (jsonObj.has("route") && jsonObj.optString("type").equals("pop")){
                    PushHelper.handleMessageArrived(pendingAppMessage, context);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //点击后再调用
    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
        DebugLog.debugTagged( "GeTuiIntentService","  onNotificationMessageClicked");

        // When the app is being started from the notification, the message is placed in
        // ApplicationCache.pushHelper and the app is restarted. Otherwise PushHelper handles it
        // directly.
        if (PushHelper.fromNotifyStart()) {
            DebugLog.print("--push----------------------------------set push helper");
            PushHelper helper = new PushHelper();
            helper.setGetuiPushString(pendingAppMessage);
            ApplicationCache.pushHelper = helper;

            MyApplication.restartApp();
        } else {
            DebugLog.print("--push----------------------------------handle bd message onNotificationMessageClicked");
            PushHelper.handleCommonMessage(pendingAppMessage, context);
        }

        // The click is reported only when a message is stored and contains both channel and
        // push_id.
        if (pendingAppMessage == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(pendingAppMessage);
            String platform = json.getString("channel");
            String pushId = json.getString("push_id");

            GtStatUtils.reportStat(platform, pushId, 2);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 各种事件处理回执方法

    private void handleSetTagResult(SetTagCmdMessage setTagCmdMsg) {
        String sn = setTagCmdMsg.getSn();
        String code = setTagCmdMsg.getCode();
    }

    private void handleBindAliasResult(BindAliasCmdMessage bindAliasCmdMessage) {
        String sn = bindAliasCmdMessage.getSn();
        String code = bindAliasCmdMessage.getCode();
    }

    private void handleUnbindAliasResult(UnBindAliasCmdMessage unBindAliasCmdMessage) {
        String sn = unBindAliasCmdMessage.getSn();
        String code = unBindAliasCmdMessage.getCode();
    }

    private void handleFeedbackResult(FeedbackCmdMessage feedbackCmdMsg) {
        String appid = feedbackCmdMsg.getAppid();
        String taskid = feedbackCmdMsg.getTaskId();
        String actionid = feedbackCmdMsg.getActionId();
        String result = feedbackCmdMsg.getResult();
        long timestamp = feedbackCmdMsg.getTimeStamp();
        String cid = feedbackCmdMsg.getClientId();
    }
}
