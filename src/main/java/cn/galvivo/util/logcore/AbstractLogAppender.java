/*
 * Base for log sinks that moves work onto a background HandlerThread. Each instance starts its own
 * thread in the constructor. onEvent posts every event to that thread, and dispatch there applies
 * the optional formatter's filter and format, falling back to LogEvent.toString. The subclass's
 * write then receives the final string, so one appender's writes run one at a time in posting
 * order.
 */
package cn.galvivo.util.logcore;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public abstract class AbstractLogAppender implements LogManager.LogSink {

    private HandlerThread thread;
    private Handler handler;

    private LogFormatter formatter;

    public AbstractLogAppender() {
        thread = new HandlerThread("LogThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    protected void dispatch(LogEvent event) {
        if (formatter != null) {
            // A formatter that rejects the event stops it before formatting or write.
            if (!formatter.accept(event)) {
                return;
            }
        }
        String msg = null;
        if (formatter != null) {
            msg = formatter.format(event);
        } else {
            msg = event.toString();
        }
        write(msg, event);
    }
    @Override
    public void onEvent(final LogEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(event);
            }
        });
    }

    protected abstract void write(String message, LogEvent event);

    public interface LogFormatter {
        boolean accept(LogEvent event);
        String format(LogEvent event);
    }
}
