/*
 * Enum singleton that gathers the pieces for short-film log uploads: tags for each log kind, a
 * shared key prefix, a single-thread executor created when the class loads, and helpers that build
 * upload keys and readable timestamps.
 */
package cn.galvivo.modules.short_film.util;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum CloudLogUtil {
	INSTANCE;
    public static final String TYPE_TEMP_DRAFT = "temp_draft";
    public static final String TYPE_OLD_DRAFT = "old_draft";
    public static final String TYPE_NEW_DRAFT = "new_draft";
    public static final String TYPE_FLOW_LOG = "short_film_flow";
    public static final String TYPE_FILE_TREE = "file_tree";

    private static final String sCommonPrefix = "client/log/android";

    /**
     * A single worker thread, so tasks submitted here run one at a time in submission order.
     */
    private static ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public static final boolean DEBUG = false;

    /**
     * Joins the prefix, app version, user image dir, type tag and current epoch milliseconds with
     * underscores; the millisecond suffix keeps two keys of the same type distinct unless they are
     * built in the same millisecond.
     */
    private String getLogPrefixPath(String type) {
        long time = System.currentTimeMillis();
        return sCommonPrefix + '_' + ServerApi.getAppVersion() + '_' + AppConfig.userImageDir + '_' + type + '_' + time;
    }

    public void uploadShortFilmLog() {
    }

    public void writeLine(String line) {
    }

    public void writeLog(final String type, final String json, final CloudAdapter.UploadListener listener) {
    }

    /**
     * Creates a new SimpleDateFormat on each call, in the default locale and time zone, so no
     * formatter instance is shared between threads.
     */
    private String getCurrentTime(){
        return new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5 HH:mm:ss").format(new Date(System.currentTimeMillis()));
    }
}
