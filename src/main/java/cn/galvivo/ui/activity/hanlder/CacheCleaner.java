/*
 * Wipes the app's local data: internal and external cache, shared preferences, files directory,
 * every database table and any extra paths the caller passes. Directory clearing deletes only the
 * direct entries of each folder, and File.delete fails on non-empty subfolders, so those stay.
 * Extra paths instead go through DeepClearTask.collectFiles. Each deletion result is printed to
 * standard output.
 */
package cn.galvivo.ui.activity.hanlder;

import android.content.Context;
import android.os.Environment;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import cn.galvivo.ormlite.dao.DatabaseHelper;
import cn.galvivo.server.bootstrap.DeepClearTask;

import java.io.File;
import java.util.HashSet;

public class CacheCleaner {
    /**
     * 清除本应用内部缓存(/data/data/com.xxx.xxx/cache)
     */
    public static void clearCacheDir(Context context) {
        deleteFilesInDir(context.getCacheDir());
    }

    /**
     * 清除本应用SharedPreference(/data/data/com.xxx.xxx/shared_prefs)
     */
    public static void clearSharedPrefs(Context context) {
        // The preferences folder path is built from the package name under /data/data.
        File dirs = new File("/data/data/" + context.getPackageName() + "/shared_prefs");
        deleteFilesInDir(dirs);
    }

    public static void clearFilesDir(Context context) {
        deleteFilesInDir(context.getFilesDir());
    }

    public static void clearExternalCacheDir(Context context) {
        // External cache is touched only while external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteFilesInDir(context.getExternalCacheDir());
        }
    }

    public static void deleteFilesInPath(String path) {
        try {
            // Every file returned by collectFiles for the path is deleted; a NullPointerException,
            // such as for an unusable path, is printed and stops the loop.
            for (final File file : DeepClearTask.collectFiles(new File(path), new HashSet<>())) {
                boolean result = file.delete();
                System.out.println("-----------------------" + file.getPath() + "--------------------------------" + result);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

   public static void clearAll(Context context, String... path) {
        // Built-in locations are cleared first and the varargs paths after; an empty path list
        // clears only the built-in ones.
        clearCacheDir(context);
        clearExternalCacheDir(context);
        clearDatabase(context);
        clearSharedPrefs(context);
        clearFilesDir(context);

        for (String p : path) {
            deleteFilesInPath(p);
        }
    }

    /**
     * 清除该数据库下的所有表数据
     */
    private static void clearDatabase(Context context) {
        // Table contents are cleared through the ORMLite helper, which leaves the database file in
        // place.
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        databaseHelper.clearAllTable();
    }

    /**
     * 删除文件夹下的所有文件，不递归删除
     */
    private static void deleteFilesInDir(File dirFile) {
        if (!(null != dirFile && dirFile.exists() && dirFile.isDirectory())) {
            return;
        }

        for (final File file : dirFile.listFiles()) {
            boolean result = file.delete();
            System.out.println("-----------------------" + file.getName() + "--------------------------------" + result);
        }
    }
}
