package cn.galvivo.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request the API server stand-in received: method, path (without the leading "/"), the path
 * parameters of the matching route, the query and form parameters, the JSON body, the headers
 * (names in lower case) and the raw body. Kept by the server so tests can see what the app sent.
 */
public final class Call {
    public final String method;
    public final String path;
    public final Map<String, String> query;
    public final Map<String, String> form;
    public final JsonElement json;
    public final Map<String, String> headers;
    public final byte[] body;
    public final long time = System.currentTimeMillis();
    Map<String, String> pathParams = Collections.emptyMap();
    private final Store store;

    Call(String method, String path, String rawQuery, Map<String, List<String>> rawHeaders, byte[] body, Store store) {
        this.method = method;
        this.path = path;
        this.store = store;
        this.body = body;
        this.headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : rawHeaders.entrySet()) {
            if (e.getKey() != null && !e.getValue().isEmpty()) {
                headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
            }
        }
        this.query = parseForm(rawQuery);
        String type = headers.containsKey("content-type") ? headers.get("content-type") : "";
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            this.form = parseForm(text);
            this.json = null;
        } else if (type.startsWith("application/json")) {
            this.form = Collections.emptyMap();
            this.json = text.trim().isEmpty() ? null : JsonParser.parseString(text);
        } else if (type.startsWith("text/plain") && !text.isEmpty()) {
            // The older API's postBase64 sends its JSON text Base64-encoded.
            this.form = Collections.emptyMap();
            JsonElement decoded = null;
            try {
                decoded = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                decoded = null;
            }
            this.json = decoded;
        } else {
            this.form = Collections.emptyMap();
            this.json = null;
        }
    }

    /**
     * A parameter by name: from the path, then the query, the form and the top level of a JSON
     * object body; null when absent.
     */
    public String param(String name) {
        if (pathParams.containsKey(name)) return pathParams.get(name);
        if (query.containsKey(name)) return query.get(name);
        if (form.containsKey(name)) return form.get(name);
        if (json != null && json.isJsonObject() && json.getAsJsonObject().has(name)) {
            JsonElement value = json.getAsJsonObject().get(name);
            return value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }
        return null;
    }

    public int intParam(String name, int fallback) {
        String value = param(name);
        try {
            return value == null ? fallback : (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public JsonObject jsonObject() {
        return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    /**
     * The client's "utk" header (a JSON text with the user's id and atk), or an empty object.
     */
    public JsonObject clientInfo() {
        String utk = headers.get("utk");
        if (utk == null || utk.isEmpty() || "null".equals(utk)) return new JsonObject();
        try {
            JsonElement info = JsonParser.parseString(utk);
            return info.isJsonObject() ? info.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /**
     * The logged-in user this request is made for (by the atk of its utk header), or null.
     */
    public JsonObject user() {
        JsonObject info = clientInfo();
        return info.has("atk") ? store.userByAtk(info.get("atk").getAsString()) : null;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    @Override
    public String toString() {
        return method + " /" + path + (query.isEmpty() ? "" : " " + query) + (form.isEmpty() ? "" : " " + form)
                + (json == null ? "" : " " + json);
    }
}
