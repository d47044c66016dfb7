/*
 * Base Runnable with a cancel flag that a run() implementation can poll to stop early.
 */
package cn.galvivo.util;

public abstract class CancellableRunnable implements Runnable {
    private boolean cancelled = false;

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
