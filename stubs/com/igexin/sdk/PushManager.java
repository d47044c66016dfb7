/*
 * Stand-in for the GeTui push SDK (PushManager): no push server is reached. Initialising starts
 * the app's push service and gives this install a client id of its own; the id, command results
 * and messages go to the app's GTIntentService as Intents, the way the SDK hands them over.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.igexin.sdk.message.FeedbackCmdMessage;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private static final String PREFS = "getui_standin";

    private String clientId;
    private Class<? extends GTIntentService> intentService;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context, Class userPushService) {
        if (userPushService != null) {
            context.startService(new Intent(context, userPushService));
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        clientId = prefs.getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("client_id", clientId).apply();
        }
        if (intentService != null) {
            GTIntentService.deliverClientId(context, intentService, clientId);
        }
    }

    public synchronized void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        boolean first = intentService == null;
        intentService = service;
        if (first && clientId != null) {
            GTIntentService.deliverClientId(context, intentService, clientId);
        }
    }

    public String getClientid(Context context) {
        return clientId;
    }

    /**
     * Reports what became of a message (action 90001-90999); the result comes back as a
     * FeedbackCmdMessage. False before initialize.
     */
    public synchronized boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        if (clientId == null || actionId < 90001 || actionId > 90999) return false;
        if (intentService != null) {
            FeedbackCmdMessage result = new FeedbackCmdMessage();
            result.setAction(10006);
            result.setAppid(context.getPackageName());
            result.setClientId(clientId);
            result.setTaskId(taskId);
            result.setActionId(String.valueOf(actionId));
            result.setResult("0");
            result.setTimeStamp(System.currentTimeMillis());
            GTIntentService.deliver(context, intentService, result);
        }
        return true;
    }
}
