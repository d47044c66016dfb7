package cn.galvivo.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import cn.galvivo.application.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's storage: the primary (SD card) path, the other volumes and the free space.
 */
public enum SDCardUtil {
    INS;

    /**
     * Below this much free space (bytes) a video is not exported.
     */
    private static final long MIN_FREE_SIZE = 100L * 1024 * 1024;

    public String getSDPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public boolean sdcardHasEnoughSize() {
        try {
            StatFs stat = new StatFs(getSDPath());
            return stat.getAvailableBytes() >= MIN_FREE_SIZE;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The roots of the other storage volumes (removable cards); with onlyMounted, only those that
     * can be read now.
     */
    public List<String> getExtSDCardPathList(boolean onlyMounted) {
        List<String> paths = new ArrayList<>();
        Context context = MyApplication.getContext();
        File[] dirs = context.getExternalFilesDirs(null);
        String primary = getSDPath();
        for (File dir : dirs) {
            if (dir == null) continue;
            String path = dir.getAbsolutePath();
            int android = path.indexOf("/Android/");
            String root = android > 0 ? path.substring(0, android) : path;
            if (root.equals(primary) || paths.contains(root)) continue;
            if (onlyMounted && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) continue;
            paths.add(root);
        }
        return paths;
    }
}
