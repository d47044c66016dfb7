/*
 * Callback contract reporting an operation's outcome as a success flag with a message, and a
 * separate readiness signal.
 */
package cn.galvivo.modules.av.callback;

public interface LiveEventListener {
    void onResult(boolean isOk,String msg);
    void onReady();
}
