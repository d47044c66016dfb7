/*
 * Stand-in for blankj AndroidUtilCode: the app's package, whether one of its screens is in front,
 * and restarting it from its launcher screen.
 */
package com.blankj.utilcode.util;

import android.content.Intent;

public final class AppUtils {
    public static String getAppPackageName() {
        return Utils.getApp().getPackageName();
    }

    public static boolean isAppForeground() {
        return Utils.anyResumed();
    }

    public static void relaunchApp() {
        Intent intent = Utils.getApp().getPackageManager().getLaunchIntentForPackage(getAppPackageName());
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Utils.getApp().startActivity(intent);
    }
}
