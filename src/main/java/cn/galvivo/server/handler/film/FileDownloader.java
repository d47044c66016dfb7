/*
 * Base for the film resource handlers: decides whether a local file is stale by age and MD5
 * against a server etag, and fetches files over HTTP into AppConfig.rootDir. The short-path
 * download builds the URL from AppConfig.getUserRootDir, optionally adding .gz and unpacking. All
 * overloads end in the five-argument download, which retries timeouts and, given a batch id,
 * reports bytes to DownloadManager2 and stops on its cancel flag.
 */
package cn.galvivo.server.handler.film;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.GzipUtils;
import cn.galvivo.util.HttpHelper;
import cn.galvivo.util.IoUtil;
import cn.galvivo.util.Md5Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class FileDownloader {

    /**
     * Protected so subclasses can supply another client; download requests it with 5 * 1000 as the
     * connection timeout.
     */
    protected HttpClient createHttpClient(int connectionTimeout) {
        return HttpHelper.getInstance().createClient(connectionTimeout);
    }

    /**
     * A blank path or etag means no download. Example: a file modified 30 minutes ago is kept
     * without hashing, while one modified two hours ago is re-fetched only if its MD5 differs from
     * etag.
     */
    public boolean needsDownload(String path, String etag) {

        if (EmptyCheckUtil.isBlankText(path) || EmptyCheckUtil.isBlankText(etag))
            return false;
        // 先查本地资源目录，不存在再按原路径查找
        File file = new File(AppConfig.rootDir + path);

        if (!file.exists()) {
            // Falls back to path as given, so an absolute path to an existing file also counts as
            // present.
            file = new File(path);
            if (!file.exists()) {
                return true;
            }
        }

        // 一个小时内不比对md5
        if (System.currentTimeMillis() - file.lastModified() < 60 * 60 * 1000) {
            return false;
        }

        boolean ok = Md5Util.fileMd5(file.getPath()).equals(etag);
        DebugLog.print("need download: "+ (!ok) +", "+ path);
        return !ok;

    }

    /**
     * 根据短路径下载文件资源
     * @param path
     * @param gzip  gzip文件
     */
    public boolean download(String path, String id, boolean gzip) {
        DebugLog.print("download: " + path);
        if (gzip) {
            // 下载gzip文件并解压
            String url = AppConfig.getUserRootDir() + path + ".gz";
            String filePath = AppConfig.rootDir + path + ".gz";
            File file = new File(filePath);
            boolean ok = download(url, file, id);
            if (!ok) {
                return false;
            }
            return GzipUtils.unzipGzipFile(file);

        } else {
            String url = AppConfig.getUserRootDir() + path;
            String filePath = AppConfig.rootDir + path;
            return download(url, new File(filePath), id);
        }
    }

    public boolean download(String url, File path, String id) {
        return download(url, path, id, 1);
    }

    private boolean download(String url, File path, String id, int errorCount) {
        return download(url, path, id, errorCount, null);
    }

    // 下载进度回调, 进度为百分比
    public interface ProgressListener{
        public void onProgress(int progress);
    }

    /**
     * 下载文件, 超时后重试, errorCount超过10次放弃
     *
     * @param path 本地完整路径
     */
    public boolean download(String url, File path, String id, int errorCount, ProgressListener progressListener) {
        // The count starts at 1, so attempts 1 through 10 run and the eleventh call gives up: one
        // file gets at most ten tries.
        if (errorCount > 10) {
            return false;
        }
        HttpResponse response = null;

        // Each attempt starts from an empty target: an old file is deleted, otherwise the target
        // is handed to FileUtil.INS.makeDirs.
        if (path.exists())
            path.delete();
        else
            FileUtil.INS.makeDirs(path);

        FileOutputStream stream = null;
        try {

            DebugLog.print("download start: " + url);
            HttpGet get = new HttpGet(url);
            HttpClient httpClient = createHttpClient(5 * 1000);

            response = httpClient.execute(get);

            int statusCode = response.getStatusLine().getStatusCode();
            // HTTP error statuses fail at once, with no retry.
            if (statusCode >= 400) {
                DebugLog.print("---------------------------download fail: " + statusCode + ": " + url);
                return false;
            }

            BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());

            long contentLength = response.getEntity().getContentLength();
            int total = 0;
            byte[] buffer = new byte[1024];
            int count;
            stream = new FileOutputStream(path);

            while ((count = bis.read(buffer)) != -1) {
                stream.write(buffer, 0, count);
                // When called through DownloadManager2 this is the manager singleton, the same
                // lock DownloadTask takes, so byte counts and status flags change one thread at a
                // time.
                synchronized (this) {
                    if (EmptyCheckUtil.hasText(id)) {
                        DownloadManager2.getInstance().addDownloadedBytes(id, Long.valueOf(count));
                        // Cancellation is seen between 1024-byte chunks; the partial file is
                        // removed, and false makes DownloadTask mark the batch failed.
                        if (DownloadManager2.getInstance().isCancelled(id)) {
                            DebugLog.print("download break: " + url);
                            IoUtil.closeQuietly(stream);
                            path.delete();
                            return false;
                        }
                    }
                    if (progressListener != null) {
                        total += count;
                        // Whole percent of contentLength, e.g. 512 of 2048 bytes reports 25.
                        progressListener.onProgress((int) (total * 100.0f / contentLength));
                    }
                }
            }
            DebugLog.print("download success: " + url);
            return true;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            DebugLog.print("socket timeout: " + url);
            // 下载重连
            IoUtil.closeQuietly(stream);
            path.delete();
            return download(url, path, id, errorCount + 1);
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            DebugLog.print("connect timeout: " + url);
            // 下载重连
            IoUtil.closeQuietly(stream);
            path.delete();
            return download(url, path, id, errorCount + 1);
        } catch (IOException e) {
            e.printStackTrace();
            IoUtil.closeQuietly(stream);
            path.delete();
        } finally {
            IoUtil.closeQuietly(stream);
        }
        return false;
    }
}
