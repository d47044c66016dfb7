/*
 * WebView used by the app's pages. It registers the JS bridge handlers, passes page events on to a
 * WebCallback, and decides which loads carry the user's credentials. loadUrl attaches the utk
 * header only for addresses under ApiConfig.webBaseUrl, and the bridge client logs each request
 * while masking that header's value. Several handlers receive this view and call back into it to
 * open native pages, toggle a more button, change text zoom or switch to a hardware layer. The
 * view starts on a software layer until a page calls setLayerTypeHardware.
 */
package cn.galvivo.ui.view.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import cn.galvivo.consts.ApiConfig;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.ApiClient;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.DebugLog;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对WebView的封装
 */
public class DefaultWebView extends BaseWebView implements OpenPageHandler.OpenPageCallback,
        HardwareLayerHandler.HardwareLayerCallback, TextSizeHandler.TextSizeCallback,
        MoreButtonHandler.MoreButtonCallback {

    /**
     * Null until setCallback is called. Every forward checks for null, so earlier events are
     * dropped and JS calls that depend on it answer false.
     */
    private WebCallback callback;

    public DefaultWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Software rendering by default; setHardwareLayer is the only place here that switches to
        // hardware.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public DefaultWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public DefaultWebView(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public WebCallback getCallback() {
        return callback;
    }

    public void setCallback(WebCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void registerHandlers() {
        // Each name is the method a page calls through the bridge. Handlers built with this call
        // back into this view, and DeviceInfoHandler reads its current URL.
        registerHandler("getInfo", new DeviceInfoHandler(this));
        registerHandler("getLocation", new LocationHandler());
        registerHandler("openNativePage", new OpenPageHandler(this));
        registerHandler("showMoreBtn", new MoreButtonHandler(this));
        registerHandler("setTextSize", new TextSizeHandler(this));
        registerHandler("setLayerTypeHardware", new HardwareLayerHandler(this));
        registerHandler("saveImage", new SaveImageHandler());
    }

    @Override
    protected void onTitleReceived(String title) {
        if (callback != null) {
            callback.onTitleReceived(title);
        }
    }

    @Override
    protected void onProgressChanged(int newProgress) {
        if (callback != null) {
            callback.onProgressChanged(newProgress);
        }
    }

    /**
     * Builds a single utk header whose value is a JSON object. id and atk come from the logged-in
     * user when present, udid from AppConfig.userImageDir, and webview_ver is always 0. With no
     * user and no image dir, the header holds only webview_ver.
     */
    public Map<String, String> getDefaultHeaders() {
        Map<String, String> extraHeaders = new HashMap<>();
        JSONObject json = new JSONObject();
        try {
            User currentUser = ApiClient.getCurrentUser();
            if (currentUser != null) {
                Integer id = currentUser.getUserId();
                if (id != null) {
                    json.put("id", String.valueOf(id));
                }
                String atk = currentUser.getAtk();
                if (atk != null) {
                    json.put("atk", atk);
                }
            }
            if (AppConfig.userImageDir != null) {
                json.put("udid", AppConfig.userImageDir);
            }
            json.put("webview_ver", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        extraHeaders.put("utk", json.toString());
        return extraHeaders;
    }

    /**
     * Whether the url is one of the app's own pages (under ApiConfig.webBaseUrl), the only pages
     * given the user's atk (the utk header, getInfo).
     */
    static boolean isOwnPage(String url) {
        return url != null && url.startsWith(ApiConfig.webBaseUrl);
    }

    @Override
    public void loadUrl(String url) {
        // A null URL or one outside webBaseUrl gets an empty header map, so such pages are loaded
        // without the utk header.
        super.loadUrl(url, isOwnPage(url) ? getDefaultHeaders() : new HashMap<String, String>());
    }

    private void setWebViewTextSize(int percentage) {
        if (getSettings() != null) {
            getSettings().setTextZoom(percentage);
        }
    }

    @Override
    public boolean handleOpenPage(JSONObject data) {
        boolean ret = false;
        if (callback != null) {
            // The result goes back to the page as ret, so false also covers the case where no
            // callback is set.
            ret = callback.openNativePage(data);
        }
        return ret;
    }

    @Override
    public boolean setTextSize(int percent) {
        // percent goes straight to setTextZoom, so 120 renders text at 120% of normal size. The
        // page always gets ret true.
        setWebViewTextSize(percent);
        return true;
    }

    @Override
    public boolean showMoreButton(int type, boolean show) {
        boolean ret = false;
        if (callback != null) {
            ret = callback.showMoreButton(type, show);
        }
        return ret;
    }

    @Override
    public void setHardwareLayer() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * JS调用native页面的回调
     */
    public interface WebCallback {
        /**
         * Returns whether the native side handled the request; the value is sent back to the page.
         */
        boolean openNativePage(JSONObject data);

        void onTitleReceived(String title);

        void onProgressChanged(int newProgress);

        /**
         * Called after the bridge client's own error handling, from both the URL-based and the
         * request-based error callbacks.
         */
        void onReceivedError(WebView view);

        boolean showMoreButton(int type, boolean show);
    }

    /**
     * Leaves only openNativePage to implement. The other events are ignored and showMoreButton
     * answers false.
     */
    public static abstract class EmptyWebCallback implements WebCallback {

        @Override
        public void onProgressChanged(int newProgress) {
        }

        @Override
        public boolean showMoreButton(int type, boolean show) {
            return false;
        }

        @Override
        public void onReceivedError(WebView view) {

        }

        @Override
        public void onTitleReceived(String title) {
        }
    }

    @Override
    protected BridgeWebViewClient generateBridgeWebViewClient() {
        // Supplies BridgeClient so that load errors reach the WebCallback and requests are logged.
        return new BridgeClient(this);
    }

    class BridgeClient extends BridgeWebViewClient {
        public BridgeClient(BridgeWebView view) {
            super(view);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Calling super first keeps the bridge's default error handling ahead of the callback.
            super.onReceivedError(view, request, error);
            if (callback != null) {
                callback.onReceivedError(view);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (callback != null) {
                callback.onReceivedError(view);
            }
        }

        /**
         * Request-based variant, available from Lollipop. It only logs and always returns the
         * bridge client's result, so nothing is intercepted here.
         */
        @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            DebugLog.print(("web view request url: " + request.getUrl()));
            DebugLog.print(("web view request url: " + request.getMethod()));
            Map<String, String> headers = request.getRequestHeaders();
            // A missing or empty header map skips the header block.
            if (headers != null && headers.size() > 0) {
                DebugLog.print("web view headers start-----------");
                for (String name : headers.keySet()) {
                    // utk中带有用户atk, 不输出其值
                    String value = "utk".equalsIgnoreCase(name) ? "***" : headers.get(name);
                    DebugLog.print(("web view header " + name + ": " + value));
                }
                DebugLog.print("web view headers end-----------");
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // URL-only variant: no headers are available here, so only the URL is logged.
            DebugLog.print(("web view request url: " + url));
            return super.shouldInterceptRequest(view, url);
        }
    }
}
