/*
 * Callbacks that report the lifecycle of a task named by a string id: start, progress, waiting,
 * failure and completion.
 */
package cn.galvivo.modules.main.callback;

public interface ActionListener {
    void onStarted(String id);

    void onProgress(String id,int progress);

    void onFailed(String id,String message);

    void onCompleted(String id);

    void onWaiting(String id);
}
