/*
 * Log sink that writes formatted messages to logcat, using the module's tag and choosing the Log
 * method from the event's level.
 */
package cn.galvivo.util.log;

import android.util.Log;

import cn.galvivo.util.logcore.AbstractLogAppender;
import cn.galvivo.util.logcore.LogEvent;

public class AndroidLogAppender extends AbstractLogAppender {
    @Override
    protected void write(String message, LogEvent event) {
        // Assumes parts holds the level at index 0 and the module at index 1, in the order
        // LogController.log builds them. INFO and any unrecognised level fall through to Log.i.
        LogLevel level = (LogLevel) event.parts[0];
        LogModule module = (LogModule) event.parts[1];
        if (level == LogLevel.VERBOSE) {
            Log.v(module.tag, message);
        } else if (level == LogLevel.WARN) {
            Log.w(module.tag, message);
        } else if (level == LogLevel.ERROR) {
            Log.e(module.tag, message);
        } else {
            Log.i(module.tag, message);
        }
    }
}
