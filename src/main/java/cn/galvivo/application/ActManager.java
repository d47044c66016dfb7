/*
 * Tracks live activities in creation order as weak references and keeps a short text trail of
 * resumed screens for diagnostics. Activities report themselves through onActCreate, onActResume
 * and onActDestory, and the list's last entry is treated as the top activity. The finish methods
 * walk the same list to close screens, then reset it. Each method that touches the list locks on
 * the list itself, while the static fromStart flag is read by BaseActivity to decide whether a
 * screen may start normally.
 */
package cn.galvivo.application;

import android.app.Activity;

import cn.galvivo.modules.av.ui.activity.LiveNewActivity;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public enum ActManager {

    INS;

    private static boolean fromStart;
    /**
     * Weak references let finished activities be collected even while listed; entries are in
     * creation order, so the last one is the most recently created.
     */
    private List<WeakReference<Activity>> acts = new ArrayList<>();

    /**
     * Arrow-separated trail of app-start and resume entries, kept short by addActPath.
     */
    private StringBuilder actPath = new StringBuilder();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd:HHmmss", Locale.CHINA);
    /**
     * Set on creating any LiveNewActivity and cleared when any LiveNewActivity is destroyed, so
     * with two live instances it reads false once the first one goes.
     */
    public boolean containLive;

    public static boolean isFromStart() {
        return fromStart;
    }

    public static void setFromStart(boolean fromStart) {
        ActManager.fromStart = fromStart;
    }

    public List<WeakReference<Activity>> getActs() {
        synchronized (acts) {
            return acts;
        }
    }

    /**
     * Returns the entry added last, or null when the list is empty; the returned reference may
     * itself already be cleared.
     */
    public WeakReference<Activity> getTopActivity() {
        synchronized (acts) {
            if (CollectionUtil.hasCollectionItems(acts)) {
                return acts.get(acts.size() - 1);
            }
        }

        return null;
    }

    public void onActCreate(Activity act) {
        synchronized (acts) {
            if (act instanceof LiveNewActivity) {
                containLive = true;
            }
            acts.add(new WeakReference<Activity>(act));
        }
    }

    public void onActDestory(Activity act) {
        synchronized (acts) {
            if (act instanceof LiveNewActivity) {
                containLive = false;
            }
            // Matches are gathered first and removed afterwards, because removing inside the
            // for-each loop would throw ConcurrentModificationException. Entries whose activity
            // was collected are dropped at the same time.
            List<WeakReference<Activity>> actsToRemove = new ArrayList<>();
            for (WeakReference<Activity> activityRef : acts) {
                Activity a = activityRef.get();
                if (a == null || a == act) {
                    actsToRemove.add(activityRef);
                }
            }
            acts.removeAll(actsToRemove);
        }
    }

    public void finishAllAct() {
        synchronized (acts) {
            for (WeakReference<Activity> activityRef : acts) {
                Activity a = activityRef.get();
                if (a != null && !a.isFinishing()) {
                    a.finish();
                }
            }
            acts.clear();
        }
    }

    /**
     * Instances of act's own class are left running but dropped from the list. If act is null,
     * nothing is finished and the list ends with one empty reference.
     */
    public void finishAllBut(Activity act) {
        synchronized (acts) {
            for (WeakReference<Activity> activityRef : acts) {
                Activity a = activityRef.get();
                if (a != null && act != null && a.getClass() != act.getClass() && !a.isFinishing()) {
                    a.finish();
                }
            }
            acts.clear();
            acts.add(new WeakReference<Activity>(act));
        }
    }

    public void finishAllBut(Class<? extends Activity> clazz) {
        synchronized (acts) {
            Activity act = null;
            for (WeakReference<Activity> activityRef : acts) {
                Activity a = activityRef.get();
                // Matches the exact class only, not subclasses. A cleared reference also lands
                // here and overwrites any match found earlier with null, so the list can end up
                // empty.
                if (a == null || a.getClass() == clazz) {
                    act = a;
                } else if (!a.isFinishing()) {
                    a.finish();
                }
            }
            acts.clear();
            if (act != null) {
                acts.add(new WeakReference<>(act));
            }
        }
    }

    public void onAppStart() {
        // The "|||" entry marks an app start inside the trail.
        String log = "|||(" + dateFormat.format(new Date()) + ")";
        addActPath(log);
    }

    public void onActResume(Activity act) {
        String log = act.getClass().getSimpleName() + "(" + dateFormat.format(new Date()) + ")";
        addActPath(log);
    }

    public void addActPath(String log) {
        // Once the trail passes 1500 chars, its first 300 become "...", e.g. 1501 chars shrink to
        // 1204 before "->" and the new entry are appended.
        if (actPath.length() > 1500) {
            actPath.replace(0, 300, "...");
        }
        actPath.append("->").append(log);
    }

    public String getActPath() {
        return actPath.toString();
    }
}
