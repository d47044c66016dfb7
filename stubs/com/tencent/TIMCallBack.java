/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): the callback of an operation with no result.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
