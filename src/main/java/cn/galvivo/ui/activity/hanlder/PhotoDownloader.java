/*
 * Downloads photo files on a fixed thread pool and reports per-photo progress to one listener.
 * progressMap is shared by callers and worker threads. A photo that is present in it is in flight,
 * its value is the last percent reported, and finishing or failing removes it. Because download
 * queues a photo only when it is absent, repeated requests for a photo in flight are ignored.
 * Listener callbacks run on the worker threads, not the UI thread.
 */
package cn.galvivo.ui.activity.hanlder;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.HttpHelper;
import cn.galvivo.util.Md5Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * 多线程图片下载器
 */
public class PhotoDownloader {

    private ExecutorService executor;
    private Map<Photo, Integer> progressMap;
    private DownloadListener2 listener;

    public PhotoDownloader() {
        this(3);
    }

    /**
     * A thread count of zero or less falls back to 3, the same as the no-argument constructor.
     */
    public PhotoDownloader(int threadCount) {
        if (threadCount <= 0) {
            threadCount = 3;
        }
        executor = Executors.newFixedThreadPool(threadCount);
        progressMap = new ConcurrentHashMap<>();
    }

    public void downloadAll(List<Photo> list) {
        for (Photo photo : list) {
            download(photo);
        }
    }

    public void download(final Photo photo) {
        if (markDownloading(photo)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    doDownload(photo);
                }
            });
        }
    }

    /**
     * True from the moment a photo is queued until it finishes or fails, including while it waits
     * for a free thread.
     */
    public boolean isDownloading(Photo photo) {
        return progressMap.containsKey(photo);
    }

    /**
     * Returns 0 both for a queued photo that has not started and for one that is not tracked at
     * all.
     */
    public int getProgress(Photo photo) {
        Integer value = progressMap.get(photo);
        return (value == null ? 0 : value);
    }

    /**
     * Queues a photo only if it is not already tracked, starting it at 0 percent.
     */
    private boolean markDownloading(Photo photo) {
        if (!progressMap.containsKey(photo)) {
            progressMap.put(photo, 0);
            return true;
        }
        return false;
    }

    private boolean unmarkDownloading(Photo photo) {
        progressMap.remove(photo);
        return true;
    }

    /**
     * A local file that is not empty and whose MD5 equals photoEtag counts as already downloaded
     * and completes without a request. Otherwise the file is fetched from the user root with the
     * same relative path and written over the local copy.
     */
    private boolean doDownload(Photo photo) {
        String path = AppConfig.rootDir + photo.getPhotoPath();
        File file = new File(path);
        boolean exists = (file.exists() && file.length() > 0);
        if (exists) {
            String md5 = Md5Util.fileMd5(path);
            exists = md5.equals(photo.getPhotoEtag());
        }
        if (exists) {
            finishDownload(photo);
            return true;
        }
        String rawPath = AppConfig.getUserRootDir() + photo.getPhotoPath();

        FileUtil.mkParentDir(path);
        FileOutputStream out = null;
        try {
            long progress = 0;
            HttpGet httpGet = new HttpGet(rawPath);
            HttpResponse response = HttpHelper.getInstance().createDefaultClient().execute(httpGet);
            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            // Only a 2xx response with a body is saved. Any other status reports failure, and the
            // method still returns true.
            if (entity != null && statusCode >= 200 && statusCode < 300) {
                long totalSize = entity.getContentLength();
                BufferedInputStream in = new BufferedInputStream(entity.getContent());
                byte[] buffer = new byte[1024];
                out = new FileOutputStream(path);
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // The percent is worked out from the content length. For example, 512 of 2048
                    // bytes gives 25. It is reported after every chunk of up to 1024 bytes.
                    int percent = (int) (100L * progress / totalSize);
                    updateProgress(photo, percent);
                }
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finishDownload(photo);
                return true;
            } else {
                failDownload(photo, MyApplication.getResString(R.string.download_failed));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            failDownload(photo, MyApplication.getResString(R.string.download_failed));
            return false;
        }
    }

    private void updateProgress(Photo photo, int progress) {
        progressMap.put(photo, progress);
        if (listener != null) {
            listener.onDownloadProgress(photo, progress);
        }
    }

    private void finishDownload(Photo photo) {
        unmarkDownloading(photo);
        if (listener != null) {
            listener.onDownloadComplete(photo);
        }
    }

    private void failDownload(Photo photo, String error) {
        unmarkDownloading(photo);
        if (listener != null) {
            // The listener receives a fixed resource message as its error text.
            listener.onDownloadFailed(photo,
                    MyApplication.getResString(R.string.download_result_fail_res));
        }
    }

    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }

    public interface DownloadListener2 {
        void onDownloadComplete(Photo photo);

        void onDownloadProgress(Photo photo, int percent);

        void onDownloadFailed(Photo photo, String error);
    }
}
