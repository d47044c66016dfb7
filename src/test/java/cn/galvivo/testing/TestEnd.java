package cn.galvivo.testing;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.StringBuilderPrinter;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowLooper;

/**
 * The end of a test, run in its sandbox by StubServerRunner before Robolectric tears the app down.
 * Robolectric leaves the test's screens open and the app's threads running, and its reset drops the
 * windows from WindowManagerGlobal but leaves them attached to the main looper's Choreographer. So a
 * screen's timer (SlidePlayer's progress ticks, the SMS countdowns), a request's answer or a
 * background task went on posting to the main looper after the test; one that landed between the
 * next test's looper reset and its first idle (createInstrumentation's waitForIdleSync) laid the
 * old window out there, before that test had an application.
 * This closes the screens as Android does (pause, stop, destroy), ends the app's timers as the end
 * of its process would (a screen may leave one running: VerifyBankSMSActivity's countdown stops
 * only at 0), runs the main looper until nothing has reached it for a while and no request (OkHttp)
 * or AsyncTask is running, and then removes the windows left (screens, dialogs, pop-ups).
 */
public final class TestEnd {

    /** Rounds of at least 10 ms: nothing may reach the main looper for 10 rounds in a row. */
    private static final int QUIET_ROUNDS = 10;
    private static final int MAX_ROUNDS = 1000;

    private TestEnd() {
    }

    public static void run() throws Exception {
        closeScreens();
        endTimers();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String busy = null;
        for (int round = 0, quiet = 0; quiet < QUIET_ROUNDS; round++) {
            if (round == MAX_ROUNDS) {
                throw new AssertionError("the app still works or posts to the main looper 10 s after the test's"
                        + " screens were closed: " + busy);
            }
            busy = busy(main);
            main.idle();
            quiet = busy == null ? quiet + 1 : 0;
            Thread.sleep(10);
        }
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (View view : new ArrayList<>(windows.getWindowViews())) {
            windows.removeView(view, true);
        }
    }

    private static void closeScreens() {
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Activity activity : monitor.getActivitiesInStage(Stage.RESUMED)) {
            instrumentation.callActivityOnPause(activity);
        }
        for (Stage stage : new Stage[] {Stage.STARTED, Stage.PAUSED}) {
            for (Activity activity : monitor.getActivitiesInStage(stage)) {
                reflector(ActivityReflector.class, activity).performStop(false, "test end");
            }
        }
        for (Stage stage : new Stage[] {Stage.CREATED, Stage.RESTARTED, Stage.STOPPED}) {
            for (Activity activity : monitor.getActivitiesInStage(stage)) {
                instrumentation.callActivityOnDestroy(activity);
            }
        }
    }

    /**
     * Cancels the tasks of the app's java.util.Timers (classes of this sandbox, so not the JDK's
     * own, such as the stand-in server's). The pom opens java.util for this.
     */
    private static void endTimers() throws ReflectiveOperationException {
        for (Thread thread : threads()) {
            if (!thread.getClass().getName().equals("java.util.TimerThread")) {
                continue;
            }
            Object queue = field(thread.getClass(), "queue").get(thread);
            List<TimerTask> tasks = new ArrayList<>();
            synchronized (queue) {
                TimerTask[] queued = (TimerTask[]) field(queue.getClass(), "queue").get(queue);
                for (int i = 1; i <= field(queue.getClass(), "size").getInt(queue); i++) {
                    tasks.add(queued[i]);
                }
            }
            for (TimerTask task : tasks) {
                if (task.getClass().getClassLoader() == TestEnd.class.getClassLoader()) {
                    task.cancel();
                }
            }
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static List<Thread> threads() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        Thread[] threads = new Thread[root.activeCount() + 16];
        List<Thread> list = new ArrayList<>();
        for (int i = root.enumerate(threads) - 1; i >= 0; i--) {
            list.add(threads[i]);
        }
        return list;
    }

    /** What still runs or waits to run on the main looper, or null. */
    private static String busy(ShadowLooper main) {
        if (!main.isIdle()) {
            StringBuilder queue = new StringBuilder();
            Looper.getMainLooper().dump(new StringBuilderPrinter(queue), "");
            return queue.toString();
        }
        Executor tasks = AsyncTask.THREAD_POOL_EXECUTOR;
        if (tasks instanceof ThreadPoolExecutor && ((ThreadPoolExecutor) tasks).getActiveCount() > 0) {
            return "an AsyncTask";
        }
        for (Thread thread : threads()) {
            // OkHttp names the thread of a call after its URL while the call runs.
            if (thread.getName().startsWith("OkHttp http")) {
                return thread.getName();
            }
        }
        return null;
    }
}
