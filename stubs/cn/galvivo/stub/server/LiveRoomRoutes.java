package cn.galvivo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Endpoints of the API server stand-in: live rooms. Each user has one room (made by
 * create_room); its host opens it (update_and_start), keeps it alive with heart beats and ends it.
 * The room's engine is the server's choice when the room is made: the config key "live_engine"
 * "qiniu" gives a Qiniu RTC room, whose live_param carries the user's room token (read by the RTC
 * service: "qnrtc:" and the Base64 of {"roomName", "userId"}) and the RTMP address viewers play;
 * anything else a Tencent iLive room (no live_param). A host must have passed the real-name review
 * (passport_status 2 on the user, set by the review) and bound a phone; the activities a host may
 * tag a show with are the store list "live_activities". Viewers join (a guest gets a
 * visitor identity first), each new viewer told to the room's IM group (entry(): command 10001 in
 * a Qiniu room, 1 in a Tencent one); the host's link list, the beauty levels and the follow
 * prompt are kept. The room's answers carry the host's coins (total_cm, the cai_coin gifts earn)
 * and the room's (room_cm, what its gifts gave).
 */
public class LiveRoomRoutes implements Routes {

    /** passport_status of a user whose real-name review passed. */
    public static final int PASSPORT_OK = 2;

    static final class Room {
        int id;
        int hostId;
        boolean qiniu;
        boolean living;
        /** whether the last show's replay is kept (a show that ended, not deleted) */
        boolean playback;
        /** whether the host pinned the show on the profile */
        boolean top;
        /** the start of the show in which the host handed out its benefit package */
        long benefitAt = -1;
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
        /** room id -> songs viewers chose for the host (first to be sung first), and the ones sung */
        final Map<String, List<JsonObject>> chosen = new LinkedHashMap<>();
        final Map<String, List<JsonObject>> sung = new LinkedHashMap<>();
        /** group id -> its video room */
        final Map<String, GroupRoom> groupRooms = new LinkedHashMap<>();
        /** "room:user" pairs of muted viewers, "host:user" pairs of a host's managers */
        final Set<String> mutes = java.util.Collections.synchronizedSet(new LinkedHashSet<>());
        final Set<String> managers = java.util.Collections.synchronizedSet(new LinkedHashSet<>());
    }

    /** A group's video room: opened by a member, live until its host ends it. */
    static final class GroupRoom {
        int id;
        String groupId;
        int hostId;
        boolean living;
        String title = "";
        String logoUrl = "";
        final Set<String> watched = new LinkedHashSet<>();
    }

    static Data data(Store store) {
        return store.bucket("live_room_data", Data::new);
    }

    @Override
    public void register(StubServer server) {
        Store store = server.store();
        registerNotices(server, store);
        registerReplays(server, store);
        registerKaraoke(server, store);
        registerGroupLive(server, store);
        registerMembers(server, store);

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
                if (room.living) {
                    room.endAt = System.currentTimeMillis() / 1000;
                    room.playback = true;
                }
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
            info.addProperty("gift", String.valueOf(LiveGiftRoutes.data(store).room(String.valueOf(room.id)).diamonds));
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
                item.add("route", GroupAndTopicRoutes.route("live", "id", String.valueOf(room.id)));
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
            LiveGiftRoutes.Room gifts = LiveGiftRoutes.data(store).room(String.valueOf(room.id));
            JsonObject answer = new JsonObject();
            boolean entered;
            synchronized (room) {
                entered = room.living && room.watchers.add(viewer) && !isHost;
                if (room.living) room.watched.add(viewer);
                answer.addProperty("room_id", String.valueOf(room.id));
                answer.addProperty("living", room.living);
                answer.addProperty("isHost", isHost);
                // 1 host, 3 one of the host's managers, 2 a viewer
                answer.addProperty("role", isHost ? 1 : data(store).managers.contains(room.hostId + ":" + viewer) ? 3 : 2);
                answer.addProperty("is_mute", data(store).mutes.contains(room.id + ":" + viewer));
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
                answer.addProperty("total_cm", String.valueOf(num(host, "cai_coin")));
                answer.addProperty("room_cm", String.valueOf(gifts.diamonds));
                answer.add("link_userstate", room.linkStatus.deepCopy());
                JsonArray barrages = new JsonArray();
                LiveGiftRoutes.barrages(store, me).forEach(barrages::add);
                answer.add("barrage_list", barrages);
                answer.add("boxes", LiveGiftRoutes.boxes(store, String.valueOf(room.id)));
                // the year event's beast, while the event is on
                if (LiveGiftRoutes.animal(store, String.valueOf(room.id)) != null) answer.add("live_animal", LiveGiftRoutes.animal(store, String.valueOf(room.id)));
                if (room.qiniu) answer.add("live_param", liveParam(server, room, viewer));
            }
            // a viewer new to the room is told to its group (观众加入直播间: command 10001 in a Qiniu room, 1 in a Tencent one)
            if (entered) LiveGiftRoutes.tellRoom(String.valueOf(room.id), room.qiniu ? 10001 : 1, entry(store, me != null ? me : data(store).visitors.get(viewer)), "enter");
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

        // The beauty levels are the store list "live_beauty_levels" (level, white, blur, eye, face,
        // editable, and selected on the server's default); a user's pick is kept. A host who has not
        // picked one gets the default (or the first level); with no levels and no pick there is
        // nothing to give (no data: the client keeps its own levels).
        server.route("GET", "live/beauty/config_get", call -> {
            JsonObject me = call.user();
            JsonObject answer = new JsonObject();
            JsonArray levels = new JsonArray();
            store.<JsonObject>list("live_beauty_levels").forEach(levels::add);
            JsonObject mine = me == null ? null : data(store).beauty.get(str(me, "id"));
            for (int i = levels.size() - 1; mine == null && i >= 0; i--) {
                if (i == 0 || levels.get(i).getAsJsonObject().has("selected")
                        && levels.get(i).getAsJsonObject().get("selected").getAsBoolean()) mine = levels.get(i).getAsJsonObject();
            }
            if (mine == null) {
                answer.addProperty("state", 404);
                answer.addProperty("msg", "暂无美颜配置");
                return Reply.json(answer);
            }
            answer.add("list", levels);
            answer.add("live_beauty", mine);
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
                    item.add("route", GroupAndTopicRoutes.route("live", "id", String.valueOf(room.id)));
                } else if (room != null && room.endAt > now - 24 * 3600) {
                    item.addProperty("status", 1);
                    item.addProperty("end_desc", (now - room.endAt) / 60 + "分钟前直播过");
                    item.addProperty("recommend_desc", room.name);
                } else {
                    item.addProperty("status", data(store).urges.contains(pair) ? 3 : 2);
                    item.addProperty("recommend_desc", "还没有开播");
                }
                if (!item.has("route")) item.add("route", GroupAndTopicRoutes.route("user", "id", str(host, "id")));
                items.add(item);
            }
            // live hosts first, then by state
            List<JsonElement> sorted = new ArrayList<>();
            items.forEach(sorted::add);
            sorted.sort((a, b) -> a.getAsJsonObject().get("status").getAsInt() - b.getAsJsonObject().get("status").getAsInt());
            int start = Math.max(0, call.intParam("start", 0));
            JsonArray page = new JsonArray();
            for (int i = start; i < sorted.size() && i < start + 20; i++) page.add(sorted.get(i));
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

    /**
     * A user's shows (the one on now, or the last one's replay) and the replay itself: its video at
     * the CDN (live/ROOM/playback.mp4) and, when the IM service's export of the show's chat is
     * among the server's files (live/ROOM/barrage.json.gz), that too. A host's level follows the
     * diamonds received, over the server's list "live_levels" (name, min_diamonds).
     */
    private static void registerReplays(StubServer server, Store store) {
        server.route("GET", "v2/user/{user_id}/live", call -> {
            Room room = roomOfHost(store, call.intParam("user_id", 0));
            JsonArray shows = new JsonArray();
            if (room != null && (room.living || room.playback) && call.intParam("start", 0) == 0) {
                JsonObject show = new JsonObject();
                show.addProperty("name", room.name);
                show.addProperty("status", room.living ? "直播中" : "回放");
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
                String[] when = format.format(new java.util.Date(room.startAt * 1000)).split(" ");
                show.addProperty("date", when[0]);
                show.addProperty("time", when[1]);
                show.addProperty("watched_count", room.watched.size());
                show.addProperty("logo_path", room.logoPath);
                show.addProperty("logo_etag", room.logoEtag);
                show.addProperty("route", GroupAndTopicRoutes.route(room.living ? "live" : "playback", "id", String.valueOf(room.id)).toString());
                shows.add(show);
            }
            return shows;
        });

        server.route("GET", "live/{room_id}/info", call -> {
            Room room = data(store).rooms.get(call.intParam("room_id", 0));
            if (room == null || !(room.living || room.playback)) return Reply.error(404, "回放不存在");
            JsonObject host = store.users.get(room.hostId);
            JsonObject live = new JsonObject();
            live.addProperty("room_id", room.id);
            live.addProperty("living", room.living ? 1 : 0);
            live.addProperty("name", room.name);
            live.addProperty("logo_path", room.logoPath);
            live.addProperty("member_count", room.watched.size());
            live.addProperty("watched_count", String.valueOf(room.watched.size()));
            live.addProperty("start_at", room.startAt);
            live.addProperty("share_url", shareUrl(server, room));
            live.addProperty("playback_url", server.baseUrl() + "cdn/live/" + room.id + "/playback.mp4");
            if (store.files.containsKey("live/" + room.id + "/barrage.json.gz")) {
                live.addProperty("json_barrage_url", server.baseUrl() + "cdn/live/" + room.id + "/barrage.json.gz");
            }
            JsonObject anchor = new JsonObject();
            anchor.addProperty("id", room.hostId);
            anchor.addProperty("name", str(host, "name"));
            anchor.addProperty("icon", str(host, "icon"));
            live.add("anchor", anchor);
            JsonObject answer = new JsonObject();
            answer.add("live", live);
            return answer;
        });

        // The host's edit of a show on the profile: delete its replay, or (un)pin it ("top", "untop").
        server.route("POST", "v1/user/{user_id}/user_lives/edit", call -> {
            JsonObject me = call.user();
            Room room = data(store).rooms.get(call.intParam("room_id", 0));
            if (me == null || room == null || room.hostId != num(me, "id")) return Reply.error(403, "不是你的直播");
            String type = orEmpty(call.param("type"));
            if (type.equals("delete")) room.playback = false;
            else if (type.endsWith("top")) room.top = !type.startsWith("un");
            return new JsonObject();
        });
        server.route("POST", "live/delete_playback", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonElement ids = call.jsonObject().get("room_ids");
            if (ids != null && ids.isJsonArray()) {
                for (JsonElement id : ids.getAsJsonArray()) {
                    Room room = data(store).rooms.get(id.getAsInt());
                    if (room != null && room.hostId == num(me, "id")) room.playback = false;
                }
            }
            return new JsonObject();
        });

        server.route("GET", "live/anchor/level", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            Room room = roomOfHost(store, num(me, "id"));
            int diamonds = room == null ? 0 : LiveGiftRoutes.data(store).room(String.valueOf(room.id)).diamonds;
            JsonArray levels = new JsonArray();
            String current = "";
            String next = "";
            int from = 0;
            int to = 0;
            for (JsonObject level : store.<JsonObject>list("live_levels")) {
                levels.add(level);
                if (num(level, "min_diamonds") <= diamonds) {
                    current = str(level, "name");
                    from = num(level, "min_diamonds");
                } else if (next.isEmpty()) {
                    next = str(level, "name");
                    to = num(level, "min_diamonds");
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("cur_level", current);
            answer.addProperty("next_level", next);
            answer.addProperty("progress", next.isEmpty() ? 100 : (diamonds - from) * 100 / Math.max(1, to - from));
            answer.addProperty("desc", next.isEmpty() ? "已是最高等级" : "再收到" + (to - diamonds) + "钻石升级");
            JsonObject user = new JsonObject();
            user.addProperty("icon", str(me, "icon"));
            answer.add("user", user);
            answer.add("levels", levels);
            return answer;
        });
    }

    /**
     * Karaoke in a room: the songs are the server's list "karaoke_songs" (song_id, name, artist,
     * duration), their files the server's files karaoke/SONG/{origin.mp3, accompany.mp3, lyric.lrc}.
     * A viewer chooses a song for the host, normally for free or "highlight" (first in the list) for
     * the config's karaoke_highlight_price diamonds (default 10); the room hears it as command 2075.
     */
    private static void registerKaraoke(StubServer server, Store store) {
        server.route("GET", "v1/live/karaoke/selection/{room_id}", call -> songs(call, store.list("karaoke_songs")));
        server.route("GET", "v1/live/karaoke/search", call -> {
            String key = orEmpty(call.param("keyword"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject song : store.<JsonObject>list("karaoke_songs")) {
                if (str(song, "name").contains(key) || str(song, "artist").contains(key)) found.add(song);
            }
            return songs(call, found);
        });
        server.route("GET", "v1/live/karaoke/choose/{room_id}", call -> songs(call, chosen(store, call.param("room_id"))));
        server.route("GET", "v1/live/karaoke/song_history/{room_id}", call -> songs(call, sung(store, call.param("room_id"))));

        server.route("GET", "v1/live/karaoke/choose/{room_id}/{song_id}", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String roomId = call.param("room_id");
            JsonObject song = null;
            for (JsonObject s : store.<JsonObject>list("karaoke_songs")) {
                if (str(s, "song_id").equals(call.param("song_id"))) song = s;
            }
            if (song == null) return Reply.error(404, "歌曲不存在");
            boolean highlight = "highlight".equals(call.param("type"));
            int price = highlight ? (store.config.has("karaoke_highlight_price") ? store.config.get("karaoke_highlight_price").getAsInt() : 10) : 0;
            JsonObject choice = song.deepCopy();
            choice.addProperty("want", str(me, "name"));
            choice.addProperty("highlighted", highlight);
            long now = System.currentTimeMillis() / 1000;
            synchronized (store) {
                if (num(me, "diamond_count") < price) return Reply.error(401001, "钻石余额不足");
                me.addProperty("diamond_count", num(me, "diamond_count") - price);
                List<JsonObject> list = chosen(store, roomId);
                if (highlight) list.add(0, choice);
                else list.add(choice);
            }
            JsonObject message = new JsonObject();
            message.addProperty("id", str(song, "song_id"));
            message.addProperty("name", str(song, "name"));
            message.addProperty("t", highlight ? 1 : 0);
            message.addProperty("ts", now);
            JsonObject sender = new JsonObject();
            sender.addProperty("id", str(me, "id"));
            sender.addProperty("name", str(me, "name"));
            sender.addProperty("icon", str(me, "icon"));
            message.add("u", sender);
            JsonObject command = new JsonObject();
            command.addProperty("userAction", 2075);
            command.addProperty("actionParam", message.toString());
            byte[] bytes = command.toString().getBytes(StandardCharsets.UTF_8);
            ImAdmin.run(api -> {
                api.addGroupMember(roomId, LiveGiftRoutes.SERVER_ACCOUNT, true);
                api.sendCustomMessage(LiveGiftRoutes.SERVER_ACCOUNT, "Group", roomId, bytes, "song");
            });
            JsonObject answer = new JsonObject();
            answer.addProperty("song_id", str(song, "song_id"));
            answer.addProperty("diamond_count", String.valueOf(num(me, "diamond_count")));
            answer.addProperty("ts", now);
            return answer;
        });

        // The host sings a song: it leaves the chosen list for the sung one.
        server.route("GET", "v1/live/karaoke/play/{room_id}/{song_id}", call -> {
            String roomId = call.param("room_id");
            synchronized (store) {
                for (JsonObject song : new ArrayList<>(chosen(store, roomId))) {
                    if (str(song, "song_id").equals(call.param("song_id"))) chosen(store, roomId).remove(song);
                }
                for (JsonObject song : store.<JsonObject>list("karaoke_songs")) {
                    if (str(song, "song_id").equals(call.param("song_id"))) sung(store, roomId).add(0, song);
                }
            }
            return new JsonObject();
        });

        // A song that would not play (kind), kept in "song_errors".
        server.route("GET", "v1/live/karaoke/report_song_error/{song_id}", call -> {
            JsonObject report = new JsonObject();
            report.addProperty("song_id", call.param("song_id"));
            report.addProperty("kind", call.param("kind"));
            store.<JsonObject>list("song_errors").add(report);
            return new JsonObject();
        });
        // Whether the host's copy of a song (the md5 of its three files) is still the server's:
        // info tells of a newer one.
        server.route("POST", "v1/live/karaoke/song_update/{song_id}", call -> {
            JsonObject song = null;
            for (JsonObject s : store.<JsonObject>list("karaoke_songs")) {
                if (str(s, "song_id").equals(call.param("song_id"))) song = s;
            }
            if (song == null) return Reply.error(404, "歌曲不存在");
            JsonObject answer = new JsonObject();
            String[][] parts = {{"origin_md5", "origin.mp3"}, {"accompany_md5", "accompany.mp3"}, {"lyric_md5", "lyric.lrc"}};
            for (String[] part : parts) {
                byte[] file = store.files.get("karaoke/" + call.param("song_id") + "/" + part[1]);
                if (file != null && !ShortFilmRoutes.md5(file).equals(call.param(part[0]))) {
                    answer.addProperty("info", "《" + str(song, "name") + "》有新版本，是否重新下载？");
                }
            }
            return answer;
        });
        server.route("GET", "v1/live/karaoke/download/{song_id}", call -> {
            JsonObject info = new JsonObject();
            String songId = call.param("song_id");
            for (JsonObject song : store.<JsonObject>list("karaoke_songs")) {
                if (!str(song, "song_id").equals(songId)) continue;
                info.addProperty("name", str(song, "name"));
                info.addProperty("artist", str(song, "artist"));
                info.addProperty("duration", str(song, "duration"));
            }
            if (!info.has("name")) return Reply.error(404, "歌曲不存在");
            String[][] parts = {{"origin", "origin.mp3"}, {"accompany", "accompany.mp3"}, {"lyric", "lyric.lrc"}};
            for (String[] part : parts) {
                String path = "karaoke/" + songId + "/" + part[1];
                byte[] file = store.files.get(path);
                if (file == null) return Reply.error(404, "歌曲文件不存在");
                JsonObject item = new JsonObject();
                item.addProperty("type", part[0]);
                item.addProperty("url", server.baseUrl() + "cdn/" + path);
                item.addProperty("size", file.length);
                item.addProperty("md5", ShortFilmRoutes.md5(file));
                info.add(part[0], item);
            }
            return info;
        });
    }

    /**
     * Group video rooms: a group's member gets the group's room (create), opens it with a title and
     * cover (start, after binding a phone) and keeps it alive with heart beats; it ends when its host,
     * out of the AV room, opens the end page (finished). Members join while it is live; who
     * joined is the store list "group_live_GROUP" (GroupAndTopicRoutes pages it).
     */
    private static void registerGroupLive(StubServer server, Store store) {
        server.route("GET", "v1/group/live/{group_id}/create", call -> {
            JsonObject me = call.user();
            JsonObject group = GroupAndTopicRoutes.group(store, call.param("group_id"));
            if (me == null) return Reply.error(401, "请先登录");
            if (GroupAndTopicRoutes.role(group, me) == GroupAndTopicRoutes.WATCHER) return Reply.error(403, "你不是该群成员");
            GroupRoom room;
            synchronized (store) {
                room = data(store).groupRooms.get(GroupAndTopicRoutes.str(group, "id"));
                if (room == null) {
                    room = new GroupRoom();
                    room.id = store.newId();
                    room.groupId = GroupAndTopicRoutes.str(group, "id");
                    room.logoUrl = GroupAndTopicRoutes.str(group, "icon");
                    data(store).groupRooms.put(room.groupId, room);
                }
            }
            JsonObject info = new JsonObject();
            info.addProperty("room_id", room.id);
            info.addProperty("living", room.living ? 1 : 0);
            info.addProperty("logo_url", room.logoUrl);
            info.addProperty("share_url", server.baseUrl() + "pages/group_live/" + room.id);
            info.addProperty("need_bind_phone", !me.has("phone_number"));
            return info;
        });

        server.route("POST", "v1/group/live/{group_id}/{room_id}/start", call -> {
            JsonObject me = call.user();
            GroupRoom room = data(store).groupRooms.get(call.param("group_id"));
            if (me == null) return Reply.error(401, "请先登录");
            if (room == null || room.id != call.intParam("room_id", 0)) return Reply.error(404, "群视频不存在");
            if (!me.has("phone_number")) return Reply.error(401001, "未绑定手机号");
            synchronized (room) {
                if (room.living && room.hostId != num(me, "id")) return Reply.error(403, "群视频已在进行中");
                room.hostId = num(me, "id");
                room.title = orEmpty(call.param("title"));
                if (!orEmpty(call.param("logo_url")).isEmpty()) room.logoUrl = call.param("logo_url");
                room.living = true;
                room.watched.clear();
                store.list("group_live_" + room.groupId).clear();
            }
            JsonObject coin = new JsonObject();
            coin.addProperty("total_cm", groupHostCm(store, room.groupId));
            return coin;
        });

        server.route("GET", "v1/group/live/{room_id}/join", call -> {
            JsonObject me = call.user();
            GroupRoom room = groupRoom(store, call.intParam("room_id", 0));
            if (me == null) return Reply.error(401, "请先登录");
            if (room == null) return Reply.error(404, "群视频不存在");
            JsonObject host = store.users.get(room.hostId);
            boolean living = room.living;
            if (living && room.hostId != num(me, "id") && room.watched.add(str(me, "id"))) {
                store.list("group_live_" + room.groupId).add(GroupAndTopicRoutes.simpleUser(me));
            }
            JsonObject join = new JsonObject();
            join.addProperty("group_id", room.groupId);
            join.addProperty("room_id", room.id);
            join.addProperty("is_host", room.hostId == num(me, "id"));
            join.addProperty("host_id", String.valueOf(room.hostId));
            join.addProperty("host_name", str(host, "name"));
            join.addProperty("is_followed", store.follows.containsKey(str(me, "id") + ":" + room.hostId));
            join.addProperty("title", room.title);
            join.addProperty("logo_url", room.logoUrl);
            join.addProperty("share_url", server.baseUrl() + "pages/group_live/" + room.id);
            join.addProperty("member_count", room.watched.size());
            join.addProperty("host_total_cm", groupHostCm(store, room.groupId));
            join.add("live_members", new JsonArray());
            join.addProperty("living", living);
            join.addProperty("is_member", GroupAndTopicRoutes.role(GroupAndTopicRoutes.group(store, room.groupId), me) != GroupAndTopicRoutes.WATCHER);
            return join;
        });

        server.route("GET", "v1/group/live/{room_id}/heart_beat", call -> {
            JsonObject me = call.user();
            GroupRoom room = groupRoom(store, call.intParam("room_id", 0));
            if (me == null || room == null || room.hostId != num(me, "id")) return Reply.error(404, "群视频不存在");
            return room.living ? new JsonObject() : Reply.error(401001, "群视频已结束");
        });

        server.route("GET", "v1/group/live/{room_id}/finished", call -> {
            JsonObject me = call.user();
            GroupRoom room = groupRoom(store, call.intParam("room_id", 0));
            if (room == null) return Reply.error(404, "群视频不存在");
            if (me != null && room.hostId == num(me, "id")) room.living = false;
            JsonObject host = store.users.get(room.hostId);
            JsonObject info = new JsonObject();
            info.addProperty("icon_url", str(host, "icon"));
            info.addProperty("name", str(host, "name"));
            info.addProperty("room_cm", String.valueOf(LiveGiftRoutes.data(store).room(String.valueOf(room.id)).diamonds));
            info.addProperty("watched_count", String.valueOf(room.watched.size()));
            info.addProperty("logo_url", room.logoUrl);
            return info;
        });
    }

    /**
     * Who is in a room and what its host and managers may do there: the room's members (the top
     * list by the diamonds each spent in the room, or the list to invite to the link), kicking
     * a viewer out, muting one (per room) and making one a manager (per host), the options of the
     * room's menu ("live_host_options": title, kind, logo_url), the camera effects
     * ("live_effects": id, image_url, image_select_url, sub_items) and their use, the followed
     * hosts who are live now, the room's drawer (the activities, "live_activities": activity_id,
     * logo_url, route) and the answer to the follow prompt.
     */
    private static void registerMembers(StubServer server, Store store) {
        server.route("GET", "live/{room_id}/users", call -> {
            Room room = data(store).rooms.get(call.intParam("room_id", 0));
            if (room == null) return Reply.error(404, "直播间不存在");
            LiveGiftRoutes.Room gifts = LiveGiftRoutes.data(store).room(String.valueOf(room.id));
            List<String> members = new ArrayList<>();
            synchronized (room) {
                members.addAll(room.watchers);
            }
            members.remove(String.valueOf(room.hostId));
            if ("top".equals(call.param("kind"))) {
                // most spent first; the others in the order they came
                List<String> joined = new ArrayList<>(members);
                members.sort((a, b) -> gifts.given.getOrDefault(b, 0) - gifts.given.getOrDefault(a, 0) != 0
                        ? gifts.given.getOrDefault(b, 0) - gifts.given.getOrDefault(a, 0) : joined.indexOf(a) - joined.indexOf(b));
            }
            JsonArray users = new JsonArray();
            int start = Math.max(0, call.intParam("start", 0));
            for (int i = start; i < members.size() && users.size() < call.intParam("length", 20); i++) {
                JsonObject user = member(store, members.get(i));
                if (user == null) continue;
                JsonObject json = AccountRoutes.publicUser(store, user, call.user());
                json.remove("phone_number");
                json.addProperty("user_send_diamond_count", String.valueOf(gifts.given.getOrDefault(members.get(i), 0)));
                users.add(json);
            }
            JsonObject stats = new JsonObject();
            stats.add("users", users);
            stats.addProperty("member_count", room.watchers.size());
            stats.addProperty("watched_count", String.valueOf(room.watched.size()));
            stats.addProperty("room_diamonds", String.valueOf(gifts.diamonds));
            stats.addProperty("total_diamonds_receive", String.valueOf(gifts.diamonds));
            stats.addProperty("total_cm", String.valueOf(num(store.users.get(room.hostId), "cai_coin")));
            stats.addProperty("room_cm", String.valueOf(gifts.diamonds));
            return stats;
        });

        // The host (or a manager) puts a viewer out of the room.
        server.route("*", "live/{room_id}/kicked", call -> {
            JsonObject me = call.user();
            Room room = data(store).rooms.get(call.intParam("room_id", 0));
            if (me == null || room == null || !mayManage(store, room, me)) return Reply.error(403, "没有权限");
            synchronized (room) {
                room.watchers.remove(String.valueOf(call.param("admin_user_id")));
            }
            return new JsonObject();
        });
        // Muting a viewer of the room (action 1) or lifting it (0).
        server.route("GET", "live/live_mute/edit", call -> {
            JsonObject me = call.user();
            Room room = data(store).rooms.get(call.intParam("room_id", 0));
            if (me == null || room == null || !mayManage(store, room, me)) return Reply.error(403, "没有权限");
            String key = room.id + ":" + call.param("user_id");
            if (call.intParam("action", 0) == 1) data(store).mutes.add(key);
            else data(store).mutes.remove(key);
            return new JsonObject();
        });
        // The host makes a user one of the managers of the host's rooms (action 1) or not (0).
        server.route("GET", "live/live_manager/edit", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String key = str(me, "id") + ":" + call.param("user_id");
            if (call.intParam("action", 0) == 1) data(store).managers.add(key);
            else data(store).managers.remove(key);
            return new JsonObject();
        });

        // The host's tasks for the show ("live_host_tasks": title, desc, kind "diamonds" | "watchers"
        // | "heat", goal, action_text, action_type) and how far the room is with each (the
        // diamonds and heat it got so far, the viewers of this show); when all are done the host
        // may hand out one benefit package in the show (LiveGiftRoutes).
        server.route("GET", "live/{room_id}/tasks", call -> {
            Room room = data(store).rooms.get(call.intParam("room_id", 0));
            if (room == null) return Reply.error(404, "直播间不存在");
            JsonArray items = new JsonArray();
            for (JsonObject task : store.<JsonObject>list("live_host_tasks")) {
                JsonObject item = task.deepCopy();
                item.addProperty("state_text", Math.min(progress(store, room, str(task, "kind")), num(task, "goal")) + "/" + num(task, "goal"));
                items.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("items", items);
            boolean done = tasksDone(store, room);
            data.addProperty("launch_enable", done && room.benefitAt != room.startAt);
            data.addProperty("launch_text", !done ? "完成全部任务后可以发福利包" : room.benefitAt == room.startAt ? "本场直播已经发过福利包" : "");
            return data;
        });
        server.route("GET", "live/host_options", call -> {
            JsonArray options = new JsonArray();
            store.<JsonObject>list("live_host_options").forEach(options::add);
            JsonObject data = new JsonObject();
            data.add("options", options);
            return data;
        });
        server.route("GET", "effect/live", call -> {
            JsonArray effects = new JsonArray();
            store.<JsonObject>list("live_effects").forEach(effects::add);
            JsonObject data = new JsonObject();
            data.add("items", effects);
            return data;
        });
        // Which effects a host used (effect_data ids, place, room_id), kept in "effect_logs".
        server.route("POST", "effect/log", call -> {
            JsonObject log = call.jsonObject().deepCopy();
            log.add("user_id", call.user() == null ? null : call.user().get("id"));
            store.<JsonObject>list("effect_logs").add(log);
            return new JsonObject();
        });

        // The hosts the user follows who are live now.
        server.route("GET", "live/followed_livings", call -> {
            JsonObject me = call.user();
            JsonArray living = new JsonArray();
            for (Room room : new ArrayList<>(data(store).rooms.values())) {
                JsonObject host = store.users.get(room.hostId);
                if (!room.living || host == null || me == null || !store.follows.containsKey(str(me, "id") + ":" + room.hostId)) continue;
                JsonObject item = new JsonObject();
                item.addProperty("id", room.hostId);
                item.addProperty("name", str(host, "name"));
                item.addProperty("room_id", room.id);
                item.addProperty("vip", host.has("vip") ? str(host, "vip") : "0");
                item.addProperty("icon", str(host, "icon"));
                living.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("followed_livings", living);
            return data;
        });
        server.route("GET", "live/{room_id}/drawer/info", call -> {
            JsonArray activities = new JsonArray();
            store.<JsonObject>list("live_activities").forEach(activities::add);
            JsonObject data = new JsonObject();
            data.add("activities", activities);
            return data;
        });
        // The viewer's answer to the follow prompt: "follow" follows the host, "ignore" does not.
        server.route("GET", "live/{room_id}/show_follow_dialog_feedback", call -> {
            JsonObject me = call.user();
            Room room = data(store).rooms.get(call.intParam("room_id", 0));
            if (me == null || room == null) return Reply.error(404, "直播间不存在");
            if ("follow".equals(call.param("kind"))) store.follows.put(str(me, "id") + ":" + room.hostId, Boolean.TRUE);
            JsonObject host = store.users.get(room.hostId);
            JsonObject data = new JsonObject();
            data.addProperty("follow_state", host == null ? 0 : AccountRoutes.publicUser(store, host, me).get("follow_state").getAsInt());
            return data;
        });
    }

    /** Whether the room has done every task of "live_host_tasks" (there must be some). */
    static boolean tasksDone(Store store, Room room) {
        List<JsonObject> tasks = store.list("live_host_tasks");
        for (JsonObject task : new ArrayList<>(tasks)) {
            if (progress(store, room, str(task, "kind")) < num(task, "goal")) return false;
        }
        return !tasks.isEmpty();
    }

    private static int progress(Store store, Room room, String kind) {
        LiveGiftRoutes.Room gifts = LiveGiftRoutes.data(store).room(String.valueOf(room.id));
        return "diamonds".equals(kind) ? gifts.diamonds : "heat".equals(kind) ? gifts.heat : "watchers".equals(kind) ? room.watched.size() : 0;
    }

    /** The host of the room or one of the host's managers. */
    static boolean mayManage(Store store, Room room, JsonObject me) {
        return room.hostId == num(me, "id") || data(store).managers.contains(room.hostId + ":" + str(me, "id"));
    }

    /**
     * The entry line of a viewer and, when "live_come_in" has one for the viewer's VIP level (vip,
     * zip_url, text_bg_url, user_come_in_front, user_come_in_bg), its entry effect.
     */
    private static JsonObject entry(Store store, JsonObject viewer) {
        JsonObject entry = new JsonObject();
        entry.addProperty("text", str(viewer, "name") + " 加入直播间");
        JsonObject line = new JsonObject();
        line.addProperty("kind", "text");
        line.addProperty("content", entry.get("text").getAsString());
        line.addProperty("color", "#ffffff");
        JsonArray list = new JsonArray();
        list.add(line);
        entry.add("list", list);
        JsonObject effect = null;
        String vip = WalletAndTaskRoutes.vipOf(store, viewer);
        for (JsonObject each : new ArrayList<>(store.<JsonObject>list("live_come_in"))) {
            if (str(each, "vip").equals(vip)) effect = each;
        }
        for (String key : new String[]{"zip_url", "text_bg_url", "user_come_in_front", "user_come_in_bg"}) {
            entry.addProperty(key, str(effect, key));
        }
        return entry;
    }

    /** The host of the live room, null for no such room. */
    static JsonObject host(Store store, String roomId) {
        Room room = roomId == null || !roomId.matches("\\d+") ? null : data(store).rooms.get(Integer.parseInt(roomId));
        return room == null ? null : store.users.get(room.hostId);
    }

    private static JsonObject member(Store store, String id) {
        try {
            return store.users.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The coins (cai_coin, which gifts earn) the host of the group's video room holds, "0" before it has one. */
    static String groupHostCm(Store store, String groupId) {
        GroupRoom room = data(store).groupRooms.get(groupId);
        return String.valueOf(num(room == null ? null : store.users.get(room.hostId), "cai_coin"));
    }

    private static GroupRoom groupRoom(Store store, int roomId) {
        for (GroupRoom room : new ArrayList<>(data(store).groupRooms.values())) {
            if (room.id == roomId) return room;
        }
        return null;
    }

    private static synchronized List<JsonObject> chosen(Store store, String roomId) {
        return data(store).chosen.computeIfAbsent(roomId, k -> new ArrayList<>());
    }

    private static synchronized List<JsonObject> sung(Store store, String roomId) {
        return data(store).sung.computeIfAbsent(roomId, k -> new ArrayList<>());
    }

    /** A page (start, length) of songs as LiveSong. */
    private static JsonObject songs(Call call, List<JsonObject> all) {
        int start = Math.max(0, call.intParam("start", 0));
        int length = call.intParam("length", 20);
        JsonArray page = new JsonArray();
        List<JsonObject> copy = new ArrayList<>(all);
        for (int i = start; i < copy.size() && i < start + length; i++) page.add(copy.get(i));
        JsonObject answer = new JsonObject();
        answer.add("songs", page);
        return answer;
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
