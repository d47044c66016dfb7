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
 * A gift sent is told to the room's IM group (the room id) as command 2074 (2067 in a group's video
 * room), the gift message the room shows (sent as the server's account, SERVER_ACCOUNT); it earns
 * its receiver (a live room's host, the member a group room's gift is for) its price in coins
 * (cai_coin, total_cm in the message), as a video gift does; a box it leaves opens box_delay
 * seconds later (store config, default 60) and each user may claim it once, for an equal share of
 * its diamonds among the first five claims. Paid coloured barrage and red packets are here too,
 * and what each user spent in a room (its top list, LiveRoomRoutes' live/{room}/users) and within
 * the hour (billboard/rank/hour), and the year event's beast the gifts beat (registerNian).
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
        /** user id -> diamonds the user spent in the room (gifts, coloured barrage, red packets) */
        final Map<String, Integer> given = new LinkedHashMap<>();
        /** code -> red packet or benefit package: kind, sender, total, num, left, box_ts, gains {user id: {gain, time}} */
        final Map<String, JsonObject> redpacks = new LinkedHashMap<>();
        /** the year event: diamonds given towards beating the beast, and what it dropped (id -> bag) */
        int nianHits;
        final Map<String, JsonObject> nianBags = new LinkedHashMap<>();
    }

    static final class Data {
        final Map<String, Room> rooms = new LinkedHashMap<>();
        int seq = 5000;

        synchronized Room room(String id) {
            return rooms.computeIfAbsent(id, k -> new Room());
        }
    }

    static Data data(Store store) {
        return store.bucket("live_gift_data", Data::new);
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

        Handler send = call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String roomId = call.param("room_id");
            JsonObject gift = find(store.list("live_gifts"), "gift_id", call.param("gift_id"));
            if (gift == null) return Reply.error(404, "礼物不存在");
            int price = gift.has("price") ? gift.get("price").getAsInt() : 0;
            // a group room's gift goes to the member named, a live room's to its host
            boolean group = call.path.startsWith("v1/group/");
            JsonObject receiver = VisitorAndPostRoutes.user(store, call.param("user_id"));
            JsonObject credited = group ? receiver : LiveRoomRoutes.host(store, roomId);
            JsonObject message = new JsonObject();
            JsonObject data = new JsonObject();
            JsonObject nianDrop;
            synchronized (store) {
                if (num(me, "diamond_count") < price) return Reply.error(401001, "钻石余额不足");
                me.addProperty("diamond_count", num(me, "diamond_count") - price);
                // as a video gift: the receiver earns the diamonds as coins
                if (credited != null) WalletAndTaskRoutes.add(credited, "cai_coin", price);
                Data all = data(store);
                Room room = all.room(roomId);
                room.heat += price;
                room.diamonds += price;
                spent(store, roomId, room, me, price);
                nianDrop = nianHit(store, room, price);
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
                if (credited != null) message.addProperty("total_cm", String.valueOf(num(credited, "cai_coin")));
                message.addProperty("room_cm", String.valueOf(room.diamonds));
                JsonObject sender = new JsonObject();
                sender.addProperty("id", str(me, "id"));
                sender.addProperty("name", str(me, "name"));
                sender.addProperty("icon", str(me, "icon"));
                message.add("u", sender);
                if (receiver != null) message.add("tu", sender(receiver));
                data.addProperty("diamond_count", String.valueOf(num(me, "diamond_count")));
                data.addProperty("gift_id", str(gift, "gift_id"));
                data.addProperty("heat", room.heat);
                data.addProperty("heat_level", String.valueOf(room.heat / 1000));
                data.addProperty("ts", now);
            }
            JsonObject command = new JsonObject();
            command.addProperty("userAction", group ? 2067 : 2074);
            command.addProperty("actionParam", message.toString());
            byte[] bytes = command.toString().getBytes(StandardCharsets.UTF_8);
            // Sent as the server's own account, so the giver sees the gift too.
            ImAdmin.run(api -> {
                api.addGroupMember(roomId, SERVER_ACCOUNT, true);
                api.sendCustomMessage(SERVER_ACCOUNT, "Group", roomId, bytes, "gift");
            });
            // the year event: the beast's progress, and what it drops once beaten
            if (store.config.has("live_nian")) tellRoom(roomId, 2092, animal(store, roomId), "nian");
            if (nianDrop != null) tellRoom(roomId, 2093, nianDrop, "nian");
            return data;
        };
        server.route("GET", "v1/live/gift/send/{room_id}/{gift_id}", send);
        // In a group's video room the gift goes to one member (user_id), told to the room as command 2067.
        server.route("GET", "v1/group/live/send_gift/{room_id}/{gift_id}/{user_id}", send);
        server.route("GET", "v1/group/live/gift/list/{group_id}", call -> {
            JsonObject me = call.user();
            JsonObject infos = new JsonObject();
            JsonArray gifts = new JsonArray();
            store.<JsonObject>list("live_gifts").forEach(gifts::add);
            infos.add("gift_list", gifts);
            infos.addProperty("diamond_count", String.valueOf(me == null ? 0 : num(me, "diamond_count")));
            return infos;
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

        // Coloured barrage: the types are the server's list "live_barrages" (barrage_id, title,
        // price, color {name, text, back1, back2}, vip_only); a type costs its price in diamonds each
        // time and the room sees the barrage scroll by (command 2090). Status 1: no such type for
        // the user, 2: not enough diamonds.
        server.route("GET", "live/{room_id}/barrage/pay", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String roomId = call.param("room_id");
            JsonObject type = null;
            for (JsonObject each : barrages(store, me)) {
                if (str(each, "barrage_id").equals(String.valueOf(call.param("barrage_id")))) type = each;
            }
            JsonObject data = new JsonObject();
            int price = type == null ? 0 : num(type, "price");
            Room room = data(store).room(roomId);
            synchronized (store) {
                if (type == null || !type.get("available").getAsBoolean()) {
                    data.addProperty("status", 1);
                    return data;
                }
                if (num(me, "diamond_count") < price) {
                    data.addProperty("status", 2);
                    return data;
                }
                me.addProperty("diamond_count", num(me, "diamond_count") - price);
                room.heat += price;
                spent(store, roomId, room, me, price);
                data.addProperty("status", 0);
                data.addProperty("diamond_count", String.valueOf(num(me, "diamond_count")));
                data.addProperty("heat", String.valueOf(room.heat));
                data.addProperty("heat_level", String.valueOf(room.heat / 1000));
                data.addProperty("ts", System.currentTimeMillis() / 1000);
            }
            JsonArray list = new JsonArray();
            barrages(store, me).forEach(list::add);
            data.add("barrage_list", list);
            JsonObject barrage = new JsonObject();
            barrage.add("u", sender(me));
            barrage.addProperty("text", String.valueOf(call.param("content")));
            if (type.has("color")) barrage.add("color", type.get("color"));
            tellRoom(roomId, 2090, barrage, "barrage");
            return data;
        });

        // Red packets in a room, and the benefit packages a host whose tasks are all done hands out
        // (LiveRoomRoutes' live/{room}/tasks). The amounts and counts offered are the server's lists
        // "live_redpack_totals" / "live_benefit_totals" (total, desc) and "live_redpack_nums" /
        // "live_benefit_nums" (num, desc), the rules the config "live_redpack_rules" /
        // "live_benefit_rules" (texts) and "..._help_url". A red packet costs its total in diamonds, a
        // benefit package is the server's reward (one per show). The room sees a packet as a box
        // (command 2081, kind "redpack" or "benefit_packages") that opens box_delay seconds later
        // (config, default 60), and its shares go to the first num users who open it.
        for (String[] kind : new String[][]{{"redpack", "live_redpack", "红包"}, {"benefit_packages", "live_benefit", "福利包"}}) {
            server.route("GET", "live/{room_id}/" + kind[0] + "/pre_create", call -> {
                JsonObject data = new JsonObject();
                JsonArray totals = new JsonArray();
                store.<JsonObject>list(kind[1] + "_totals").forEach(totals::add);
                JsonArray nums = new JsonArray();
                store.<JsonObject>list(kind[1] + "_nums").forEach(nums::add);
                data.add("total_list", totals);
                data.add("num_list", nums);
                if (store.config.has(kind[1] + "_rules")) data.add("desc_list", store.config.get(kind[1] + "_rules"));
                if (store.config.has(kind[1] + "_help_url")) data.add("help_url", store.config.get(kind[1] + "_help_url"));
                return data;
            });
            server.route("POST", "live/{room_id}/" + kind[0] + "/create", call -> {
                JsonObject me = call.user();
                if (me == null) return Reply.error(401, "请先登录");
                String roomId = call.param("room_id");
                int total = call.intParam("total", 0);
                int num = call.intParam("num", 0);
                if (num <= 0 || total < num) return Reply.error(400, "每个" + kind[2] + "至少1钻石");
                Room room = data(store).room(roomId);
                LiveRoomRoutes.Room live = LiveRoomRoutes.data(store).rooms.get(call.intParam("room_id", 0));
                boolean benefit = kind[0].equals("benefit_packages");
                JsonObject pack = new JsonObject();
                long now = System.currentTimeMillis() / 1000;
                synchronized (store) {
                    if (benefit) {
                        if (live == null || live.hostId != num(me, "id")) return Reply.error(403, "只有主播可以发福利包");
                        if (!LiveRoomRoutes.tasksDone(store, live)) return Reply.error(400, "完成全部主播任务后才可以发福利包");
                        if (live.benefitAt == live.startAt) return Reply.error(400, "本场直播已经发过福利包");
                        live.benefitAt = live.startAt;
                    } else {
                        if (num(me, "diamond_count") < total) return Reply.error(401001, "钻石余额不足");
                        me.addProperty("diamond_count", num(me, "diamond_count") - total);
                        spent(store, roomId, room, me, total);
                    }
                    pack.addProperty("code", store.newToken().substring(0, 12));
                    pack.addProperty("kind", kind[0]);
                    pack.addProperty("sender", str(me, "id"));
                    pack.addProperty("total", total);
                    pack.addProperty("num", num);
                    pack.addProperty("left", total);
                    pack.addProperty("box_ts", now + (store.config.has("box_delay") ? store.config.get("box_delay").getAsInt() : 60));
                    pack.add("gains", new JsonObject());
                    room.redpacks.put(str(pack, "code"), pack);
                }
                JsonObject message = new JsonObject();
                message.addProperty("kind", kind[0]);
                // the version the sender's app is: older apps leave the packet alone
                message.addProperty("app_ver", call.clientInfo().has("version") ? call.clientInfo().get("version").getAsString() : "0");
                message.addProperty("name", kind[2]);
                message.addProperty("c", 1);
                message.addProperty("ts", now);
                message.addProperty("room_id", roomId);
                message.add("box_id", pack.get("code"));
                message.add("box_ts", pack.get("box_ts"));
                message.add("u", sender(me));
                tellRoom(roomId, 2081, message, kind[0]);
                JsonObject data = new JsonObject();
                data.add("code", pack.get("code"));
                data.addProperty("ts", String.valueOf(now));
                return data;
            });
            server.route("POST", "live/{room_id}/" + kind[0] + "/open", call -> {
                JsonObject me = call.user();
                if (me == null) return Reply.error(401, "请先登录");
                Room room = data(store).room(call.param("room_id"));
                JsonObject pack = room.redpacks.get(String.valueOf(call.param("code")));
                if (pack == null || !kind[0].equals(str(pack, "kind"))) return Reply.error(404, kind[2] + "不存在");
                if (pack.get("box_ts").getAsLong() > System.currentTimeMillis() / 1000) return Reply.error(400, kind[2] + "还未开启");
                JsonObject answer = new JsonObject();
                synchronized (store) {
                    JsonObject gains = takeShare(pack, me);
                    String mine = str(me, "id");
                    // 409006: the user got a share; 409007: all shares are gone
                    answer.addProperty("red_status", gains.has(mine) ? 409006 : 409007);
                    answer.addProperty("gain", gains.has(mine) ? num(gains.getAsJsonObject(mine), "gain") : 0);
                    answer.addProperty("diamond_count", num(me, "diamond_count"));
                }
                answer.add("code", pack.get("code"));
                JsonObject sender = store.users.get(num(pack, "sender"));
                if (sender != null) answer.add("user", sender(sender));
                return answer;
            });
            server.route("POST", "live/{room_id}/" + kind[0] + "/detail", call -> {
                Room room = data(store).room(call.param("room_id"));
                JsonObject pack = room.redpacks.get(String.valueOf(call.param("code")));
                if (pack == null || !kind[0].equals(str(pack, "kind"))) return Reply.error(404, kind[2] + "不存在");
                JsonArray list = new JsonArray();
                int got = 0;
                synchronized (store) {
                    for (Map.Entry<String, com.google.gson.JsonElement> gain : pack.getAsJsonObject("gains").entrySet()) {
                        JsonObject user = store.users.get(Integer.parseInt(gain.getKey()));
                        JsonObject item = new JsonObject();
                        if (user != null) item.add("user", sender(user));
                        item.addProperty("gain", String.valueOf(num(gain.getValue().getAsJsonObject(), "gain")));
                        item.addProperty("time", str(gain.getValue().getAsJsonObject(), "time"));
                        got += num(gain.getValue().getAsJsonObject(), "gain");
                        list.add(item);
                    }
                }
                JsonObject data = new JsonObject();
                data.addProperty("gain_desc_live", "已领取" + list.size() + "/" + num(pack, "num") + "个，共" + got + "/" + num(pack, "total") + "钻石");
                data.add("ug_list", list);
                return data;
            });
        }

        registerNian(server, store);

        // The hour's ranking: the hosts by the diamonds their rooms got this hour, and the users by
        // the diamonds they spent in rooms this hour; mine is the asker's place.
        server.route("GET", "billboard/rank/hour", call -> {
            long hourStart = System.currentTimeMillis() / 3600000 * 3600000;
            Map<String, Integer> hosts = new LinkedHashMap<>();
            Map<String, Integer> guys = new LinkedHashMap<>();
            for (JsonObject spend : new ArrayList<>(store.<JsonObject>list("live_spends"))) {
                if (spend.get("time").getAsLong() < hourStart) continue;
                LiveRoomRoutes.Room live = LiveRoomRoutes.data(store).rooms.get(num(spend, "room_id"));
                if (live != null) hosts.merge(String.valueOf(live.hostId), num(spend, "diamonds"), Integer::sum);
                guys.merge(str(spend, "user_id"), num(spend, "diamonds"), Integer::sum);
            }
            JsonObject data = new JsonObject();
            data.add("anchor_rank", hourRank(store, hosts, call.user()));
            data.add("guys_rank", hourRank(store, guys, call.user()));
            data.addProperty("title", "小时榜");
            data.addProperty("expire", (int) ((hourStart + 3600000 - System.currentTimeMillis()) / 1000));
            return data;
        });
    }

    /**
     * The year event, while the config "live_nian" holds it ({icon_url, h5_url, hp: the diamonds of
     * gifts that beat the beast, drop: "redPack" or "box", diamonds and num: the red packet's
     * diamonds and shares (a box's shares too), reward_icon and reward_desc: what a box holds}). The
     * gifts in a room beat its beast (command 2092 tells the room its progress); beaten, it drops a
     * red packet or a box (command 2093) and comes back. The room's IM message carries no room for
     * these asks, so a bag is found by its id: a red packet's shares go, nearly equal, to its first
     * num openers (in diamonds, luckMan the one who got most), a box's reward to its first num
     * openers ("nian_rewards").
     */
    private static void registerNian(StubServer server, Store store) {
        server.route("POST", "live/nian/{room_id}/redpack/detail", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject bag = nianBag(store, call.param("id"), "redPack");
            if (bag == null) return Reply.error(404, "红包不存在");
            JsonObject answer = new JsonObject();
            synchronized (store) {
                JsonObject gains = takeShare(bag, me);
                String mine = str(me, "id");
                answer.addProperty("status", gains.has(mine) ? 1 : 0);
                answer.addProperty("gain_diamond", gains.has(mine) ? String.valueOf(num(gains.getAsJsonObject(mine), "gain")) : "0");
                JsonArray lucky = new JsonArray();
                String best = null;
                int got = 0;
                for (Map.Entry<String, com.google.gson.JsonElement> gain : gains.entrySet()) {
                    int each = num(gain.getValue().getAsJsonObject(), "gain");
                    if (best == null || each > num(gains.getAsJsonObject(best), "gain")) best = gain.getKey();
                    got += each;
                }
                for (Map.Entry<String, com.google.gson.JsonElement> gain : gains.entrySet()) {
                    JsonObject item = new JsonObject();
                    JsonObject user = store.users.get(Integer.parseInt(gain.getKey()));
                    if (user != null) item.add("user", sender(user));
                    item.addProperty("timestamp", str(gain.getValue().getAsJsonObject(), "time"));
                    item.addProperty("luckMan", gain.getKey().equals(best) && gains.size() >= num(bag, "num") ? 1 : 0);
                    item.addProperty("diamodsCout", String.valueOf(num(gain.getValue().getAsJsonObject(), "gain")));
                    lucky.add(item);
                }
                answer.add("lucky_list", lucky);
                answer.addProperty("gain_desc_live", "已领取" + gains.size() + "/" + num(bag, "num") + "个，共" + got + "/" + num(bag, "total") + "钻石");
            }
            answer.add("route", GroupAndTopicRoutes.route("my_wallet", "from", "nian"));
            return answer;
        });
        server.route("POST", "live/nian/{room_id}/box/detail", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject bag = nianBag(store, call.param("id"), "box");
            if (bag == null) return Reply.error(404, "宝箱不存在");
            JsonObject answer = new JsonObject();
            synchronized (store) {
                JsonObject gains = bag.getAsJsonObject("gains");
                String mine = str(me, "id");
                if (!gains.has(mine) && gains.size() < num(bag, "num")) {
                    JsonObject reward = new JsonObject();
                    reward.addProperty("user_id", mine);
                    reward.add("bag", bag.get("id"));
                    reward.add("reward", bag.get("reward_desc"));
                    reward.addProperty("time", System.currentTimeMillis());
                    store.<JsonObject>list("nian_rewards").add(reward);
                    gains.add(mine, reward);
                }
                answer.addProperty("status", gains.has(mine) ? 1 : 0);
                answer.add("forward_url", bag.get("reward_icon"));
                if (gains.has(mine)) answer.add("forward_desc", bag.get("reward_desc"));
            }
            return answer;
        });
    }

    /** The room's beast takes the diamonds given; beaten, it drops a bag (the 2093 message) and comes back. */
    private static JsonObject nianHit(Store store, Room room, int diamonds) {
        if (!store.config.has("live_nian")) return null;
        JsonObject nian = store.config.getAsJsonObject("live_nian");
        room.nianHits += diamonds;
        int hp = Math.max(1, num(nian, "hp"));
        if (room.nianHits < hp) return null;
        room.nianHits %= hp;
        JsonObject bag = new JsonObject();
        bag.addProperty("id", store.newToken().substring(0, 12));
        bag.addProperty("type", "box".equals(str(nian, "drop")) ? "box" : "redPack");
        bag.addProperty("num", Math.max(1, num(nian, "num")));
        bag.addProperty("total", num(nian, "diamonds"));
        bag.addProperty("left", num(nian, "diamonds"));
        bag.addProperty("reward_icon", str(nian, "reward_icon"));
        bag.addProperty("reward_desc", str(nian, "reward_desc"));
        bag.add("gains", new JsonObject());
        room.nianBags.put(str(bag, "id"), bag);
        JsonObject drop = new JsonObject();
        drop.add("id", bag.get("id"));
        drop.add("type", bag.get("type"));
        drop.addProperty("desc", "box".equals(str(bag, "type")) ? "年兽被打跑了，掉落了宝箱" : "年兽被打跑了，掉落了" + num(bag, "total") + "钻石红包");
        return drop;
    }

    /** The year event's beast in a room as the room shows it (live_animal), or null while the event is off. */
    static JsonObject animal(Store store, String roomId) {
        if (!store.config.has("live_nian")) return null;
        JsonObject nian = store.config.getAsJsonObject("live_nian");
        JsonObject animal = new JsonObject();
        animal.addProperty("icon_url", str(nian, "icon_url"));
        animal.addProperty("progress", data(store).room(roomId).nianHits * 100 / Math.max(1, num(nian, "hp")));
        animal.addProperty("h5_url", str(nian, "h5_url"));
        return animal;
    }

    private static JsonObject nianBag(Store store, String id, String type) {
        synchronized (data(store)) {
            for (Room room : data(store).rooms.values()) {
                JsonObject bag = room.nianBags.get(String.valueOf(id));
                if (bag != null && type.equals(str(bag, "type"))) return bag;
            }
        }
        return null;
    }

    /** Diamonds the user spent in the room: the room's top list and the hour's ranking count them. */
    private static void spent(Store store, String roomId, Room room, JsonObject me, int diamonds) {
        room.given.merge(str(me, "id"), diamonds, Integer::sum);
        JsonObject spend = new JsonObject();
        spend.addProperty("room_id", roomId);
        spend.addProperty("user_id", str(me, "id"));
        spend.addProperty("diamonds", diamonds);
        spend.addProperty("time", System.currentTimeMillis());
        store.<JsonObject>list("live_spends").add(spend);
    }

    /** The coloured barrage types, each marked available for the user (a VIP-only one for VIPs). */
    static List<JsonObject> barrages(Store store, JsonObject me) {
        List<JsonObject> types = new ArrayList<>();
        boolean vip = me != null && !"0".equals(WalletAndTaskRoutes.vipOf(store, me));
        for (JsonObject type : store.<JsonObject>list("live_barrages")) {
            JsonObject copy = type.deepCopy();
            copy.addProperty("available", vip || num(type, "vip_only") == 0);
            types.add(copy);
        }
        return types;
    }

    /** The boxes of the room not yet all claimed (gift boxes, red packets), as the join lists them. */
    static JsonArray boxes(Store store, String roomId) {
        Room room = data(store).room(roomId);
        JsonArray boxes = new JsonArray();
        synchronized (store) {
            for (JsonObject pack : room.redpacks.values()) {
                if (pack.getAsJsonObject("gains").size() >= num(pack, "num")) continue;
                JsonObject box = new JsonObject();
                box.add("box_id", pack.get("code"));
                box.add("box_ts", pack.get("box_ts"));
                box.add("kind", pack.get("kind"));
                JsonObject sender = store.users.get(num(pack, "sender"));
                if (sender != null) box.add("user", sender(sender));
                boxes.add(box);
            }
        }
        return boxes;
    }

    private static JsonObject hourRank(Store store, Map<String, Integer> scores, JsonObject me) {
        List<String> ids = new ArrayList<>(scores.keySet());
        ids.sort((a, b) -> scores.get(b) - scores.get(a));
        JsonArray list = new JsonArray();
        JsonObject rank = new JsonObject();
        for (int i = 0; i < ids.size(); i++) {
            JsonObject user = store.users.get(Integer.parseInt(ids.get(i)));
            if (user == null) continue;
            JsonObject item = new JsonObject();
            item.add("user_info", sender(user));
            item.addProperty("rank", i + 1);
            item.addProperty("score_number", String.valueOf(scores.get(ids.get(i))));
            item.addProperty("follow_state", me != null && store.follows.containsKey(str(me, "id") + ":" + ids.get(i)) ? 1 : 0);
            list.add(item);
            if (me != null && ids.get(i).equals(str(me, "id"))) {
                JsonObject mine = new JsonObject();
                mine.add("user_info", sender(user));
                mine.addProperty("rank", i + 1);
                mine.addProperty("diamonds", scores.get(ids.get(i)));
                mine.addProperty("score_number", String.valueOf(scores.get(ids.get(i))));
                rank.add("mine", mine);
            }
        }
        rank.add("ranking_list", list);
        return rank;
    }

    static JsonObject sender(JsonObject user) {
        JsonObject sender = new JsonObject();
        sender.addProperty("id", str(user, "id"));
        sender.addProperty("name", str(user, "name"));
        sender.addProperty("icon", str(user, "icon"));
        sender.addProperty("vip", user.has("vip") ? str(user, "vip") : "0");
        return sender;
    }

    /** A room command from the server's account to the room's IM group. */
    static void tellRoom(String roomId, int action, JsonObject param, String description) {
        JsonObject command = new JsonObject();
        command.addProperty("userAction", action);
        command.addProperty("actionParam", param.toString());
        byte[] bytes = command.toString().getBytes(StandardCharsets.UTF_8);
        ImAdmin.run(api -> {
            api.addGroupMember(roomId, SERVER_ACCOUNT, true);
            api.sendCustomMessage(SERVER_ACCOUNT, "Group", roomId, bytes, description);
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

    /**
     * The user's share of a packet ("gains" by user id, each {gain, time}), taken once while shares
     * are left and added to the user's diamonds; answers the packet's gains. Callers hold the store's lock.
     */
    private static JsonObject takeShare(JsonObject pack, JsonObject me) {
        JsonObject gains = pack.getAsJsonObject("gains");
        String mine = str(me, "id");
        if (!gains.has(mine) && gains.size() < num(pack, "num")) {
            int left = num(pack, "left");
            int shares = num(pack, "num") - gains.size();
            // the last share takes what is left; the others an equal part of it
            int gain = shares == 1 ? left : Math.max(1, left / shares);
            JsonObject got = new JsonObject();
            got.addProperty("gain", gain);
            got.addProperty("time", new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date()));
            gains.add(mine, got);
            pack.addProperty("left", left - gain);
            me.addProperty("diamond_count", num(me, "diamond_count") + gain);
        }
        return gains;
    }

    private static String str(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    private static int num(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : 0;
    }
}
