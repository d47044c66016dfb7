/*
 * Holds one download's url, target path, sizes, state, error text and cancel flag. The state, size
 * and error setters are protected, so only code in this package, such as DownloadWorker, writes
 * them while the download runs. Callers outside can read the values and can only raise the cancel
 * flag, which the worker checks between chunks.
 */
package cn.galvivo.net.download;

import cn.galvivo.util.Md5Util;

public class DownloadTask {

    private String key;
    private String url;
    private String path;
    private Long totalSize;
    private Long downloadedSize;
    // 0 未开始, 1 请求中, 2 下载中, 3 已完成, -1 出错, -2 已取消
    private int state;

    private String errorMsg;

    private boolean cancelled;

    public DownloadTask(String url, String path) {
        this.url = url;
        this.path = path;
        // The url and path are joined before being passed to Md5Util.md5, so the same url saved to
        // two paths gives two different keys.
        this.key = Md5Util.md5(url + path);
        this.totalSize = 0L;
        this.downloadedSize = 0L;
        this.state = 0;
        this.cancelled = false;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getKey() {
        return key;
    }

    public Long getTotalSize() {
        return totalSize;
    }

    protected void setTotalSize(Long fileLength) {
        this.totalSize = fileLength;
    }

    public int getState() {
        return state;
    }

    protected void setState(int state) {
        this.state = state;
    }

    public Long getDownloadedSize() {
        return downloadedSize;
    }

    protected void setDownloadedSize(Long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    protected void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
