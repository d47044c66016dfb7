/*
 * Stand-in for the Tencent QQ connect SDK (com.tencent.tauth): the callback of a QQ login or
 * share (see Tencent).
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
