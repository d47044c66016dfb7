/*
 * Stand-in for blankj AndroidUtilCode (com.blankj.utilcode.util): the application and the
 * activity on top, which the other helpers work with. Tracking starts on first use.
 */
package com.blankj.utilcode.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public final class Utils {
    private static Application app;
    private static final LinkedList<WeakReference<Activity>> activities = new LinkedList<>();
    private static int resumed;

    public static synchronized Application getApp() {
        if (app == null) {
            try {
                Object current = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                init((Application) current);
            } catch (Exception e) {
                throw new IllegalStateException("no application", e);
            }
        }
        return app;
    }

    public static synchronized void init(Application application) {
        if (app == application || application == null) return;
        app = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle b) {
                top(a);
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
                resumed++;
                top(a);
            }

            @Override
            public void onActivityPaused(Activity a) {
                resumed--;
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                remove(a);
            }
        });
    }

    static synchronized Activity topActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a != null && !a.isFinishing()) return a;
        }
        return null;
    }

    static boolean anyResumed() {
        return resumed > 0;
    }

    private static synchronized void top(Activity a) {
        remove(a);
        activities.add(new WeakReference<>(a));
    }

    private static synchronized void remove(Activity a) {
        for (java.util.Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext(); ) {
            Activity x = it.next().get();
            if (x == null || x == a) it.remove();
        }
    }
}
