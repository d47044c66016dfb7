/*
 * Converts draft file paths between the form stored in drafts, relative to AppConfig.rootDir, and
 * the absolute form used on disk, and adds a .gz suffix.
 */
package cn.galvivo.modules.short_film.util;

import cn.galvivo.consts.AppConfig;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.io.File;

public class DraftPathUtil {

    /**
     * 已存在的文件返回其绝对路径，否则补上根目录前缀
     */
    public static String toAbsolutePath(String path) {
        // Empty input comes back unchanged. A path that already exists as a file is resolved as it
        // is, before any root prefix is considered.
        if (CollectionUtil.isEmpty(path)) return path;
        if (new File(path).exists()) return new File(path).getAbsolutePath();
        if (path.startsWith(AppConfig.rootDir)) return path;
        return AppConfig.rootDir + path;
    }

    /**
     * 去掉根目录前缀
     */
    public static String stripBasePath(String absolutePath) {
        if (CollectionUtil.isEmpty(absolutePath)) return absolutePath;
        if (absolutePath.startsWith(AppConfig.rootDir)) {
            // replace removes every occurrence of the root text, not only the leading one.
            return absolutePath.replace(AppConfig.rootDir, "");
        }
        return absolutePath;
    }

    public static String appendGzSuffix(String path) {
        if (CollectionUtil.isEmpty(path)) return path;
        // Calling this twice is harmless: "x.gz" stays "x.gz" and "x.json" becomes "x.json.gz".
        if (path.endsWith(".gz")) return path;
        return path + ".gz";
    }

}
