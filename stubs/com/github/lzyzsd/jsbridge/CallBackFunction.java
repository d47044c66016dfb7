/*
 * Stand-in for JsBridge (com.github.lzyzsd.jsbridge, not on Maven Central): calls between a page's
 * JavaScript and native handlers, carried over the WebView's JavaScript interface.
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
