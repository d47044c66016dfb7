/*
 * One log record. The constructor captures the current thread's name, its full stack trace and the
 * time, and the logging code fills in parts and message. toString builds
 * "time|tag|…|thread|method(File:line) message", taking the call site from the frame at the static
 * stackDepth set by LogController.init. The shared SimpleDateFormat is locked while formatting,
 * because it is not thread-safe and several appender threads may format events at once.
 */
package cn.galvivo.util.logcore;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEvent {
    public String threadName;
    public Date time;
    public LogCategory[] parts;
    public StackTraceElement[] stackTrace;
    public String message;

    public LogEvent() {
        // The thread and stack are captured here because formatting happens later on log threads,
        // where the current thread would be a logging thread.
        threadName = Thread.currentThread().getName();
        stackTrace = Thread.currentThread().getStackTrace();
        time = new Date();
    }

    /**
     * Shared base for levels and modules. index holds bits or an id depending on the subclass, and
     * tag is the text printed for the category.
     */
    public static class LogCategory {
        public int index;
        public String tag;

        protected LogCategory(int index, String tag) {
            this.index = index;
            this.tag = tag;
        }
    }

    /**
     * The quoted 'T', '-' and 'Z' are printed literally, and the time uses the default time zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'-HH:mm:ss.SSS'Z'");

    public static int stackDepth;

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        if (time != null) {
            synchronized (dateFormat) {
                sb.append(dateFormat.format(time));
            }
            sb.append("|");
        }
        if (parts != null) {
            for (LogCategory c : parts) {
                sb.append(c.tag);
                sb.append("|");
            }
        }
        if (threadName != null && threadName.length() > 0) {
            sb.append(threadName);
            sb.append("|");
        }

        // Before init, stackDepth is 0 and frame 0 is printed; a trace no longer than stackDepth
        // leaves the location out.
        if (stackTrace != null && stackTrace.length > stackDepth) {
            StackTraceElement te = stackTrace[stackDepth];
            sb.append(te.getMethodName());
            sb.append("(");
            sb.append(te.getFileName());
            sb.append(":");
            sb.append(te.getLineNumber());
            sb.append(") ");
        }

        if (message != null) {
            sb.append(message);
        }

        return sb.toString();

    }
}
