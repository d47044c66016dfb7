package com.galmelix.zhang.gles20.utils;

import android.util.Log;

/**
 * The GL engine's debug log.
 */
public class Logger {
    private static final String TAG = "gles20";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
