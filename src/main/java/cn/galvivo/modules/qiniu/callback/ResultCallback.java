/*
 * Receives either a typed result, or an error code with its description.
 */
package cn.galvivo.modules.qiniu.callback;

public interface ResultCallback<T> {
    void onSuccess(T result);
    void onError(int code, String desc);
}
