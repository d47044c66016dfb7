/*
 * Stand-in for blankj AndroidUtilCode (com.blankj.utilcode.util): the application and the
 * activity on top, which the other helpers work with. It is bound to the running application on
 * first use; the screens that were already running then are taken from the activity thread with
 * their states, and the lifecycle callbacks follow them from there.
 */
package com.blankj.utilcode.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class Utils {
    private static Application app;
    private static final LinkedList<WeakReference<Activity>> activities = new LinkedList<>();
    /** The screens between their onResume and onPause. */
    private static final Set<Activity> resumed = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    /**
     * The running application; the stand-in binds to it on first use (and to a new one, when the
     * process has started another).
     */
    public static synchronized Application getApp() {
        Application current = null;
        try {
            current = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            if (app == null) throw new IllegalStateException("no application", e);
        }
        if (current != null) init(current);
        return app;
    }

    public static synchronized void init(final Application application) {
        if (app == application || application == null) return;
        app = application;
        activities.clear();
        resumed.clear();
        // the screens already running, the resumed ones last (on top)
        List<Activity> running = running();
        for (Activity a : running) {
            if (!a.isResumed()) top(a);
        }
        for (Activity a : running) {
            if (a.isResumed()) {
                top(a);
                resumed.add(a);
            }
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle b) {
                if (app == application) top(a);
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (app != application) return;
                synchronized (Utils.class) {
                    resumed.add(a);
                }
                top(a);
            }

            @Override
            public void onActivityPaused(Activity a) {
                if (app != application) return;
                synchronized (Utils.class) {
                    resumed.remove(a);
                }
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (app != application) return;
                synchronized (Utils.class) {
                    resumed.remove(a);
                }
                remove(a);
            }
        });
    }

    static synchronized Activity topActivity() {
        getApp();
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a != null && !a.isFinishing()) return a;
        }
        return null;
    }

    static synchronized boolean anyResumed() {
        getApp();
        return !resumed.isEmpty();
    }

    /**
     * The activities the process's activity thread holds (its records of the launched screens).
     */
    private static List<Activity> running() {
        List<Activity> found = new ArrayList<>();
        try {
            Class<?> thread = Class.forName("android.app.ActivityThread");
            Object current = thread.getMethod("currentActivityThread").invoke(null);
            Field records = thread.getDeclaredField("mActivities");
            records.setAccessible(true);
            Map<?, ?> map = (Map<?, ?>) records.get(current);
            if (map == null) return found;
            for (Object record : new ArrayList<>(map.values())) {
                Field activity = record.getClass().getDeclaredField("activity");
                activity.setAccessible(true);
                Activity a = (Activity) activity.get(record);
                if (a != null && !a.isDestroyed()) found.add(a);
            }
        } catch (Exception e) {
            // no activity thread to read: only the screens from now on are followed
        }
        return found;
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
