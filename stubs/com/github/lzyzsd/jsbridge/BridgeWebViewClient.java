/*
 * Stand-in for JsBridge (com.github.lzyzsd.jsbridge, not on Maven Central): calls between a page's
 * JavaScript and native handlers, carried over the WebView's JavaScript interface.
 */
package com.github.lzyzsd.jsbridge;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Puts the page side of the bridge into each page once it has loaded, then lets the calls made before
 * that go through.
 */
public class BridgeWebViewClient extends WebViewClient {
    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        webView.onPageStarting();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.evaluateJavascript(BridgeWebView.PAGE_BRIDGE, null);
        webView.onPageReady();
    }
}
