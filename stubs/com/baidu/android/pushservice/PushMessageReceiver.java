/*
 * Stand-in for the Baidu push SDK: the receiver the app extends. The SDK (here PushManager, or a
 * test handing in a message) broadcasts com.baidu.android.pushservice.action.RECEIVE to the app's
 * package; onReceive hands the result or message to the matching callback.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

    static final String BIND = "bind";
    static final String UNBIND = "unbind";
    static final String SET_TAGS = "set_tags";
    public static final String MESSAGE = "message";
    public static final String NOTIFICATION_ARRIVED = "notification_arrived";
    public static final String NOTIFICATION_CLICKED = "notification_clicked";

    static Intent bindResult(int errorCode, String appid, String userId, String channelId, String requestId) {
        return new Intent(ACTION_RECEIVE).putExtra("method", BIND).putExtra("error_code", errorCode)
                .putExtra("appid", appid).putExtra("user_id", userId).putExtra("channel_id", channelId)
                .putExtra("request_id", requestId);
    }

    static Intent unbindResult(int errorCode, String requestId) {
        return new Intent(ACTION_RECEIVE).putExtra("method", UNBIND).putExtra("error_code", errorCode)
                .putExtra("request_id", requestId);
    }

    static Intent setTagsResult(int errorCode, List<String> success, List<String> fail, String requestId) {
        return new Intent(ACTION_RECEIVE).putExtra("method", SET_TAGS).putExtra("error_code", errorCode)
                .putStringArrayListExtra("success_tags", new ArrayList<>(success))
                .putStringArrayListExtra("fail_tags", new ArrayList<>(fail)).putExtra("request_id", requestId);
    }

    /**
     * A message, or a notification arrived or clicked (method: MESSAGE, NOTIFICATION_*), as the
     * push server would hand it in.
     */
    public static Intent pushed(String method, String title, String description, String customContent) {
        return new Intent(ACTION_RECEIVE).putExtra("method", method).putExtra("title", title)
                .putExtra("description", description).putExtra("custom_content", customContent);
    }

    public static void deliver(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String method = intent.getStringExtra("method");
        int errorCode = intent.getIntExtra("error_code", 0);
        String requestId = intent.getStringExtra("request_id");
        String custom = intent.getStringExtra("custom_content");
        if (BIND.equals(method)) {
            onBind(context, errorCode, intent.getStringExtra("appid"), intent.getStringExtra("user_id"),
                    intent.getStringExtra("channel_id"), requestId);
        } else if (UNBIND.equals(method)) {
            onUnbind(context, errorCode, requestId);
        } else if (SET_TAGS.equals(method)) {
            onSetTags(context, errorCode, intent.getStringArrayListExtra("success_tags"),
                    intent.getStringArrayListExtra("fail_tags"), requestId);
        } else if (MESSAGE.equals(method)) {
            onMessage(context, intent.getStringExtra("description"), custom);
        } else if (NOTIFICATION_ARRIVED.equals(method)) {
            onNotificationArrived(context, intent.getStringExtra("title"), intent.getStringExtra("description"), custom);
        } else if (NOTIFICATION_CLICKED.equals(method)) {
            onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("description"), custom);
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description, String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description, String customContentString);
}
