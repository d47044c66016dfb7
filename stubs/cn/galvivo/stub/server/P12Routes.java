package cn.galvivo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * P12's endpoints of the API server stand-in: live rooms. Each user has one room (made by
 * create_room); its host opens it (update_and_start), keeps it alive with heart beats and ends it.
 * The room's engine is the server's choice when the room is made: the config key "live_engine"
 * "qiniu" gives a Qiniu RTC room, whose live_param carries the user's room token (read by the RTC
 * service: "qnrtc:" and the Base64 of {"roomName", "userId"}) and the RTMP address viewers play;
 * anything else a Tencent iLive room (no live_param). A host must have passed the real-name review
 * (passport_status 2 on the user, set by the review) and bound a phone; the activities a host may
 * tag a show with are the store list "live_activities". Viewers join (a guest gets a
 * visitor identity first); the host's link list, the beauty levels and the follow prompt are kept.
 */
public class P12Routes implements Routes {

    /** passport_status of a user whose real-name review passed. */
    public static final int PASSPORT_OK = 2;

    static final class Room {
        int id;
        int hostId;
        boolean qiniu;
        boolean living;
        long startAt;
        long endAt;
        String name = "";
        String kind = "public";
        String logoPath = "";
        String logoEtag = "";
        String activityName = "";
        final Set<String> watchers = new LinkedHashSet<>();
        final Set<String> watched = new LinkedHashSet<>();
        JsonArray linkStatus = new JsonArray();
    }

    static final class Data {
        final Map<Integer, Room> rooms = new LinkedHashMap<>();
        final Map<String, JsonObject> visitors = new LinkedHashMap<>();
        final Map<String, JsonObject> beauty = new LinkedHashMap<>();
        /** "viewer:host" pairs of urges to go live */
        final Set<String> urges = new LinkedHashSet<>();
        final Map<String, JsonObject> noticeSettings = new LinkedHashMap<>();
    }

    static Data data(Store store) {
        return store.bucket("p12", Data::new);
    }

    @Override
    public void register(StubServer server) {
        Store store = server.store();
        registerNotices(server, store);

        // The host's room: made once, its engine chosen then; it says what the host may do.
        server.route("GET", "qiniu/live/create_room", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            Room room;
            synchronized (store) {
                room = roomOfHost(store, num(me, "id"));
                if (room == null) {
                    room = new Room();
                    room.id = store.newId();
                    room.hostId = num(me, "id");
                    room.qiniu = "qiniu".equals(str(store.config, "live_engine"));
                    data(store).rooms.put(room.id, room);
                }
            }
            JsonObject live = new JsonObject();
            live.addProperty("room_id", room.id);
            live.addProperty("living", room.living);
            live.addProperty("name", room.name);
            live.addProperty("logo_path", room.logoPath);
            live.addProperty("logo_etag", room.logoEtag);
            live.addProperty("share_url", shareUrl(server, room));
            JsonArray activities = new JsonArray();
            store.<JsonObject>list("live_activities").forEach(activities::add);
            live.add("live_activities", activities);
            live.addProperty("passport_status", num(me, "passport_status"));
            live.addProperty("passport_text", num(me, "passport_status") == PASSPORT_OK ? "ok" : "请先完成实名认证");
            live.addProperty("need_bind_phone", !me.has("phone_number"));
            if (room.qiniu) live.add("live_param", liveParam(server, room, str(me, "id")));
            return live;
        });

        // The host opens the room with its title and cover (both engines post here).
        server.route("*", "qiniu/live/{room_id}/update_and_start", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            Room room = data(store).rooms.get(call.intParam("room_id", 0));
            if (room == null || room.hostId != num(me, "id")) return Reply.error(403, "不是你的直播间");
            if (num(me, "passport_status") != PASSPORT_OK) return Reply.error(403, "请先完成实名认证");
            if (!me.has("phone_number")) return Reply.error(401001, "未绑定手机号");
            synchronized (room) {
                room.name = orEmpty(call.param("name"));
                room.logoPath = orEmpty(call.param("logo_path"));
                room.logoEtag = orEmpty(call.param("logo_etag"));
                room.kind = call.param("kind") == null ? "public" : call.param("kind");
                room.activityName = orEmpty(call.param("activity_name"));
                room.living = true;
                room.startAt = System.currentTimeMillis() / 1000;
                room.endAt = 0;
                room.watchers.clear();
                room.watched.clear();
                room.linkStatus = new JsonArray();
            }
            return new JsonObject();
        });

        server.route("*", "live/{room_id}/heart_beat", call -> {
            JsonObject me = call.user();
            Room room = data(store).rooms.get(call.intParam("room_id", 0));
            if (me == null || room == null) return Reply.error(404, "直播间不存在");
            JsonObject beat = new JsonObject();
            boolean living = room.living && room.hostId == num(me, "id");
            // the old API's flags are 1 and 0
            beat.addProperty("living", living ? 1 : 0);
            if (!living) beat.addProperty("msg", "直播已结束");
            return beat;
        });

        server.route("*", "live/{room_id}/end", call -> {
            JsonObject me = call.user();
            Room room = data(store).rooms.get(call.intParam("room_id", 0));
            if (me == null || room == null || room.hostId != num(me, "id")) return Reply.error(403, "不是你的直播间");
            synchronized (room) {
                if (room.living) room.endAt = System.currentTimeMillis() / 1000;
                room.living = false;
                room.watchers.clear();
                room.linkStatus = new JsonArray();
            }
            return new JsonObject();
        });

        server.route("GET", "live/{room_id}/end_info", call -> {
            Room room = data(store).rooms.get(call.intParam("room_id", 0));
            if (room == null) return Reply.error(404, "直播间不存在");
            JsonObject info = new JsonObject();
            int followers = 0;
            for (String pair : store.follows.keySet()) {
                if (pair.endsWith(":" + room.hostId)) followers++;
            }
            long end = room.endAt > 0 ? room.endAt : System.currentTimeMillis() / 1000;
            long seconds = room.startAt > 0 ? end - room.startAt : 0;
            info.addProperty("follower", String.valueOf(followers));
            info.addProperty("share", "0");
            info.addProperty("gift", String.valueOf(P11Routes.data(store).room(String.valueOf(room.id)).diamonds));
            info.addProperty("duration", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
            info.addProperty("experience_desc", room.watched.size() + "人看过");
            return info;
        });

        // Rooms that are live now, for the end page to send viewers on to.
        server.route("GET", "live/recommend_items", call -> {
            JsonArray items = new JsonArray();
            for (Room room : new ArrayList<>(data(store).rooms.values())) {
                if (!room.living) continue;
                JsonObject host = store.users.get(room.hostId);
                JsonObject item = new JsonObject();
                JsonObject user = new JsonObject();
                user.addProperty("id", String.valueOf(room.hostId));
                user.addProperty("name", str(host, "name"));
                user.addProperty("icon", str(host, "icon"));
                item.add("user", user);
                item.addProperty("logo_url", room.logoPath);
                item.addProperty("desc_text", room.name);
                item.add("route", P13Routes.route("live", "id", String.valueOf(room.id)));
                items.add(item);
            }
            JsonObject info = new JsonObject();
            info.add("recommend_items", items);
            return info;
        });

        // A guest watching: a visitor identity, kept by its id and atk.
        server.route("GET", "live/guest_identity", call -> {
            Data all = data(store);
            synchronized (all) {
                JsonObject visitor = call.param("id") == null ? null : all.visitors.get(call.param("id"));
                if (visitor == null || !str(visitor, "atk").equals(orEmpty(call.param("atk")))) {
                    visitor = new JsonObject();
                    String id = "v" + store.newId();
                    visitor.addProperty("id", id);
                    visitor.addProperty("name", "游客" + id.substring(1));
                    visitor.addProperty("atk", store.newToken());
                    all.visitors.put(id, visitor);
                }
                return visitor;
            }
        });

        server.route("GET", "qiniu/live/{room_id}/join", call -> {
            Room room = data(store).rooms.get(call.intParam("room_id", 0));
            if (room == null) return Reply.error(404, "直播间不存在");
            JsonObject me = call.user();
            String viewer = me != null ? str(me, "id") : visitorId(store, call);
            if (viewer == null) return Reply.error(401, "请先登录");
            JsonObject host = store.users.get(room.hostId);
            boolean isHost = String.valueOf(room.hostId).equals(viewer);
            P11Routes.Room gifts = P11Routes.data(store).room(String.valueOf(room.id));
            JsonObject answer = new JsonObject();
            synchronized (room) {
                if (room.living) {
                    room.watchers.add(viewer);
                    room.watched.add(viewer);
                }
                answer.addProperty("room_id", String.valueOf(room.id));
                answer.addProperty("living", room.living);
                answer.addProperty("isHost", isHost);
                answer.addProperty("role", isHost ? 1 : 3);
                answer.addProperty("host_id", String.valueOf(room.hostId));
                answer.addProperty("host_name", str(host, "name"));
                answer.addProperty("host_icon", str(host, "icon"));
                answer.addProperty("logo_path", room.logoPath);
                answer.addProperty("share_url", shareUrl(server, room));
                answer.addProperty("watched_count", String.valueOf(room.watched.size()));
                answer.addProperty("member_count", room.watchers.size());
                answer.addProperty("follow_state", store.follows.containsKey(viewer + ":" + room.hostId) ? 1 : 0);
                answer.addProperty("heat", gifts.heat);
                answer.addProperty("heat_level", String.valueOf(gifts.heat / 1000));
                answer.addProperty("room_diamonds", String.valueOf(gifts.diamonds));
                answer.addProperty("total_diamonds_receive", String.valueOf(gifts.diamonds));
                answer.add("link_userstate", room.linkStatus.deepCopy());
                if (room.qiniu) answer.add("live_param", liveParam(server, room, viewer));
            }
            return answer;
        });

        // The host's link list after a user joins or leaves the link.
        server.route("POST", "qiniu/live/{room_id}/update_link_status", call -> {
            JsonObject me = call.user();
            Room room = data(store).rooms.get(call.intParam("room_id", 0));
            if (me == null || room == null || room.hostId != num(me, "id")) return Reply.error(403, "不是你的直播间");
            JsonElement users = call.jsonObject().get("linkUser");
            synchronized (room) {
                room.linkStatus = users != null && users.isJsonArray() ? users.getAsJsonArray() : new JsonArray();
            }
            return new JsonObject();
        });

        // Shown to a viewer who does not follow the host yet.
        server.route("GET", "live/{room_id}/show_follow_dialog", call -> {
            JsonObject me = call.user();
            Room room = data(store).rooms.get(call.intParam("room_id", 0));
            JsonObject answer = new JsonObject();
            answer.addProperty("show_follow_dialog", me != null && room != null && room.hostId != num(me, "id")
                    && !store.follows.containsKey(str(me, "id") + ":" + room.hostId));
            return answer;
        });

        // The room's gift list, the same catalogue the gift panel shows.
        server.route("GET", "v1/live/gift/list/{room_id}", call -> {
            JsonObject me = call.user();
            JsonObject infos = new JsonObject();
            JsonArray gifts = new JsonArray();
            store.<JsonObject>list("live_gifts").forEach(gifts::add);
            infos.add("gift_list", gifts);
            infos.addProperty("diamond_count", String.valueOf(num(me, "diamond_count")));
            return infos;
        });

        // The beauty levels are the store list "live_beauty_levels"; a user's pick is kept.
        server.route("GET", "live/beauty/config_get", call -> {
            JsonObject me = call.user();
            JsonObject answer = new JsonObject();
            JsonArray levels = new JsonArray();
            store.<JsonObject>list("live_beauty_levels").forEach(levels::add);
            answer.add("list", levels);
            JsonObject mine = me == null ? null : data(store).beauty.get(str(me, "id"));
            if (mine != null) answer.add("live_beauty", mine);
            return answer;
        });

        server.route("POST", "live/beauty/config_set", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonElement beauty = call.jsonObject().get("live_beauty");
            if (beauty == null || !beauty.isJsonObject()) return Reply.error(400, "缺少美颜参数");
            data(store).beauty.put(str(me, "id"), beauty.getAsJsonObject());
            return new JsonObject();
        });
    }

    /**
     * The followed hosts' live state for the notice list: 0 live now, 1 ended in the last day,
     * 2 not live (the viewer may urge), 3 urged already.
     */
    private static void registerNotices(StubServer server, Store store) {
        server.route("GET", "live/recommend_list", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonArray items = new JsonArray();
            long now = System.currentTimeMillis() / 1000;
            for (String pair : new ArrayList<>(store.follows.keySet())) {
                if (!pair.startsWith(str(me, "id") + ":")) continue;
                JsonObject host = store.users.get(Integer.parseInt(pair.substring(pair.indexOf(':') + 1)));
                if (host == null) continue;
                Room room = roomOfHost(store, num(host, "id"));
                JsonObject item = new JsonObject();
                JsonObject user = new JsonObject();
                user.addProperty("id", str(host, "id"));
                user.addProperty("name", str(host, "name"));
                user.addProperty("icon", str(host, "icon"));
                item.add("user", user);
                item.addProperty("recommend_title", str(host, "name"));
                if (room != null && room.living) {
                    item.addProperty("status", 0);
                    item.addProperty("recommend_desc", room.name);
                    item.add("route", P13Routes.route("live", "id", String.valueOf(room.id)));
                } else if (room != null && room.endAt > now - 24 * 3600) {
                    item.addProperty("status", 1);
                    item.addProperty("end_desc", (now - room.endAt) / 60 + "分钟前直播过");
                    item.addProperty("recommend_desc", room.name);
                } else {
                    item.addProperty("status", data(store).urges.contains(pair) ? 3 : 2);
                    item.addProperty("recommend_desc", "还没有开播");
                }
                if (!item.has("route")) item.add("route", P13Routes.route("user", "id", str(host, "id")));
                items.add(item);
            }
            int start = Math.max(0, call.intParam("start", 0));
            JsonArray page = new JsonArray();
            for (int i = start; i < items.size() && i < start + 20; i++) page.add(items.get(i));
            JsonObject answer = new JsonObject();
            answer.add("recommend_list", page);
            return answer;
        });

        // A viewer urges a followed host to go live, once.
        server.route("GET", "live/{user_id}/encourage", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            if (store.users.get(call.intParam("user_id", 0)) == null) return Reply.error(404, "用户不存在");
            if (!data(store).urges.add(str(me, "id") + ":" + call.param("user_id"))) return Reply.error(409, "已经催过了");
            JsonObject answer = new JsonObject();
            answer.addProperty("state", 200);
            answer.addProperty("msg", "催播成功");
            answer.add("data", new JsonObject());
            return Reply.json(answer);
        });

        // The notice switches: the user's own, or the server's list "live_notice_settings".
        server.route("GET", "live/recommend_settings", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject mine = data(store).noticeSettings.get(str(me, "id"));
            if (mine != null) return mine;
            JsonArray settings = new JsonArray();
            store.<JsonObject>list("live_notice_settings").forEach(setting -> settings.add(setting.deepCopy()));
            JsonObject answer = new JsonObject();
            answer.add("settings", settings);
            return answer;
        });

        server.route("POST", "live/recommend_set", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonElement settings = call.jsonObject().get("settings");
            if (settings == null || !settings.isJsonArray()) return Reply.error(400, "缺少设置");
            JsonObject mine = new JsonObject();
            mine.add("settings", settings);
            data(store).noticeSettings.put(str(me, "id"), mine);
            return new JsonObject();
        });
    }

    private static Room roomOfHost(Store store, int hostId) {
        for (Room room : data(store).rooms.values()) {
            if (room.hostId == hostId) return room;
        }
        return null;
    }

    /** The viewer a guest's visitor id and atk name, null when they name none. */
    private static String visitorId(Store store, Call call) {
        JsonObject visitor = call.param("id") == null ? null : data(store).visitors.get(call.param("id"));
        return visitor != null && str(visitor, "atk").equals(orEmpty(call.param("atk"))) ? str(visitor, "id") : null;
    }

    private static JsonObject liveParam(StubServer server, Room room, String userId) {
        JsonObject access = new JsonObject();
        access.addProperty("roomName", String.valueOf(room.id));
        access.addProperty("userId", userId);
        JsonObject param = new JsonObject();
        param.addProperty("roomToken", "qnrtc:" + Base64.getEncoder().encodeToString(access.toString().getBytes(StandardCharsets.UTF_8)));
        param.addProperty("livePublishUrl", server.baseUrl().replaceFirst("^http", "rtmp") + "live/" + room.id);
        return param;
    }

    private static String shareUrl(StubServer server, Room room) {
        return server.baseUrl() + "pages/live/" + room.id;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String str(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    private static int num(JsonObject object, String key) {
        try {
            return object != null && object.has(key) ? object.get(key).getAsInt() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
