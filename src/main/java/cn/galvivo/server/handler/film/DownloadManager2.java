/*
 * Runs batches of resource downloads on a thread pool and tracks each batch's byte and file
 * progress under a generated id. startBatch registers a DownloadProgress in the shared map, then
 * submits one DownloadTask per file. Each task downloads through the inherited
 * FileDownloader.download, which reports bytes back here, and the task then reports success or
 * failure. Callers poll getProgress, isFailed and isAllFinished with the returned id, and can stop
 * a batch with cancel.
 */
package cn.galvivo.server.handler.film;

import cn.galvivo.server.bean.film.parent.ResourceFile;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager2 extends FileDownloader {
    private static DownloadManager2 instance;
    /**
     * Created together with the singleton on the first getInstance call; a cached pool, so every
     * submitted file may download on its own thread at the same time.
     */
    private static ExecutorService executorService;
    /**
     * Batch id to progress; the accessors below treat an unknown id as a no-op or a fixed default
     * answer.
     */
    private Map<String, DownloadProgress> downloadTask = new HashMap<>();

    private DownloadManager2() { }

    public static DownloadManager2 getInstance() {
        if (instance == null) {
            instance = new DownloadManager2();
            executorService = Executors.newCachedThreadPool();
        }
        return instance;
    }

    /**
     * 批量下载
     */
    public String startBatch(List<ResourceFile> files){
        // When EmptyCheckUtil reports the list empty, nothing starts and null is returned instead
        // of an id.
        if (EmptyCheckUtil.isEmptyCollection(files)) {
            return null;
        }
        // Sums declared sizes, e.g. files of 100 and 250 bytes give 350; a total of zero makes
        // getProgress fall back to counting files.
        long totalSize = 0;
        for (ResourceFile file : files) {
            totalSize += file.getSize().intValue();
        }

        //保存批量下载的任务
        String id = UUID.randomUUID().toString().replace("-", "");
        DownloadProgress progress = new DownloadProgress(id, totalSize, files.size());
        // The entry must be in the map before any task starts, or the first byte and finish
        // updates would find no progress and be dropped.
        downloadTask.put(id, progress);

        //下载
        for (ResourceFile file : files) {
            DownloadTask task = new DownloadTask(file, id);
            executorService.submit(task);
        }

        return id;
    }

    protected void addDownloadedBytes(String id, Long bytes) {
        DownloadProgress progress = downloadTask.get(id);
        if (progress != null) {
            progress.setDownloadedSize(progress.getDownloadedSize() + bytes);
        }
    }

    protected void addFinishedFile(String id, int count) {
        DownloadProgress progress = downloadTask.get(id);
        if (progress != null) {
            progress.setFinishedCount(progress.getFinishedCount() + count);
        }
    }

    protected void setFailed(String id, boolean isFailed) {
        DownloadProgress progress = downloadTask.get(id);
        if (progress != null) {
            progress.setFailed(isFailed);
        }
    }

    /**
     * Returns a fraction from 0 to 1, not a percentage: 175 of 350 bytes gives 0.5, and with no
     * sizes known 1 of 4 finished files gives 0.25; null means the id is unknown.
     */
    public Double getProgress(String id) {
        DownloadProgress progress = downloadTask.get(id);
        if (progress != null) {
            if (progress.getTotalSize() == 0) {
                return progress.getFinishedCount() * 1.0 / progress.getFileCount();
            } else {
                return progress.getDownloadedSize() * 1.0 / progress.getTotalSize();
            }
        }
        return null;
    }

    /**
     * Blank or unknown ids count as failed. A cancelled batch also ends up failed, because the
     * aborted download returns false and DownloadTask then calls setFailed.
     */
    public boolean isFailed(String id) {
        if (EmptyCheckUtil.isBlankText(id)) {
            return true;
        }

        DownloadProgress progress = downloadTask.get(id);
        if (progress != null) {
            return progress.isFailed();
        }
        return true;
    }

    /**
     * True only once every file has reported success; one failed file keeps this false for good,
     * so check isFailed as well.
     */
    public boolean isAllFinished(String id) {
        if (EmptyCheckUtil.isBlankText(id)) {
            return false;
        }

        DownloadProgress progress = downloadTask.get(id);
        if (progress != null) {
            return progress.isAllFinished();
        }
        return false;
    }

    public boolean isCancelled(String id) {
        if (EmptyCheckUtil.isBlankText(id)) {
            return false;
        }

        DownloadProgress progress = downloadTask.get(id);
        if (progress != null) {
            return progress.isCancelled();
        }
        return false;
    }

    /**
     * Only sets a flag; running downloads notice it after their next buffered chunk and delete
     * their partial file.
     */
    public void cancel(String id) {
        if (EmptyCheckUtil.isBlankText(id)) {
            return;
        }

        DownloadProgress progress = downloadTask.get(id);
        if (progress != null) {
            progress.setCancelled(true);
        }
    }

    /**
     * Passes no batch id, so no bytes are counted and cancel cannot stop this download.
     */
    public boolean download(String path, File targetFile) {
        return download(path, targetFile, null);
    }

    public class DownloadProgress {
        private String taskId;
        private Long totalSize = 0L;
        private Long downloadedSize = 0L;
        private int fileCount = 0;
        private int finishedCount = 0;
        private boolean isFailed = false;
        private boolean isCancelled = false;

        public DownloadProgress(String taskId, Long totalSize, int fileCount) {
            this.taskId = taskId;
            this.totalSize = totalSize;
            this.fileCount = fileCount;
        }

        public Long getTotalSize() {
            return totalSize;
        }

        public Long getDownloadedSize() {
            return downloadedSize;
        }

        public void setDownloadedSize(Long downloadedSize) {
            this.downloadedSize = downloadedSize;
        }

        public int getFileCount() {
            return fileCount;
        }

        public int getFinishedCount() {
            return finishedCount;
        }

        public void setFinishedCount(int finishedCount) {
            this.finishedCount = finishedCount;
        }

        public boolean isFailed() {
            return isFailed;
        }

        public void setFailed(boolean failed) {
            isFailed = failed;
        }

        public boolean isAllFinished() {
            return finishedCount == fileCount;
        }

        public boolean isCancelled() {
            return isCancelled;
        }

        public void setCancelled(boolean cancelled) {
            isCancelled = cancelled;
        }
    }
}
