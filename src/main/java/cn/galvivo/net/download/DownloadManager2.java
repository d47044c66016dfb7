package cn.galvivo.net.download;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager2 {

    private Map<String, DownloadTask> tasks;

    private static DownloadManager2 instance;
    private static ExecutorService executor = Executors.newFixedThreadPool(5);

    private DownloadManager2() {
    }

    public static DownloadManager2 getInstance() {
        if (instance == null) {
            instance = new DownloadManager2();
        }
        return instance;
    }

    private Map<String, DownloadTask> getTasks() {
        if (tasks == null) {
            tasks = new ConcurrentHashMap<>();
        }

        return tasks;
    }

    /**
     * Runs the task on a new thread instead of the shared pool. An existing task with the same key
     * is reused only while in state 0, 1 or 2; in any other state, including 3, it is replaced and
     * downloaded again.
     */
    public DownloadTask startTask(DownloadTask task) {
        String key = task.getKey();
        if (getTasks().keySet().contains(key)) {
            // 正在下载中的任务直接返回
            int state = getTasks().get(key).getState();
            if (state == 0 || state == 1 || state == 2) {
                return getTasks().get(key);
            }
        }
        getTasks().put(key, task);
        DownloadWorker worker = new DownloadWorker(task);
        Thread t = new Thread(worker);
        t.start();
        return task;
    }

    /**
     * Workers run on a fixed pool of five threads, and further ones queue. A task with the same
     * key in state 0, 1 or 2 is returned as is; one in state 3 is returned as is unless
     * forceDownload is set, so a finished file is not fetched again unless asked.
     */
    public synchronized DownloadTask submitTask(DownloadTask task, boolean forceDownload) {
        String key = task.getKey();
        if (getTasks().keySet().contains(key)) {

            // 正在下载或已完成的任务直接返回
            int state = getTasks().get(key).getState();
            if (state == 0 || state == 1 || state == 2 ||
                    (state == 3 && !forceDownload)) {
                return getTasks().get(key);
            }
        }
        getTasks().put(key, task);
        DownloadWorker worker = new DownloadWorker(task);
        executor.execute(worker);
        return task;
    }

    /**
     * Only forgets the tasks; workers already running keep going.
     */
    public void clearTasks() {
        getTasks().clear();
    }
}
