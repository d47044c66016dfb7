/*
 * Stand-in for Baidu Mobile Statistics (StatService): nothing is sent anywhere. Sessions, pages
 * and events are written to the device log under the tag "BaiduStat".
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class StatService {
    private static final String TAG = "BaiduStat";
    private static String channel;
    private static boolean started;

    public static void setAppChannel(Context context, String appChannel, boolean saveChannel) {
        channel = appChannel;
    }

    public static void start(Context context) {
        started = true;
        Log.i(TAG, "session start, channel " + channel);
    }

    /**
     * Turns on the collection of the given kinds (exception logs etc.).
     */
    public static void setOn(Context context, int flags) {
        Log.i(TAG, "on " + flags);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "page start " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "page end " + context.getClass().getName());
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, "event " + eventId + " [" + label + "]" + (started ? "" : " (not started)"));
    }

    public static void onEvent(Context context, String eventId, String label, int count, Map<String, String> attributes) {
        Log.i(TAG, "event " + eventId + " [" + label + "] x" + count + " " + attributes);
    }
}
