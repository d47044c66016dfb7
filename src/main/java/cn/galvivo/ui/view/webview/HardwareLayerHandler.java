/*
 * Handles setLayerTypeHardware by switching the given view to a hardware layer and answering the
 * page with ret true; the request data is ignored.
 */
package cn.galvivo.ui.view.webview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于Webview入参方法setLayerTypeHardware的处理
 */

public class HardwareLayerHandler extends BaseJsHandler {
    private HardwareLayerCallback callback;

    public HardwareLayerHandler(HardwareLayerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handler(String data, com.github.lzyzsd.jsbridge.CallBackFunction callback) {
        JSONObject resp = new JSONObject();

        try {
            // The layer changes before the reply is built, so ret true is sent only after the
            // switch.
            this.callback.setHardwareLayer();
            resp.put("ret", true);
        } catch (JSONException e) {
            e.printStackTrace();
            // respondError replaces the normal reply, and the return prevents a second answer.
            respondError(e.getLocalizedMessage(), callback);
            return;
        }

        callback.onCallBack(resp.toString());
    }

    public interface HardwareLayerCallback {
        void setHardwareLayer();
    }
}
