/*
 * Handles openNativePage: parses the page's JSON, passes the whole object to the callback, and
 * replies with ret set to the callback's answer.
 */
package cn.galvivo.ui.view.webview;

import org.json.JSONObject;

/**
 * 用于Webview入参方法openNativePage的处理
 */
public class OpenPageHandler extends BaseJsHandler {
    private OpenPageCallback callback;

    public OpenPageHandler(OpenPageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handler(String data, com.github.lzyzsd.jsbridge.CallBackFunction callback) {
        JSONObject resp = new JSONObject();
        // Unlike MoreButtonHandler, the data is parsed even when no callback is set, so malformed
        // JSON always gets an error reply.
        try {
            JSONObject params = new JSONObject(data);
            boolean ret = false;
            if (this.callback != null) {
                ret = this.callback.handleOpenPage(params);
            }
            resp.put("ret", ret);
        } catch (Exception e) {
            e.printStackTrace();
            respondError(e.getLocalizedMessage(), callback);
            return;
        }

        callback.onCallBack(resp.toString());
    }

    public interface OpenPageCallback {
        boolean handleOpenPage(JSONObject data);
    }
}
