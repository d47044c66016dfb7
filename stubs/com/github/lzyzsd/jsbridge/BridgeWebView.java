/*
 * Stand-in for JsBridge (com.github.lzyzsd.jsbridge, not on Maven Central): calls between a page's
 * JavaScript and native handlers, carried over the WebView's JavaScript interface.
 */
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Native handlers are registered by name; the page calls them through window.WebViewJavascriptBridge
 * and gets their answer in its callback. callHandler calls a handler the page registered, and hands
 * its answer to the CallBackFunction. Calls made before the page side is ready wait for it.
 */
public class BridgeWebView extends WebView {
    static final String NATIVE_NAME = "WebViewJavascriptBridgeNative";
    static final String PAGE_BRIDGE = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var n=window." + NATIVE_NAME + ",h={},cbs={},seq=0;"
            + "function str(d){return typeof d==='string'?d:JSON.stringify(d);}"
            + "window.WebViewJavascriptBridge={"
            + "init:function(f){h._default=f;},"
            + "registerHandler:function(name,f){h[name]=f;},"
            + "callHandler:function(name,data,cb){var id=null;if(cb){id='js_cb_'+(++seq);cbs[id]=cb;}n.callHandler(name,str(data),id);},"
            + "send:function(data,cb){this.callHandler(null,data,cb);},"
            + "_handleResponseFromNative:function(id,data){var cb=cbs[id];delete cbs[id];if(cb)cb(data);},"
            + "_handleMessageFromNative:function(m){var f=h[m.handlerName]||h._default;"
            + "var r=function(d){if(m.callbackId)n.respond(m.callbackId,str(d));};if(f)f(m.data,r);else r('');}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');document.dispatchEvent(e);})();";

    private final Map<String, BridgeHandler> messageHandlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private final List<String> startupMessages = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean pageReady;
    private long uniqueId;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeSide(), NATIVE_NAME);
        setWebViewClient(generateBridgeWebViewClient());
    }

    protected BridgeWebViewClient generateBridgeWebViewClient() {
        return new BridgeWebViewClient(this);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            messageHandlers.put(handlerName, handler);
        }
    }

    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
            if (callBack != null) {
                String callbackId = "java_cb_" + (++uniqueId) + "_" + System.currentTimeMillis();
                responseCallbacks.put(callbackId, callBack);
                message.put("callbackId", callbackId);
            }
        } catch (org.json.JSONException e) {
            return;
        }
        String script = "WebViewJavascriptBridge._handleMessageFromNative(" + message + ");";
        if (pageReady) {
            evaluateJavascript(script, null);
        } else {
            startupMessages.add(script);
        }
    }

    void onPageStarting() {
        pageReady = false;
    }

    void onPageReady() {
        pageReady = true;
        for (String script : startupMessages) {
            evaluateJavascript(script, null);
        }
        startupMessages.clear();
    }

    private void dispatchFromPage(String handlerName, String data, final String callbackId) {
        BridgeHandler handler = handlerName == null ? null : messageHandlers.get(handlerName);
        CallBackFunction respond = new CallBackFunction() {
            @Override
            public void onCallBack(String answer) {
                if (callbackId != null) {
                    evaluateJavascript("WebViewJavascriptBridge._handleResponseFromNative("
                            + JSONObject.quote(callbackId) + "," + JSONObject.quote(answer == null ? "" : answer) + ");", null);
                }
            }
        };
        if (handler != null) {
            handler.handler(data, respond);
        } else {
            respond.onCallBack("");
        }
    }

    /**
     * What the page calls; the calls arrive off the main thread and are handed to it.
     */
    private class NativeSide {
        @JavascriptInterface
        public void callHandler(final String handlerName, final String data, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchFromPage(handlerName, data, callbackId);
                }
            });
        }

        @JavascriptInterface
        public void respond(final String callbackId, final String data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CallBackFunction callBack = responseCallbacks.remove(callbackId);
                    if (callBack != null) {
                        callBack.onCallBack(data);
                    }
                }
            });
        }
    }
}
