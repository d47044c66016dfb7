/*
 * Stand-in for Umeng analytics (MobclickAgent): nothing is sent anywhere. Sessions, pages and
 * events are written to the device log under the tag "Umeng".
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "Umeng";
    private static boolean activityDurationTrack = true;

    /**
     * Off when the app reports its pages itself (onPageStart/onPageEnd).
     */
    public static void openActivityDurationTrack(boolean open) {
        activityDurationTrack = open;
    }

    public static void onResume(Context context) {
        Log.i(TAG, "session resume" + (activityDurationTrack ? ", page " + context.getClass().getName() : ""));
    }

    public static void onPause(Context context) {
        Log.i(TAG, "session pause" + (activityDurationTrack ? ", page " + context.getClass().getName() : ""));
    }

    public static void onPageStart(String page) {
        Log.i(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.i(TAG, "page end " + page);
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        Log.i(TAG, "event " + eventId + " " + attributes);
    }

    public static void onProfileSignOff() {
        Log.i(TAG, "profile sign off");
    }
}
