package cn.galvivo.modules.im.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.galvivo.application.MyApplication;

/**
 * Remembers which received messages (voice messages) were played, by message id, on this device.
 */
public class MessageReadStore {

    private static SharedPreferences prefs() {
        return MyApplication.getContext().getSharedPreferences("im_read_messages", Context.MODE_PRIVATE);
    }

    public static boolean isRead(String msgId) {
        return prefs().getBoolean(msgId, false);
    }

    /**
     * True when the mark was stored.
     */
    public static boolean setRead(String msgId, boolean read) {
        return prefs().edit().putBoolean(msgId, read).commit();
    }
}
