/*
 * Downloads one batch file on a pool thread and reports the outcome to the DownloadManager2 batch
 * named by sessionId.
 */
package cn.galvivo.server.handler.film;

import cn.galvivo.server.bean.film.parent.ResourceFile;

public class DownloadTask extends Thread {
    private ResourceFile resource;
    private String sessionId;

    public DownloadTask(ResourceFile resource, String sessionId) {
        this.resource = resource;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        super.run();

        if (resource != null) {
            boolean isSuccess = DownloadManager2.getInstance()
                    .download(resource.getPath(), sessionId, resource.isGzipFile());
            // Locks the same manager instance that FileDownloader.download synchronizes on while
            // counting bytes; a failed file is marked failed and never counted as finished.
            synchronized (DownloadManager2.getInstance()) {
                if (!isSuccess) {
                    DownloadManager2.getInstance().setFailed(sessionId, true);
                    return;
                }
                DownloadManager2.getInstance().addFinishedFile(sessionId, 1);
            }
        }
    }
}
