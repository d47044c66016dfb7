/*
 * Named log modules. Each constructor call appends the new module to the static modules list, so
 * the list holds every defined module in declaration order, and LogConfig and LogController search
 * or iterate it.
 */
package cn.galvivo.util.log;

import cn.galvivo.util.logcore.LogEvent.LogCategory;

import java.util.ArrayList;
import java.util.List;

public class LogModule extends LogCategory {

    /**
     * This must stay declared above the module constants, because static fields initialise in
     * order and each constant's constructor adds to this list.
     */
    public static List<LogModule> modules = new ArrayList<>();

    protected LogModule(int index, String tag) {
        super(index, tag);
        modules.add(this);
    }

    /**
     * Off by default; LogController.log drops a module's messages while this is false.
     */
    boolean enabled = false;

    /**
     * Indexes 1 to 6 are plain ids, not bit flags, and LogConfig matches them against
     * "module_enable_ids".
     */
    public static LogModule LIVE = new LogModule(0x01, "live");
    public static LogModule ALBUM = new LogModule(0x02, "album");
    public static LogModule VIDEO = new LogModule(0x03, "video");
    public static LogModule DRAFT = new LogModule(0x04, "draft");
    public static LogModule MAIN = new LogModule(0x05, "main");
    public static LogModule GROUP_CHAT = new LogModule(0x06, "group_chat");

}
