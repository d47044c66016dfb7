/*
 * Runs one DownloadTask by sending a single HTTP GET and copying the body to the task's path in
 * 1024-byte chunks, recording progress and the outcome on the task. The state becomes 1 before the
 * request and 2 once a body exists. It ends at 3 when the copy completes, -2 on cancel, or -1 on a
 * blank url, a status of 400 or more, a missing body or any exception. The finally block deletes
 * the partly written file only for state -2.
 */
package cn.galvivo.net.download;

import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.HttpHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownloadWorker implements Runnable {

    private DownloadTask task;

    public DownloadWorker(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        HttpClient client = HttpHelper.getInstance().createDefaultClient();
        String url = task.getUrl();
        // A blank url fails before any folder is made or any request is sent.
        if (EmptyCheckUtil.isBlankText(url)) {
            task.setState(-1);
            task.setErrorMsg("empty url");
            return;
        }
        FileOutputStream fos = null;

        File file = new File(task.getPath());
        File parent = file.getParentFile();
        // Missing parent folders are made first, because FileOutputStream cannot create them.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            task.setState(1);
            HttpGet request = new HttpGet(url);
            HttpResponse response = client.execute(request);
            // For example, a 404 gives state -1 and errorMsg "error code: 404"; the file is never
            // opened, so nothing is written.
            if (response.getStatusLine().getStatusCode() >= 400) {
                task.setState(-1);
                task.setErrorMsg("error code: " + response.getStatusLine().getStatusCode());
                return;
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // getContentLength is negative when the server sends no length, so totalSize can
                // be -1.
                task.setTotalSize(entity.getContentLength());
                task.setState(2);

                //创建针对该文件的输入流
                BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                //使用byte数组作为中间缓冲
                byte[] buffer = new byte[1024];
                int len = 0;
                fos = new FileOutputStream(file);
                while ((len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    // Each chunk is added to the stored count, which starts at 0 from the
                    // constructor.
                    task.setDownloadedSize(task.getDownloadedSize() + len);

                    // Cancel is checked after each write, so one more chunk can land before the
                    // loop stops.
                    if (task.isCancelled()) {
                        task.setState(-2);
                        break;
                    }
                }

                fos.flush();
                //检查是否被中途终止
                if (!task.isCancelled()) {
                    task.setState(3);
                } else {
                    task.setState(-2);
                }

            } else {
                task.setState(-1);
                task.setErrorMsg("no response!");
            }


        } catch (Exception e) {
            e.printStackTrace();
            task.setState(-1);
            task.setErrorMsg(e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 已取消的任务删除未下载完的文件
            if (task.getState() == -2) {
                if (file.exists()) {
                    boolean deleted = file.delete();
                    DebugLog.print("delete file: " + file.getPath() + " " + deleted);
                }
            }
        }

    }
}
