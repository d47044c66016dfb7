/*
 * Front end of the logging pipeline. init registers file, logcat and console sinks with LogManager
 * according to style bits and sets the level mask. log drops a message unless its level passes the
 * mask and its module is enabled, and otherwise publishes a LogEvent. The mask and module flags
 * are static state that LogConfig.applyJson also changes. Logging before init reaches no sink,
 * because LogManager starts with none.
 */
package cn.galvivo.util.log;

import cn.galvivo.util.logcore.ConsoleLogAppender;
import cn.galvivo.util.logcore.FileLogAppender;
import cn.galvivo.util.logcore.LogEvent;
import cn.galvivo.util.logcore.LogEvent.LogCategory;
import cn.galvivo.util.logcore.LogManager;

public class LogController {

    /**
     * 日志级别掩码
     */
    private static int enabledMask;
    private static FileLogAppender fileLogger;

    public static void setEnabledMask(int levels) {
        enabledMask = levels;
    }

    public static int getEnabledMask() { return enabledMask; }

    public static void setModuleEnabled(LogModule module, boolean enabled) {
        module.enabled = enabled;
    }
    public static void setAllModulesEnabled(boolean enabled) {
        for (LogModule module : LogModule.modules) {
            module.enabled = enabled;
        }
    }

    public static void init(int style, int enabledMask) {
        // LogEvent.toString prints the frame at this index as the call site. The count starts from
        // the stack captured in LogEvent's constructor and runs through log and a logXxx wrapper,
        // so calling log directly shifts which frame is shown.
        LogEvent.stackDepth = 5;
        // Example: style 0x3 adds the file and logcat sinks but not the console sink, and style 0
        // adds no sinks.
        if ((style & 0x1) != 0) {
            fileLogger = new FileLogAppender();
            LogManager.addSink(fileLogger);
        }
        if ((style & 0x2) != 0) {
            LogManager.addSink(new AndroidLogAppender());
        }
        if ((style & 0x4) != 0) {
            LogManager.addSink(new ConsoleLogAppender());
        }
        setEnabledMask(enabledMask);
    }

    public static void log(LogLevel level, LogModule module, String message) {
        // Each level's index sets every lower bit as well. A mask of 0x04 therefore passes WARN
        // (0x07) and ERROR (0x0F) but blocks INFO (0x03) and VERBOSE (0x01), and a mask of 0
        // blocks everything.
        if ((level.index & enabledMask) == 0) return;
        // Modules start disabled, so a module logs nothing until setModuleEnabled or
        // setAllModulesEnabled turns it on.
        if (!module.enabled) return;
        LogEvent event = new LogEvent();
        // The level goes first and the module second, because AndroidLogAppender reads parts in
        // this order.
        event.parts = new LogCategory[] {level, module};
        event.message = message;
        LogManager.publish(event);
    }

    public static void logVerbose(LogModule module, String message){
        log(LogLevel.VERBOSE, module, message);
    }

    public static void logError(LogModule module, String message){
        log(LogLevel.ERROR, module, message);
    }

    public static void logInfo(LogModule module, String message){
        log(LogLevel.INFO, module, message);
    }

}
