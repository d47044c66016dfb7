/*
 * Persists objects with Java serialization and checks a cached slide film before it is reused.
 * validateCache runs three steps in a fixed order and returns the first non-null error text, or
 * null when the cache may be used. The steps are: the drama and slide code must be present, each
 * scenario's resources are checked, then photos are reloaded. The scenario step can change the
 * cache in place, dropping filters, transitions and photos that fail their checks. It can also
 * block the calling thread while missing resources download, polling every 500 ms.
 */
package cn.galvivo.ui.handler;

import android.text.TextUtils;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.cache.SlideFilmCache;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.UserInput;
import cn.galvivo.server.bean.film.parent.ResourceFile;
import cn.galvivo.server.handler.film.DownloadManager2;
import cn.galvivo.server.handler.film.ResourceCheckResult;
import cn.galvivo.ui.activity.hanlder.SlideConfFactory;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilmCacheHelper {

    /**
     * Returns false for an empty path or any I/O failure; an existing file is deleted before
     * writing, so nothing from the old file remains at that path.
     */
    public static boolean saveObject(Serializable obj, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        FileUtil.mkParentDir(filePath);
        File cacheFile = new File(filePath);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filePath));
            out.writeObject(obj);
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null on any failure, such as a missing file, a class that no longer matches or a
     * corrupt stream, so callers must treat null as no cache and cast a non-null result
     * themselves.
     */
    public static Object loadObject(String filePath) {
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(filePath));
            Object cache = in.readObject();
            in.close();
            return cache;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Order matters: checkDramaPresent rules out a null cache or drama, which the later steps
     * dereference without checking. clearMissingPhotos only edits the cache and returns null.
     */
    public static String validateCache(SlideFilmCache cache) {
        String errorMsg = checkDramaPresent(cache);
        if (errorMsg != null) {
            return errorMsg;
        }

        errorMsg = checkScenarios(cache);
        if (errorMsg != null) {
            return errorMsg;
        }

        errorMsg = clearMissingPhotos(cache);
        if (errorMsg != null) {
            return errorMsg;
        }

        return null;
    }

    private static String checkDramaPresent(SlideFilmCache cache) {
        if (cache == null || cache.getDrama() == null || TextUtils.isEmpty(cache.getSlideCode())) {
            return MyApplication.getResString(R.string.cache_clear);
        }
        return null;
    }

    /**
     * A null or empty scenario list passes. Scenarios are checked in list order, and the first
     * failing one ends the scan, so the scenarios after it are left unchecked.
     */
    private static String checkScenarios(SlideFilmCache cache) {
        List<Scenario> scs = cache.getDrama().getScenarios();
        if (scs == null || scs.size() == 0) {
            return null;
        }
        for (Scenario sc : scs) {
            String errorMsg = checkScenarioResource(sc);
            if (errorMsg != null)
                return errorMsg;

            // 检查filter和transition资源
            ResourceCheckResult rescRet = new ResourceCheckResult();
            if (sc.getFilter() != null) {
                SlideConfFactory.applyConfHandler(sc.getFilter(), rescRet);
                // A filter that does not report code 1 is dropped instead of failing the whole
                // cache; the transition below is handled the same way.
                if (rescRet.getCode() != 1) {
                    sc.setFilter(null);
                }
            }
            if (sc.getTransition() != null) {
                SlideConfFactory.applyConfHandler(sc.getTransition(), rescRet);
                if (rescRet.getCode() != 1) {
                    sc.setTransition(null);
                }
            }

            // 类型5的场景：检查原始视频是否还在
            if (sc.getType() == 5) {
                // The conf of a type 5 scenario is cast to Normal, and its back video path is
                // tested; the error is returned only when that file is gone and the import had
                // completed.
                Normal sconf = (Normal)sc.getConf();
                String path = sconf.getBack().getVideo().getPath();
                File f = new File(path);
                if (!f.exists() && sc.getCompleteImport()) {
                    return "相册中的原始视频已经被删除";
                }
            }
        }
        return null;
    }

    /**
     * Code -1 fails at once. Codes 3 and 4 start a download batch of the reported files and wait
     * for it. After a good download the method calls itself to run the full check again, so a -1
     * on that pass still fails. Any other code passes.
     */
    private static String checkScenarioResource(Scenario sc) {
        ResourceCheckResult rescRet = new ResourceCheckResult();
        SlideConfFactory.applyConfHandler(sc.getConf(), rescRet);
        if (rescRet.getCode() == -1) {
            ErrorLogger.logMessage("check_resource", MyApplication.getResString(R.string.check_resource_fail));
            return MyApplication.getResString(R.string.check_resource_fail);
        }
        if (rescRet.getCode() == 3 || rescRet.getCode() == 4) {
            String _task_id = DownloadManager2.getInstance().startBatch(rescRet.getFiles());
            boolean isOk = waitForResource(_task_id);
            if (isOk) {
                ResourceCheckResult recheck = new ResourceCheckResult();
                SlideConfFactory.applyConfHandler(sc.getConf(), recheck);
                isOk = recheck.getCode() != 3 && recheck.getCode() != 4;
            }
            if (isOk) {
                // A re-check that still reports 3 or 4 after the download counts as a failed
                // download, so no further batch is started.
                return checkScenarioResource(sc);  // 递归
            }
            else {
                // The log holds the conf path and each file from the first check with its etag.
                List<String> msgList = new ArrayList<>();
                msgList.add("conf: " + sc.getConf().getPath());
                msgList.add("files:");
                for (ResourceFile f : rescRet.getFiles()) {
                    msgList.add("path: " + f.getPath() + ", etag: " + f.getEtag());
                }
                ErrorLogger.logErrorWithDetails("check_resource", msgList, null);

                return MyApplication.getResString(R.string.check_resource_fail);
            }
        }
        return null;
    }

    /**
     * Blocks the caller, polling every 500 ms. Each pass tests failure first, then completion,
     * then cancellation; an interrupt is printed and polling goes on.
     */
    private static boolean waitForResource(String key) {
        // 等待下载完
        while (!DownloadManager2.getInstance().isFailed(key)) {
            if (DownloadManager2.getInstance().isAllFinished(key)) {
                return true;
            }
            if (DownloadManager2.getInstance().isCancelled(key)) {
                DebugLog.print("download breaked: " + key);
                return false;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        DebugLog.print("download error: " + key);
        return false;
    }

    /**
     * Scenarios without user input are skipped; when reloadPhotos returns false, the scenario's
     * photo list is set to null.
     */
    private static String clearMissingPhotos(SlideFilmCache cache) {
        List<Scenario> scs = cache.getDrama().getScenarios();
        if (scs == null || scs.size() == 0) {
            return null;
        }
        for (Scenario sc : scs) {
            UserInput ui = sc.getUserInput();
            if (ui == null) {
                continue;
            }
            if (!SlidePhotoHandler.reloadPhotos(ui.getPhotos())) {
                ui.setPhotos(null);
            }
        }
        return null;
    }
}
