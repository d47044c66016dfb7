/*
 * Base for JS bridge handlers. It gives them one way to answer a call with an error, as JSON
 * carrying error_message and error_code.
 */
package cn.galvivo.ui.view.webview;

import com.github.lzyzsd.jsbridge.BridgeHandler;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsHandler implements BridgeHandler {
    protected void respondError(String message, int errorCode, com.github.lzyzsd.jsbridge.CallBackFunction callback) {
        JSONObject resp = new JSONObject();
        try {
            // A null message falls back to a fixed default text, so error_message is always
            // present.
            if (message != null) {
                resp.put("error_message", message);
            } else {
                resp.put("error_message", "出错了");
            }
            resp.put("error_code", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no callback the JSON is still built, but nothing is sent.
        if (callback != null) {
            callback.onCallBack(resp.toString());
        }
    }

    /**
     * error_code is 0 whenever the caller gives none.
     */
    protected void respondError(String message, com.github.lzyzsd.jsbridge.CallBackFunction callback) {
        respondError(message, 0, callback);
    }

    protected void respondError(com.github.lzyzsd.jsbridge.CallBackFunction callback) {
        respondError(null, 0, callback);
    }
}
