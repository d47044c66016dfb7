/*
 * Stand-in for blankj AndroidUtilCode: starts activities from the activity on top (or the
 * application, in a new task).
 */
package com.blankj.utilcode.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class ActivityUtils {
    public static Activity getTopActivity() {
        return Utils.topActivity();
    }

    public static void startActivity(Intent intent) {
        Activity top = getTopActivity();
        Context context = top != null ? top : Utils.getApp();
        if (top == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startActivity(Activity activity, Class<? extends Activity> cls) {
        activity.startActivity(new Intent(activity, cls));
    }
}
