/*
 * Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk): its log, written to android.util.Log
 * at the level that was set and kept (the last 500 lines) for ILiveSDK.uploadLog.
 */
package com.tencent.ilivesdk.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ILiveLog {

    public enum TILVBLogLevel {
        OFF, ERROR, WARN, INFO, DEBUG
    }

    private static final int KEPT = 500;
    private static final LinkedList<String> lines = new LinkedList<>();
    private static TILVBLogLevel level = TILVBLogLevel.DEBUG;

    public static void setLogLevel(TILVBLogLevel logLevel) {
        level = logLevel;
    }

    public static void d(String tag, String msg) {
        if (level != TILVBLogLevel.DEBUG) {
            return;
        }
        Log.d(tag, msg);
        synchronized (lines) {
            lines.add(tag + ": " + msg);
            if (lines.size() > KEPT) {
                lines.removeFirst();
            }
        }
    }

    /** The kept lines, which are then forgotten. */
    public static List<String> takeLines() {
        synchronized (lines) {
            List<String> taken = new ArrayList<>(lines);
            lines.clear();
            return taken;
        }
    }
}
