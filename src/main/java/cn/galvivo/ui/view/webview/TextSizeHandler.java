/*
 * Handles setTextSize: reads percent from the page's JSON, passes it to the callback, and replies
 * with the result as ret.
 */
package cn.galvivo.ui.view.webview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于Webview入参方法setTextSize的处理, 入参为percent: 百分比
 */
public class TextSizeHandler extends BaseJsHandler {
    private TextSizeCallback callback;

    public TextSizeHandler(TextSizeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handler(String data, com.github.lzyzsd.jsbridge.CallBackFunction callback) {
        JSONObject resp = new JSONObject();

        try {
            boolean ret = false;
            // With no callback the data isn't parsed, and the reply is ret false.
            if (this.callback != null) {
                JSONObject params = new JSONObject(data);
                // A missing percent becomes 0 through optInt and is still passed on.
                ret = this.callback.setTextSize(params.optInt("percent"));
            }
            resp.put("ret", ret);
            callback.onCallBack(resp.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface TextSizeCallback {
        boolean setTextSize(int percent);
    }
}
