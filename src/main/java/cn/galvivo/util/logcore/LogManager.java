/*
 * Central fan-out for log events. Registering sinks and publishing events both post to one static
 * background HandlerThread, so the sinks list is only touched on that thread, and a sink added
 * before an event is published receives that event. Each sink then handles the event itself;
 * AbstractLogAppender, for example, posts it on to its own thread.
 */
package cn.galvivo.util.logcore;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class LogManager {

    public interface LogSink {
        void onEvent(LogEvent event);
    }

    private static List<LogSink> sinks = new ArrayList<>();
    private static HandlerThread thread = new HandlerThread("LogManager", Process.THREAD_PRIORITY_BACKGROUND);
    private static Handler handler;

    static {
        // The thread is started in the static initialiser, so the handler has a looper before any
        // addSink or publish call.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized void addSink(final LogSink sink) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sinks.add(sink);
            }
        });
    }
    public static synchronized void publish(final LogEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Sinks are called in registration order on the manager thread, so a slow onEvent
                // delays every later event.
                for (LogSink sink : sinks) {
                    sink.onEvent(event);
                }
            }
        });
    }

}
