/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): the callback of an operation that hands back a value.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public interface TIMValueCallBack<T> {
    void onError(int code, String desc);

    void onSuccess(T t);
}
