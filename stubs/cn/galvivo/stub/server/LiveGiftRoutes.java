package cn.galvivo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Endpoints of the API server stand-in: gifts in a live room and what they leave there.
 * The gift catalogue is the store list "live_gifts" (gift_id, name, icon, price, and box_diamonds
 * for a gift that leaves a diamond box); a user's diamonds are the "diamond_count" number on the
 * user object, as for WalletAndTaskRoutes' gifts. Per room the server keeps the heat (one point per diamond
 * given; heat_level counts the full thousands), the diamonds received and the diamond boxes.
 * A gift sent is told to the room's IM group (the room id) as command 2074, the gift message the
 * room shows (sent as the server's account, SERVER_ACCOUNT); a box it leaves opens box_delay seconds later (store config, default 60) and each
 * user may claim it once, for an equal share of its diamonds among the first five claims.
 */
public class LiveGiftRoutes implements Routes {

    private static final int BOX_SHARES = 5;
    /** The IM account the server speaks in a room with. */
    public static final String SERVER_ACCOUNT = "admin";

    static final class Room {
        int heat;
        int diamonds;
        final Map<String, JsonObject> boxes = new LinkedHashMap<>();
        final Map<String, Set<Integer>> claims = new LinkedHashMap<>();
    }

    static final class Data {
        final Map<String, Room> rooms = new LinkedHashMap<>();
        int seq = 5000;

        synchronized Room room(String id) {
            return rooms.computeIfAbsent(id, k -> new Room());
        }
    }

    static Data data(Store store) {
        return store.bucket("p11", Data::new);
    }

    @Override
    public void register(StubServer server) {
        Store store = server.store();

        // The gift panel of a room: the catalogue and the viewer's diamonds.
        server.route("GET", "v1/live/gift/files_list/{room_id}", call -> {
            JsonObject me = call.user();
            JsonObject infos = new JsonObject();
            JsonArray gifts = new JsonArray();
            store.<JsonObject>list("live_gifts").forEach(gifts::add);
            infos.add("gift_list", gifts);
            infos.addProperty("diamond_count", String.valueOf(me == null ? 0 : num(me, "diamond_count")));
            return infos;
        });

        server.route("GET", "v1/live/gift/send/{room_id}/{gift_id}", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String roomId = call.param("room_id");
            JsonObject gift = find(store.list("live_gifts"), "gift_id", call.param("gift_id"));
            if (gift == null) return Reply.error(404, "礼物不存在");
            int price = gift.has("price") ? gift.get("price").getAsInt() : 0;
            JsonObject message = new JsonObject();
            JsonObject data = new JsonObject();
            synchronized (store) {
                if (num(me, "diamond_count") < price) return Reply.error(401001, "钻石余额不足");
                me.addProperty("diamond_count", num(me, "diamond_count") - price);
                Data all = data(store);
                Room room = all.room(roomId);
                room.heat += price;
                room.diamonds += price;
                long now = System.currentTimeMillis() / 1000;
                int boxDiamonds = gift.has("box_diamonds") ? gift.get("box_diamonds").getAsInt() : 0;
                if (boxDiamonds > 0) {
                    JsonObject box = new JsonObject();
                    String boxId;
                    synchronized (all) {
                        boxId = String.valueOf(++all.seq);
                    }
                    box.addProperty("box_id", boxId);
                    box.addProperty("box_ts", now + (store.config.has("box_delay") ? store.config.get("box_delay").getAsInt() : 60));
                    box.addProperty("diamonds", boxDiamonds);
                    room.boxes.put(boxId, box);
                    message.addProperty("box_id", boxId);
                    message.addProperty("box_ts", box.get("box_ts").getAsLong());
                    data.addProperty("box_id", boxId);
                    data.addProperty("box_ts", box.get("box_ts").getAsLong());
                }
                message.addProperty("id", str(gift, "gift_id"));
                message.addProperty("name", str(gift, "name"));
                message.addProperty("icon", str(gift, "icon"));
                message.addProperty("c", 1);
                message.addProperty("ts", now);
                message.addProperty("room_id", roomId);
                message.addProperty("room_diamonds", String.valueOf(room.diamonds));
                message.addProperty("total_diamonds_receive", String.valueOf(room.diamonds));
                JsonObject sender = new JsonObject();
                sender.addProperty("id", str(me, "id"));
                sender.addProperty("name", str(me, "name"));
                sender.addProperty("icon", str(me, "icon"));
                message.add("u", sender);
                data.addProperty("diamond_count", String.valueOf(num(me, "diamond_count")));
                data.addProperty("gift_id", str(gift, "gift_id"));
                data.addProperty("heat", room.heat);
                data.addProperty("heat_level", String.valueOf(room.heat / 1000));
                data.addProperty("ts", now);
            }
            JsonObject command = new JsonObject();
            command.addProperty("userAction", 2074);
            command.addProperty("actionParam", message.toString());
            byte[] bytes = command.toString().getBytes(StandardCharsets.UTF_8);
            // Sent as the server's own account, so the giver sees the gift too.
            ImAdmin.run(api -> {
                api.addGroupMember(roomId, SERVER_ACCOUNT, true);
                api.sendCustomMessage(SERVER_ACCOUNT, "Group", roomId, bytes, "gift");
            });
            return data;
        });

        // Releasing the heat spends its full thousands.
        server.route("GET", "live/{room_id}/heat/release", call -> {
            if (call.user() == null) return Reply.error(401, "请先登录");
            Room room = data(store).room(call.param("room_id"));
            JsonObject data = new JsonObject();
            synchronized (store) {
                if (room.heat < 1000) return Reply.error(400, "热力值小于1000， 无法发射");
                room.heat %= 1000;
                data.addProperty("heat", room.heat);
                data.addProperty("heat_level", String.valueOf(room.heat / 1000));
            }
            return data;
        });

        server.route("GET", "v1/live/gift/receive_box/{room_id}/{box_id}", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            Room room = data(store).room(call.param("room_id"));
            String boxId = call.param("box_id");
            JsonObject data = new JsonObject();
            synchronized (store) {
                JsonObject box = room.boxes.get(boxId);
                if (box == null) return Reply.error(404, "宝箱不存在");
                if (box.get("box_ts").getAsLong() > System.currentTimeMillis() / 1000) {
                    return Reply.error(400, "宝箱还未开启");
                }
                Set<Integer> claimed = room.claims.computeIfAbsent(boxId, k -> new LinkedHashSet<>());
                int userId = me.get("id").getAsInt();
                if (claimed.contains(userId)) return Reply.error(400, "已经领过了");
                if (claimed.size() >= BOX_SHARES) return Reply.error(400, "宝箱已被领完");
                claimed.add(userId);
                int share = box.get("diamonds").getAsInt() / BOX_SHARES;
                me.addProperty("diamond_count", num(me, "diamond_count") + share);
                data.addProperty("diamond_count", String.valueOf(share));
            }
            return data;
        });
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject each : new ArrayList<>(list)) {
            if (value != null && value.equals(str(each, key))) {
                return each;
            }
        }
        return null;
    }

    private static String str(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    private static int num(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : 0;
    }
}
