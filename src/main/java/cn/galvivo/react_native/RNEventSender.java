/*
 * Builds the JSON events the React Native page receives, each an object with an option name and a
 * data value, and sends their text through RNBridgeModule.sendEvent. Sending goes through the
 * module's static context, so an RNBridgeModule must already exist. A JSONException is printed and
 * that event is dropped.
 */
package cn.galvivo.react_native;

import com.facebook.react.bridge.ReactContext;

import org.json.JSONException;
import org.json.JSONObject;

public class RNEventSender {

    private ReactContext reactContext;

    public RNEventSender(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    public void sendRefresh() {
        try {
            JSONObject jsonObject = new JSONObject();
            // Sends {"option":"refresh","data":{}}.
            jsonObject.put("option", "refresh");
            jsonObject.put("data", new JSONObject());
            RNBridgeModule.sendEvent(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The page's tab was tapped: {"option":"tab_click","data":{}}.
     */
    public void onTabClick() {
        send("tab_click", new JSONObject());
    }

    /**
     * {"option":"reload","data":{}}.
     */
    public void reload() {
        send("reload", new JSONObject());
    }

    /**
     * Hands the page a JSON object: {"option":"push_data","data":<data>}; text that is no JSON
     * object is sent as it is.
     */
    public void pushData(String data) {
        Object payload = data;
        try {
            if (data != null) payload = new JSONObject(data);
        } catch (JSONException e) {
            // sent as text
        }
        send("push_data", payload);
    }

    /**
     * Shared by onTabClick, reload and pushData to wrap a data value under an option name.
     */
    private void send(String option, Object data) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("option", option);
            // org.json drops a key put with a null value, so pushData(null) sends
            // {"option":"push_data"} with no data key.
            jsonObject.put("data", data);
            RNBridgeModule.sendEvent(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"option":"delete","data":{"id":...}}; a null idInServer leaves data as an empty
     * object, because org.json drops null values.
     */
    public void sendDelete(String idInServer) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("option", "delete");
            JSONObject data = new JSONObject();
            data.put("id", idInServer);
            jsonObject.put("data", data);
            RNBridgeModule.sendEvent(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
