/*
 * Stand-in for the GeTui push SDK: the intent service the app extends. Each Intent the SDK sends
 * carries one event (client id, online state, command result or message), which onHandleIntent
 * hands to the matching callback.
 */
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.io.Serializable;

public abstract class GTIntentService extends IntentService {
    static final String EXTRA_CLIENT_ID = "gt_client_id";
    static final String EXTRA_MESSAGE = "gt_message";
    static final String EXTRA_CLICKED = "gt_clicked";

    public GTIntentService() {
        super("GTIntentService");
    }

    static void deliverClientId(Context context, Class<? extends GTIntentService> service, String clientId) {
        context.startService(new Intent(context, service).putExtra(EXTRA_CLIENT_ID, clientId));
    }

    /**
     * Hands a message or command result to the app's intent service; a notification message
     * arrives, or with clicked is tapped.
     */
    public static void deliver(Context context, Class<? extends GTIntentService> service, Serializable message) {
        context.startService(new Intent(context, service).putExtra(EXTRA_MESSAGE, message));
    }

    public static void deliverClick(Context context, Class<? extends GTIntentService> service, GTNotificationMessage message) {
        context.startService(new Intent(context, service).putExtra(EXTRA_MESSAGE, message).putExtra(EXTRA_CLICKED, true));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        Context context = getApplicationContext();
        if (intent.hasExtra(EXTRA_CLIENT_ID)) {
            onReceiveServicePid(context, android.os.Process.myPid());
            onReceiveOnlineState(context, true);
            onReceiveClientId(context, intent.getStringExtra(EXTRA_CLIENT_ID));
            return;
        }
        Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message instanceof GTTransmitMessage) {
            onReceiveMessageData(context, (GTTransmitMessage) message);
        } else if (message instanceof GTNotificationMessage) {
            if (intent.getBooleanExtra(EXTRA_CLICKED, false)) {
                onNotificationMessageClicked(context, (GTNotificationMessage) message);
            } else {
                onNotificationMessageArrived(context, (GTNotificationMessage) message);
            }
        } else if (message instanceof GTCmdMessage) {
            onReceiveCommandResult(context, (GTCmdMessage) message);
        }
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientId);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage msg);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage msg);
}
