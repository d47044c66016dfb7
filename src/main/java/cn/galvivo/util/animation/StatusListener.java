/*
 * Callbacks for a long-running task: a progress value, four message kinds, a polled isCancelled
 * check, and onFinish.
 */
package cn.galvivo.util.animation;

public interface StatusListener {
    void setProgress(Integer progress);

    void onWarning(String message);

    void onError(String message);

    void onSuccess(String message);

    void onInfo(String message);

    boolean isCancelled();

    void onFinish();
}
