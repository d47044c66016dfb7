package cn.galvivo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * P08's endpoints of the API server stand-in (the older screens): profile visits and the visitor
 * list, the blacklist. Everything is kept in the store's lists ("visits", "blacklist") and
 * answered from them.
 */
public class P08Routes implements Routes {

    @Override
    public void register(StubServer server) {
        final Store store = server.store();

        // A profile visit: who looked at whom, and when.
        server.route("GET", "v1/user/{user_id}/visit_by", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject visited = user(store, call.param("user_id"));
            if (visited == null) return Reply.error(404, "用户不存在");
            JsonObject visit = new JsonObject();
            visit.add("visitor", me.get("id"));
            visit.add("visited", visited.get("id"));
            visit.addProperty("time", call.time);
            store.<JsonObject>list("visits").add(visit);
            return new JsonObject();
        });
        // My visitors, newest first, grouped by day; a user who is not VIP is asked to buy it
        // (buy_vip 1), which the screen shows over the list.
        server.route("GET", "v3/user/visitor", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            int page = Math.max(1, call.intParam("page", 1));
            int length = Math.max(1, call.intParam("length", 10));
            int myId = me.get("id").getAsInt();
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            // the last visit of each visitor, and how often each came
            Map<Integer, JsonObject> last = new LinkedHashMap<>();
            Map<Integer, Integer> counts = new LinkedHashMap<>();
            List<JsonObject> visits = new ArrayList<>(store.<JsonObject>list("visits"));
            int todayCount = 0;
            for (int i = visits.size() - 1; i >= 0; i--) {
                JsonObject visit = visits.get(i);
                if (visit.get("visited").getAsInt() != myId) continue;
                int visitor = visit.get("visitor").getAsInt();
                if (!last.containsKey(visitor)) last.put(visitor, visit);
                counts.merge(visitor, 1, Integer::sum);
                if (day(visit).equals(today)) todayCount++;
            }
            List<Integer> visitors = new ArrayList<>(last.keySet());
            JsonArray avatars = new JsonArray();
            JsonArray groups = new JsonArray();
            JsonObject group = null;
            for (int i = (page - 1) * length; i < Math.min(visitors.size(), page * length); i++) {
                int visitor = visitors.get(i);
                JsonObject user = store.users.get(visitor);
                if (user == null) continue;
                JsonObject visit = last.get(visitor);
                if (group == null || !group.get("visit_date").getAsString().equals(day(visit))) {
                    group = new JsonObject();
                    group.addProperty("visit_date", day(visit));
                    group.addProperty("count", 0);
                    group.add("users", new JsonArray());
                    groups.add(group);
                }
                group.addProperty("count", group.get("count").getAsInt() + 1);
                JsonObject info = new JsonObject();
                info.addProperty("user_id", visitor);
                info.add("user_name", user.get("name"));
                info.add("icon", user.get("icon"));
                info.addProperty("gender", text(user, "gender", "female"));
                info.addProperty("location", text(user, "location", ""));
                JsonObject entry = new JsonObject();
                entry.addProperty("visit_count", counts.get(visitor));
                entry.addProperty("visit_time", new SimpleDateFormat("HH:mm").format(new Date(visit.get("time").getAsLong())));
                entry.add("user", info);
                group.getAsJsonArray("users").add(entry);
            }
            for (int i = 0; i < Math.min(3, visitors.size()); i++) {
                JsonObject user = store.users.get(visitors.get(i));
                if (user == null) continue;
                JsonObject avatar = new JsonObject();
                avatar.add("idInServer", user.get("id"));
                avatar.add("name", user.get("name"));
                avatar.add("icon", user.get("icon"));
                avatars.add(avatar);
            }
            JsonObject data = new JsonObject();
            data.addProperty("total_visitor_count", visitors.size());
            data.addProperty("today_visitor_count", todayCount);
            data.addProperty("buy_vip", "0".equals(text(me, "vip", "0")) ? 1 : 0);
            data.add("visitor_list", avatars);
            data.add("visitor_group", groups);
            return data;
        });

        // A user's page of works: the published videos (newest first, paged by video_seq), or with
        // only_users 1 the users the user follows.
        server.route("GET", "v1/user/{user_id}/lives_groups_videos", call -> {
            JsonObject owner = user(store, call.param("user_id"));
            if (owner == null) return Reply.error(404, "用户不存在");
            JsonObject data = new JsonObject();
            if (call.intParam("only_users", 0) == 1) {
                JsonArray users = new JsonArray();
                for (String pair : store.follows.keySet()) {
                    String[] ids = pair.split(":");
                    if (!ids[0].equals(owner.get("id").getAsString())) continue;
                    JsonObject followed = user(store, ids[1]);
                    if (followed == null) continue;
                    JsonObject item = new JsonObject();
                    item.addProperty("id", ids[1]);
                    item.add("name", followed.get("name"));
                    item.add("icon_url", followed.get("icon"));
                    item.addProperty("vip", text(followed, "vip", "0"));
                    item.addProperty("follow_state", call.user() == null ? 0
                            : store.follows.containsKey(call.user().get("id").getAsInt() + ":" + ids[1]) ? 1 : 0);
                    users.add(item);
                }
                data.add("users", users);
                return data;
            }
            JsonArray items = works(store, owner, call.intParam("video_seq", Integer.MAX_VALUE), call.intParam("length", 20));
            data.add("videos", items);
            data.addProperty("videos_count", works(store, owner, Integer.MAX_VALUE, Integer.MAX_VALUE).size());
            data.add("lives", new JsonArray());
            data.add("groups", new JsonArray());
            data.add("medals", new JsonArray());
            return data;
        });
        // A user's feed on the profile: the user's works, newest first, paged by seq.
        server.route("GET", "v2/user/{user_id}/feeds", call -> {
            JsonObject owner = user(store, call.param("user_id"));
            if (owner == null) return Reply.error(404, "用户不存在");
            JsonObject data = new JsonObject();
            data.add("obs", works(store, owner, call.intParam("seq", Integer.MAX_VALUE), 20));
            return data;
        });

        // A user's followers, and a user's friends (who follow each other with the user), newest
        // first, paged by seq (the id of the last one shown); count is how many there are in all.
        server.route("GET", "user/{user_id}/followers", call -> relations(store, call, false));
        server.route("GET", "user/{user_id}/friends", call -> relations(store, call, true));

        // The push switches: the kinds of message and their groups are the server's config
        // ("push_groups", "push_messages": key, title, group); each user's switch is on (1) until
        // the user turns it off.
        server.route("GET", "v1/user/push_list", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject settings = me.has("push_settings") ? me.getAsJsonObject("push_settings") : new JsonObject();
            JsonArray messages = new JsonArray();
            if (store.config.has("push_messages")) {
                for (JsonElement kind : store.config.getAsJsonArray("push_messages")) {
                    JsonObject message = kind.getAsJsonObject().deepCopy();
                    String key = message.get("key").getAsString();
                    message.addProperty("push", settings.has(key) ? settings.get(key).getAsInt() : 1);
                    messages.add(message);
                }
            }
            JsonObject data = new JsonObject();
            data.add("group", store.config.has("push_groups") ? store.config.get("push_groups") : new JsonArray());
            data.add("message", messages);
            return data;
        });
        server.route("POST", "user/push_setting", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonElement messages = call.jsonObject().get("message");
            if (messages == null || !messages.isJsonArray()) return Reply.error(400, "message missing");
            if (!me.has("push_settings")) me.add("push_settings", new JsonObject());
            for (JsonElement message : messages.getAsJsonArray()) {
                JsonObject m = message.getAsJsonObject();
                me.getAsJsonObject("push_settings").addProperty(m.get("key").getAsString(), "1".equals(m.get("push").getAsString()) ? 1 : 0);
            }
            return "ok";
        });

        // The blacklist: "add" or "delete" the users for the logged-in one.
        server.route("POST", "user/relationship_blacklist/edit", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject body = call.jsonObject();
            if (!body.has("user_ids") || !body.get("user_ids").isJsonArray()) return Reply.error(400, "user_ids missing");
            boolean add = "add".equals(call.param("kind"));
            List<JsonObject> blacklist = store.list("blacklist");
            for (JsonElement id : body.getAsJsonArray("user_ids")) {
                if (user(store, id.getAsString()) == null) return Reply.error(404, "用户不存在");
                blacklist.removeIf(entry -> entry.get("owner").equals(me.get("id"))
                        && entry.get("user").getAsString().equals(id.getAsString()));
                if (add) {
                    JsonObject entry = new JsonObject();
                    entry.add("owner", me.get("id"));
                    entry.addProperty("user", id.getAsInt());
                    blacklist.add(entry);
                }
            }
            return new JsonObject();
        });
    }

    /**
     * The owner's published works ("videos" list) with an id below before, newest first, as feed
     * items.
     */
    static JsonArray works(Store store, JsonObject owner, int before, int length) {
        JsonArray items = new JsonArray();
        List<JsonObject> videos = store.list("videos");
        synchronized (videos) {
            for (int i = videos.size() - 1; i >= 0 && items.size() < length; i--) {
                JsonObject video = videos.get(i);
                if (!video.get("user_id").equals(owner.get("id")) || video.get("id").getAsInt() >= before) continue;
                if (video.has("published") && !video.get("published").getAsBoolean()) continue;
                JsonObject item = new JsonObject();
                item.addProperty("target_type", "video");
                item.add("quan_id", video.get("id"));
                item.addProperty("seq", video.get("id").getAsString());
                item.add("target", video);
                items.add(item);
            }
        }
        return items;
    }

    private static Object relations(Store store, Call call, boolean friends) {
        JsonObject owner = user(store, call.param("user_id"));
        if (owner == null) return Reply.error(404, "用户不存在");
        int id = owner.get("id").getAsInt();
        List<Integer> found = new ArrayList<>();
        for (String pair : store.follows.keySet()) {
            String[] ids = pair.split(":");
            if (!ids[1].equals(String.valueOf(id))) continue;
            if (friends && !store.follows.containsKey(id + ":" + ids[0])) continue;
            found.add(Integer.parseInt(ids[0]));
        }
        found.sort(java.util.Collections.reverseOrder());
        String seq = call.param("seq");
        int before = seq == null || seq.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(seq);
        int length = call.intParam("length", 20);
        JsonArray users = new JsonArray();
        for (int follower : found) {
            if (follower >= before || users.size() >= length || !store.users.containsKey(follower)) continue;
            JsonObject json = P03Routes.publicUser(store, store.users.get(follower), call.user());
            json.addProperty("seq", String.valueOf(follower));
            users.add(json);
        }
        JsonObject data = new JsonObject();
        data.add("users", users);
        data.addProperty("count", found.size());
        return data;
    }

    static JsonObject user(Store store, String id) {
        try {
            return id == null ? null : store.users.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String text(JsonObject json, String key, String fallback) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    private static String day(JsonObject visit) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(visit.get("time").getAsLong()));
    }
}
