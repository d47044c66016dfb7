/*
 * Builds the version 2 JSON frames sent over the socket. Requests carry a fresh UUID id plus a
 * body of action and data, while responses echo the request id with status 200 and have no body.
 * On a JSONException the error is printed and the partly filled object is still returned as text.
 */
package cn.galvivo.util.service.socket;

import cn.galvivo.util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePacket {
    public static String buildRequest(String action, JSONObject data) {
        JSONObject root = new JSONObject();
        try {
            root.put("version", 2);
            root.put("type", "request");
            root.put("id", AppUtil.getUUID());
            JSONObject body = new JSONObject();
            body.put("action", action);
            body.put("data", data);
            root.put("body", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root.toString();
    }

    public static String buildResponse(String requestId) {
        JSONObject root = new JSONObject();
        try {
            root.put("version", 2);
            root.put("type", "response");
            root.put("id", requestId);
            root.put("status", 200);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root.toString();
    }
}
