/*
 * Log levels whose index sets every bit up to the level's own, from VERBOSE 0x01 to ERROR 0x0F. A
 * single-bit mask in LogController.log then admits that level and every level above it; for
 * example, mask 0x02 blocks only VERBOSE.
 */
package cn.galvivo.util.log;

import cn.galvivo.util.logcore.LogEvent.LogCategory;

public class LogLevel extends LogCategory {

    protected LogLevel(int index, String tag) {
        super(index, tag);
    }

    public static LogLevel VERBOSE = new LogLevel(0x01, "V");
    public static LogLevel INFO = new LogLevel(0x01 | 0x02, "I");
    public static LogLevel WARN = new LogLevel(0x01 | 0x02 | 0x04, "W");
    public static LogLevel ERROR = new LogLevel(0x01 | 0x02 | 0x04 | 0x08, "E");

}
