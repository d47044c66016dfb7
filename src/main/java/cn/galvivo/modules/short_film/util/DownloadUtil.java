/*
 * Fetches remote files into local storage, either synchronously over HTTP through the HttpHelper
 * client or by queuing them with the Android DownloadManager. Each config resource is turned into
 * a local path under AppConfig.rootDir and a URL under the user root directory. The local path
 * must resolve inside the root before the file is downloaded with overwrite and then passed to
 * GzipUtils for unpacking. The class is stateless; every method is static and reads only AppConfig
 * and the application context.
 */
package cn.galvivo.modules.short_film.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.short_film.bean.ConfigJSONBean;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.GzipUtils;
import cn.galvivo.util.HttpHelper;
import cn.galvivo.util.IoUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class DownloadUtil {

    /**
     * Returns true without any network call when the file exists and overwriteLocal is false.
     * Otherwise it copies the response body in 1024-byte chunks and returns true only after
     * reaching end of stream; any caught protocol, timeout or I/O exception yields false.
     */
    public static boolean downloadFile(String url, File file, boolean overwriteLocal){
        if (file.exists()){
            if (overwriteLocal){
                file.delete();
            }else {
                DebugLog.debug("file "+file.getPath()+" existed.");
                return true;
            }
        }else {
            // Runs only when the file is absent; an existing file keeps its directory.
            FileUtil.INS.makeDirs(file);
        }
        FileOutputStream fos = null;
        boolean result = false;
        try {
            DebugLog.print("download start: " + url);
            HttpGet request = new HttpGet(url);
            HttpResponse response = HttpHelper.getInstance().createClient(5000).execute(request);
            // Any status of 400 or above counts as failure, so an error body is never written to
            // the file.
            if(response.getStatusLine().getStatusCode() >= 400){
                return false;
            }
            HttpEntity entity = response.getEntity();
            InputStream is = new BufferedInputStream(entity.getContent());
            final byte[] buffer = new byte[1024];
            fos = new FileOutputStream(file);
            int count;
            while((count = is.read(buffer)) != -1){
                fos.write(buffer, 0, count);
            }
            // Set only after the copy loop ends, so an exception partway through leaves result
            // false.
            result = true;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return above, where fos is still null.
            IoUtil.closeQuietly(fos);
        }
        return result;
    }

    /**
     * Queues a hidden download into the "colorv/" subdirectory of the app's external files
     * directory and returns the id from DownloadManager, or 0 when the download service cannot be
     * obtained.
     */
    public static long enqueueDownload(String origin_url, String fileName) {
        File dir = new File(MyApplication.getContext().getExternalFilesDir("colorv/"), fileName);
        // Removes an earlier copy of the same name before the download is queued.
        if (dir.exists()) {
            dir.delete();
        }
        Uri origin_uri = Uri.parse(origin_url);
        DownloadManager.Request request = new DownloadManager.Request(origin_uri);
        request.setDestinationInExternalFilesDir(MyApplication.getContext(), "colorv/", fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        DownloadManager manager = (DownloadManager) MyApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        long enqueue = 0;
        if (manager != null) {
            try {
                enqueue = manager.enqueue(request);
                return enqueue;
            }catch (SecurityException e) {
                // Fall back to an explicit file URI under the app's external files directory
                File externalStorage = Environment.getExternalStorageDirectory();
                File android = new File(externalStorage, "Android");
                File data = new File(android, "data");
                File packageDir = new File(data, com.blankj.utilcode.util.AppUtils.getAppPackageName());
                File files = new File(packageDir, "files");
                File colorv = new File(files, "colorv");
                File fileUri = new File(colorv, fileName);
                // Creates the parent directories only when the target file is missing, so the
                // explicit destination path exists.
                if (!fileUri.exists()) {
                    fileUri.getParentFile().mkdirs();
                }
                request.setDestinationUri(Uri.fromFile(fileUri));
                enqueue = manager.enqueue(request);
                return enqueue;
            }
        }
        return enqueue;
    }

    /**
     * Handles resources in list order and returns false at the first one that fails the root check
     * or the download; files already fetched stay on disk. An empty list returns true.
     */
    public static boolean downloadResources(List<ConfigJSONBean.Resource> _listResources){
        int total = _listResources.size();
        for (int i=0;i<total;i++){
            ConfigJSONBean.Resource resource = _listResources.get(i);
            // Plain string concatenation with no separator added, so rootDir "/r/" and path
            // "img/a.gz" give "/r/img/a.gz".
            String fullPath = AppConfig.rootDir + resource.path;
            String url = AppConfig.getUserRootDir() + resource.path;
            File file = new File(fullPath);
            if (!isInsideRoot(file)) {
                return false;
            }
            if (downloadFile(url,file,true)){
                GzipUtils.unzipGzipFile(file);
            }else {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first. The separator-terminated
     * prefix stops sibling matches: base "/r" accepts "/r/a" but rejects "/rx/a". Returns false if
     * either path cannot be resolved.
     */
    private static boolean isInsideRoot(File file) {
        try {
            String base = new File(AppConfig.rootDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Single-resource form of downloadResources. It logs the resource path, then applies the same
     * root check, overwriting download and unpack step.
     */
    public static boolean downloadResource(ConfigJSONBean.Resource resource){
        CloudLogUtil.INSTANCE.writeLine("DownloadUtil 下载resource" + resource.path);
        String fullPath = AppConfig.rootDir + resource.path;
        String url = AppConfig.getUserRootDir() + resource.path;
        File file = new File(fullPath);
        if (!isInsideRoot(file)) {
            return false;
        }
        if (downloadFile(url,file,true)){
            GzipUtils.unzipGzipFile(file);
        }else {
            return false;
        }
        return true;
    }

    /**
     * Returns without action when nothing exists at the path; otherwise it hands the file to
     * GzipUtils.unzipGzipFile.
     */
    public static void deleteFile(String localUri) {
        File local = new File(localUri);
        if (!local.exists()) {
            return;
        }
        GzipUtils.unzipGzipFile(local);
    }
}
