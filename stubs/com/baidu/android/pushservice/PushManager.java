/*
 * Stand-in for the Baidu push SDK (PushManager): no push server is reached. Binding gives this
 * install ids of its own and reports them, like tag changes and unbinding, to the app's
 * PushMessageReceiver (declared in the manifest for com.baidu.android.pushservice.action.RECEIVE).
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PushManager {
    private static final String PREFS = "baidu_push_standin";

    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String channelId = prefs.getString("channel_id", null);
        String userId = prefs.getString("user_id", null);
        if (channelId == null || userId == null) {
            channelId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
            userId = String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits()));
            prefs.edit().putString("channel_id", channelId).putString("user_id", userId).apply();
        }
        prefs.edit().putBoolean("bound", true).apply();
        PushMessageReceiver.deliver(context, PushMessageReceiver.bindResult(
                apiKey == null ? 10001 : 0, apiKey, userId, channelId, newRequestId()));
    }

    public static void stopWork(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("bound", false).apply();
        PushMessageReceiver.deliver(context, PushMessageReceiver.unbindResult(0, newRequestId()));
    }

    /**
     * Tags can be set only while bound; otherwise every tag fails.
     */
    public static void setTags(Context context, List<String> tags) {
        boolean bound = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("bound", false);
        List<String> none = new ArrayList<>();
        PushMessageReceiver.deliver(context, PushMessageReceiver.setTagsResult(bound ? 0 : 30602,
                bound ? new ArrayList<>(tags) : none, bound ? none : new ArrayList<>(tags), newRequestId()));
    }

    private static String newRequestId() {
        return String.valueOf(System.currentTimeMillis());
    }
}
