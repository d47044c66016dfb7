/*
 * Handles showMoreBtn: reads type and show from the page's JSON, asks the callback to show or hide
 * the more button, and replies with its result as ret.
 */
package cn.galvivo.ui.view.webview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于Webview入参方法showMoreBtn的处理, 入参为type和show
 */

public class MoreButtonHandler extends BaseJsHandler {
    private MoreButtonCallback callback;

    public MoreButtonHandler(MoreButtonCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handler(String data, com.github.lzyzsd.jsbridge.CallBackFunction callback) {
        JSONObject resp = new JSONObject();

        try {
            boolean ret = false;
            // With no callback the data is never parsed, and the page still gets ret false.
            if (this.callback != null) {
                JSONObject params = new JSONObject(data);
                // optInt and optBoolean yield 0 and false when a key is missing.
                ret = this.callback.showMoreButton(params.optInt("type"), params.optBoolean("show"));
            }
            resp.put("ret", ret);
            callback.onCallBack(resp.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface MoreButtonCallback {
        boolean showMoreButton(int type, boolean show);
    }
}
