/*
 * Answers the page's getInfo call with JSON describing the device and app: udid, manufacturer, OS
 * type and version, app version and channel. The logged-in user's server id and atk are added only
 * while the view shows a page under ApiConfig.webBaseUrl. Any exception while building the answer
 * is reported through respondError instead.
 */
package cn.galvivo.ui.view.webview;

import android.os.Build;
import android.webkit.WebView;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.ApiClient;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.AppInfoUtil;

import org.json.JSONObject;

/**
 * 用于Webview入参方法getInfo的处理
 */
public class DeviceInfoHandler extends BaseJsHandler {
    /**
     * The view whose current URL decides whether the user fields are included.
     */
    private WebView webView;

    public DeviceInfoHandler(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void handler(String data, com.github.lzyzsd.jsbridge.CallBackFunction callback) {
        JSONObject resp = new JSONObject();
        try {
            User currentUser = ApiClient.getCurrentUser();
            // 用户的id和atk只交给app自己的页面
            if (currentUser != null && DefaultWebView.isOwnPage(webView.getUrl())) {
                resp.put("id", currentUser.getIdInServer());
                resp.put("atk", currentUser.getAtk());
            }
            // Sent for every page, whether it is the app's own or not.
            resp.put("udid", AppConfig.userImageDir);
            resp.put("device_type", android.os.Build.MANUFACTURER);
            resp.put("os_type", "Android");
            resp.put("os_version", Build.VERSION.RELEASE);
            resp.put("app_version", AppInfoUtil.getVersionName());
            resp.put("channel", AppInfoUtil.getChannel());
        } catch (Exception e) {
            e.printStackTrace();
            respondError(e.getLocalizedMessage(), callback);
            return;
        }

        // Reached only when every field was put. The error path returns early, so the page gets
        // exactly one answer.
        callback.onCallBack(resp.toString());
    }
}
