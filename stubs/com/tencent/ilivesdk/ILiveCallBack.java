/*
 * Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk): the result callback of its calls.
 * The stand-ins call it on the main thread, as the SDK does.
 */
package com.tencent.ilivesdk;

public interface ILiveCallBack<T> {
    void onSuccess(T data);

    void onError(String module, int errCode, String errMsg);
}
