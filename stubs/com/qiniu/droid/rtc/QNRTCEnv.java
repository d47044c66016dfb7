/*
 * Stand-in for the Qiniu RTC SDK (com.qiniu.droid.rtc): the SDK's process-wide settings; the level
 * only decides what the stand-in writes to the log.
 */
package com.qiniu.droid.rtc;

public class QNRTCEnv {

    private static QNLogLevel logLevel = QNLogLevel.INFO;

    public static void setLogLevel(QNLogLevel level) {
        logLevel = level;
    }

    static boolean logs(QNLogLevel level) {
        return logLevel != QNLogLevel.NONE && level.ordinal() >= logLevel.ordinal();
    }
}
