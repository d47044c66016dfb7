package cn.galvivo.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Endpoints of the API server stand-in: the share page of a user or of an item the server
 * holds (common/share), which NewShareActivity asks for before handing it to a share SDK.
 * In-app channels (15 the circle, 16 friends, 18 groups and posts) are shared here and kept in
 * the "shares" list. The phone binding endpoints are AccountRoutes' (auth/phone/*, auth/bind).
 */
public class ShareRoutes implements Routes {

    @Override
    public void register(StubServer server) {
        final Store store = server.store();
        server.route("POST", "common/share", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject data = new JsonObject();
            // Only an account with a bound phone may share.
            if (!me.has("phone_number")) {
                data.addProperty("need_bind_phone", true);
                return data;
            }
            String kind = call.param("kind");
            String id = call.param("id");
            JsonObject item = find(store, kind, id);
            if (item == null) return Reply.error(404, "分享的内容不存在");
            String channel = call.param("channel");
            data.addProperty("id", id);
            data.addProperty("kind", kind);
            data.addProperty("channel", channel);
            data.addProperty("title", text(item, "title", "name"));
            data.addProperty("desc", text(item, "desc", "description", "signature"));
            data.addProperty("url", server.baseUrl() + "share/" + kind + "/" + id);
            String picture = call.param("picture_url");
            if (picture != null) {
                // A picture (a screenshot the app uploaded) is shared as an image.
                data.addProperty("picture_url", picture);
                data.addProperty("logo_url", picture);
                data.addProperty("share_type", "image");
            } else {
                // Logos are paths on the CDN, which this server serves under cdn/.
                String logo = text(item, "logo_url", "logo_path", "icon");
                data.addProperty("logo_url", logo == null || logo.startsWith("http") ? logo : server.baseUrl() + "cdn/" + logo);
                data.addProperty("share_type", "normal");
            }
            if ("15".equals(channel) || "16".equals(channel) || "18".equals(channel)) {
                JsonObject share = call.jsonObject().deepCopy();
                share.addProperty("channel", channel);
                share.add("user_id", me.get("id"));
                store.<JsonObject>list("shares").add(share);
            }
            return data;
        });
    }

    /**
     * A user by id, or an item of the kind from the list of that name plus "s" (videos, lives,
     * topics...) that other routes keep.
     */
    private static JsonObject find(Store store, String kind, String id) {
        if (kind == null || id == null) return null;
        if ("user".equals(kind)) {
            try {
                return store.users.get(Integer.parseInt(id));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        for (Object entry : store.<Object>list(kind + "s")) {
            if (entry instanceof JsonObject && ((JsonObject) entry).has("id")
                    && ((JsonObject) entry).get("id").getAsString().equals(id)) {
                return (JsonObject) entry;
            }
        }
        return null;
    }

    private static String text(JsonObject item, String... keys) {
        for (String key : keys) {
            JsonElement value = item.get(key);
            if (value != null && value.isJsonPrimitive()) return value.getAsString();
        }
        return null;
    }
}
