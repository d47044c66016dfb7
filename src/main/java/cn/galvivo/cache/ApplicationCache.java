/*
 * Holds process-wide state in public static fields that any code can read and write directly:
 * guide, background, push and network flags, the visitor user and access token, the version code,
 * a search history list and nested feature switches. Nothing here synchronizes access or persists
 * values, so every field starts from its initializer each time the class loads.
 */
package cn.galvivo.cache;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.PushHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApplicationCache {

    public static boolean showGuide;
    public static boolean inBackground = false;
    public static boolean pushEnabled = true;
    public static boolean updateNeeded;
    public static boolean networkAvailable;
    public static VisitorUser visitorUser = null;
    public static String accessToken = null;
    /**
     * Starts at -1, which is no version code.
     */
    public static int versionCode = -1;
    /**
     * Set once, at the moment this class is first initialized.
     */
    public static Long startTime = System.currentTimeMillis();
    public static List<String> searchHistory = new ArrayList<>();
    public static PushHelper pushHelper = null;

    public static Map<String, Integer> userIdsByLogin = null;

    /**
     * Each nested group pairs an enabled switch, default true, with an active state, default
     * false.
     */
    public static class Flags {
        public static class MobilePlay {
            public static boolean enabled = true;
            public static boolean active = false;
        }

        public static class MakeAsFlags {
            public static boolean enabled = true;
            public static boolean active = false;
        }

        public static class DownloadFlags {
            public static boolean enabled = true;
            public static boolean active = false;
        }

        public static class MaterialDownloadFlags {
            public static boolean enabled = true;
            public static boolean active = false;
        }
    }

    public static class VisitorUser implements BaseBean {
        public String id;
        public String name;
        public String atk;
    }
}
