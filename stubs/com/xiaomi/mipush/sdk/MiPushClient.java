/*
 * Stand-in for the Xiaomi push SDK (MiPushClient): no push server is reached. Registering gives
 * this install a registration id of its own and reports the result to the app's
 * PushMessageReceiver (declared in the manifest for com.xiaomi.mipush.RECEIVE_MESSAGE), as the
 * SDK does once its server answers.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    private static final String PREFS = "mipush_standin";

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regId = prefs.getString("reg_id:" + appId, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("reg_id:" + appId, regId).apply();
        }
        MiPushCommandMessage message = new MiPushCommandMessage();
        message.setCommand(COMMAND_REGISTER);
        message.setResultCode(0L);
        message.setCommandArguments(Collections.singletonList(regId));
        PushMessageReceiver.deliver(context, PushMessageReceiver.KIND_REGISTER, message);
        PushMessageReceiver.deliver(context, PushMessageReceiver.KIND_COMMAND, message);
    }
}
