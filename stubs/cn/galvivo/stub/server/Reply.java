package cn.galvivo.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * An answer of the API server stand-in: the app's envelope {"state", "msg", "data"} (a refusal
 * carries its reason in msg and in data.error_msg, where the older JSON API reads it), or raw
 * bytes for files.
 */
public final class Reply {
    private static final Gson GSON = new Gson();

    final int status;
    final String contentType;
    final byte[] body;

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** A success: its msg is empty, which the screens that toast a non-empty msg skip. */
    public static Reply ok(Object data) {
        return ok(data, "");
    }

    /** A success whose msg a screen shows as the result (a toast as it closes), in Chinese. */
    public static Reply ok(Object data, String message) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("state", 200);
        envelope.addProperty("msg", message);
        envelope.add("data", toJson(data));
        return json(envelope);
    }

    public static Reply error(int state, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("error_msg", message);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("state", state);
        envelope.addProperty("msg", message);
        envelope.add("data", data);
        return json(envelope);
    }

    public static Reply json(JsonElement json) {
        return new Reply(200, "application/json; charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    public static Reply raw(int status, String contentType, byte[] body) {
        return new Reply(status, contentType, body);
    }

    /** No answer: the server closes the connection, so the client's request fails. */
    public static final Reply HANG_UP = new Reply(0, "", new byte[0]);

    public static JsonElement toJson(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        return GSON.toJsonTree(value);
    }
}
