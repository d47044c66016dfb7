package cn.galvivo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Endpoints of the API server stand-in: diamond, VIP and cloud-storage orders with the
 * payment services' notices, coin exchange, gifts and wealth levels, medals, user levels and
 * honours, the wallet and withdrawals (WeChat, bank card), real-name verification, the help posts,
 * questions and feedback, and the task hall (daily and make-up sign-in, daily and new-user tasks).
 *
 * A user's balances and records live on the server's user object (diamond_count, cai_coin,
 * food_coupon, bonus_fen, wealth, vip and vip_expire, cloud_spaces, authentication, bank ...) and
 * in this file's buckets. What the shop and the task hall offer are the store lists that tests or
 * POST /__stub/list/{name} fill: diamond_goods, vip_goods, vip_tabs, cloud_goods, exchange_goods,
 * gifts, wealth_levels, wealth_privileges, wealth_settings, medals, user_levels, level_tasks,
 * level_privileges, daily_tasks, newbie_tasks, help_questions (each list's fields are given where it is read). Alipay and WeChat Pay pay
 * nothing here (billingPaysForTests is for tests only).
 */
public class WalletAndTaskRoutes implements Routes {

    @Override
    public void register(StubServer server) {
        Store store = server.store();
        registerTasks(store, server);
        registerNewbie(store, server);
        registerPay(store, server);
        registerCloud(store, server);
        registerCloudWorks(store, server);
        registerCloudUpload(store, server);
        registerWallet(store, server);
        registerAuth(store, server);
        registerGifts(store, server);
        registerMedals(store, server);
        registerHelp(store, server);
        registerLevels(store, server);
    }

    // ---------------------------------------------------------------- gifts and wealth

    /**
     * Gifts ("gifts": gift_id, kind diamond_gift or bean_gift, name, icon, price) cost the giver
     * diamonds or food coupons; a diamond gift earns the receiver as many coins and the giver as
     * much wealth. A video's receiver is its owner in the "videos" list (id, user_id).
     */
    private void registerGifts(Store store, StubServer server) {
        server.route("GET", "v2/video/gift/list", call -> {
            JsonObject me = call.user();
            JsonObject data = new JsonObject();
            data.addProperty("diamond_count", String.valueOf(me == null ? 0 : num(me, "diamond_count")));
            data.addProperty("bean_count", String.valueOf(me == null ? 0 : num(me, "food_coupon")));
            JsonArray gifts = new JsonArray();
            store.<JsonObject>list("gifts").forEach(gifts::add);
            data.add("gift_list", gifts);
            if (me != null) addWealth(store, me, data);
            return data;
        });
        server.route("GET", "v1/video/gift/send", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject gift = null;
            for (JsonObject g : store.<JsonObject>list("gifts")) {
                if (String.valueOf(call.param("gift_id")).equals(str(g, "gift_id"))) gift = g;
            }
            if (gift == null) return Reply.error(404, "礼物不存在");
            JsonObject receiver = null;
            String videoId = call.param("video_id");
            if (videoId != null) {
                for (JsonObject v : store.<JsonObject>list("videos")) {
                    if (videoId.equals(str(v, "id"))) receiver = store.users.get(num(v, "user_id"));
                }
                if (receiver == null) return Reply.error(404, "作品不存在");
            } else if (call.param("user_id") != null) {
                receiver = store.users.get(call.intParam("user_id", 0));
                if (receiver == null) return Reply.error(404, "用户不存在");
            } else {
                return Reply.error(400, "送给谁？");
            }
            int count = call.intParam("num", 0);
            if (count <= 0) return Reply.error(400, "数量不正确");
            int cost = count * num(gift, "price");
            boolean diamonds = "diamond_gift".equals(str(gift, "kind"));
            String purse = diamonds ? "diamond_count" : "food_coupon";
            if (num(me, purse) < cost) return Reply.error(401001, diamonds ? "钻石余额不足" : "粮票余额不足");
            add(me, purse, -cost);
            if (diamonds) {
                add(receiver, "cai_coin", cost);
                add(me, "wealth", cost);
                newbieProgress(store, me, "send_gift");
            }
            JsonObject record = new JsonObject();
            record.addProperty("from", me.get("id").getAsInt());
            record.addProperty("to", receiver.get("id").getAsInt());
            if (videoId != null) record.addProperty("video_id", videoId);
            record.add("gift_id", gift.get("gift_id"));
            record.addProperty("num", count);
            store.<JsonObject>list("gifts_sent").add(record);
            JsonObject data = new JsonObject();
            data.addProperty("diamond_count", String.valueOf(num(me, "diamond_count")));
            data.addProperty("bean_count", String.valueOf(num(me, "food_coupon")));
            data.addProperty("food_coupon_count", String.valueOf(num(me, "food_coupon")));
            addWealth(store, me, data);
            return data;
        });
        // Levels ("wealth_levels": title, threshold, icon_url, desc_text, desc_icon, route) by the
        // diamonds given; privileges ("wealth_privileges": icon_url, icon_name, route, level) of the
        // levels reached.
        server.route("GET", "v1/user/rich_level_info", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            List<JsonObject> levels = wealthLevels(store);
            int reached = wealthLevel(store, me);
            int wealth = num(me, "wealth");
            JsonObject data = new JsonObject();
            JsonObject current = reached < 0 ? null : levels.get(reached);
            JsonObject next = reached + 1 < levels.size() ? levels.get(reached + 1) : null;
            data.addProperty("level_title", current == null ? "暂无等级" : str(current, "title"));
            data.addProperty("current_level", current == null ? "" : str(current, "title"));
            data.addProperty("next_level", next == null ? "" : str(next, "title"));
            if (current != null) data.add("logo_url", current.get("icon_url"));
            data.addProperty("level_value", String.valueOf(wealth));
            String desc;
            if (next != null) {
                String need = String.valueOf(num(next, "threshold") - wealth);
                desc = "再送出" + need + "钻石升级";
                data.addProperty("start_index", 3);
                data.addProperty("length", need.length());
            } else {
                desc = "已达到最高等级";
                data.addProperty("start_index", 0);
                data.addProperty("length", 0);
            }
            data.addProperty("level_desc", desc);
            data.addProperty("upgrade_progress", progress(store, me));
            data.addProperty("privilege_text", "我的特权");
            data.addProperty("level_text", "等级特权");
            data.addProperty("upgrade_text", "如何升级");
            data.addProperty("upgrade_desc_text", "送出钻石礼物即可增加财富值");
            data.addProperty("friend_rich_text", "好友财富榜");
            JsonArray privileges = new JsonArray();
            for (JsonObject p : store.<JsonObject>list("wealth_privileges")) {
                if (num(p, "level") <= reached + 1) privileges.add(p);
            }
            data.add("privileges", privileges);
            JsonArray all = new JsonArray();
            levels.forEach(all::add);
            data.add("levels", all);
            if (store.config.has("wealth_list_route")) data.add("wealth_list_route", store.config.get("wealth_list_route"));
            if (store.config.has("growth_record_route")) data.add("growth_record_route", store.config.get("growth_record_route"));
            return data;
        });
        server.route("GET", "v2/user/wealth_setting", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject chosen = me.has("wealth_push") ? me.getAsJsonObject("wealth_push") : new JsonObject();
            JsonArray list = new JsonArray();
            for (JsonObject item : store.<JsonObject>list("wealth_settings")) {
                JsonObject entry = new JsonObject();
                entry.add("key", item.get("key"));
                entry.add("title", item.get("title"));
                entry.addProperty("push", chosen.has(str(item, "key")) ? str(chosen, str(item, "key")) : "1");
                list.add(entry);
            }
            JsonObject data = new JsonObject();
            data.add("message", list);
            return data;
        });
        server.route("POST", "v2/user/push_wealth_setting", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonElement message = call.jsonObject().get("message");
            if (message == null || !message.isJsonArray()) return Reply.error(400, "message missing");
            JsonObject chosen = me.has("wealth_push") ? me.getAsJsonObject("wealth_push") : new JsonObject();
            for (JsonElement e : message.getAsJsonArray()) {
                chosen.addProperty(str(e.getAsJsonObject(), "key"), String.valueOf(num(e.getAsJsonObject(), "push")));
            }
            me.add("wealth_push", chosen);
            return new JsonObject();
        });
    }

    private static List<JsonObject> wealthLevels(Store store) {
        List<JsonObject> levels = new java.util.ArrayList<>(store.<JsonObject>list("wealth_levels"));
        levels.sort((a, b) -> num(a, "threshold") - num(b, "threshold"));
        return levels;
    }

    /**
     * The index of the highest level reached, -1 before the first.
     */
    private static int wealthLevel(Store store, JsonObject me) {
        int reached = -1;
        List<JsonObject> levels = wealthLevels(store);
        for (int i = 0; i < levels.size(); i++) {
            if (num(me, "wealth") >= num(levels.get(i), "threshold")) reached = i;
        }
        return reached;
    }

    /**
     * How far from the level reached to the next one, 0 to 1.
     */
    private static float progress(Store store, JsonObject me) {
        List<JsonObject> levels = wealthLevels(store);
        int reached = wealthLevel(store, me);
        if (reached + 1 >= levels.size()) return 1f;
        int from = reached < 0 ? 0 : num(levels.get(reached), "threshold");
        int to = num(levels.get(reached + 1), "threshold");
        return to == from ? 1f : (num(me, "wealth") - from) / (float) (to - from);
    }

    private static void addWealth(Store store, JsonObject me, JsonObject data) {
        List<JsonObject> levels = wealthLevels(store);
        int reached = wealthLevel(store, me);
        if (reached >= 0) data.add("wealth_level_icon", levels.get(reached).get("icon_url"));
        data.addProperty("wealth_progress", progress(store, me));
        data.addProperty("wealth_upgrade_text", reached + 1 < levels.size()
                ? "再送" + (num(levels.get(reached + 1), "threshold") - num(me, "wealth")) + "钻升级" : "已是最高等级");
    }

    // ---------------------------------------------------------------- medals

    /**
     * Medals ("medals": medal_id, logo_url, desc, tag, detail, info, group_title_url, none_text,
     * wealth) are owned once the user's wealth reaches the medal's, or when given (the user's
     * "medals" ids).
     */
    private void registerMedals(Store store, StubServer server) {
        server.route("GET", "v1/user/my_medals", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonArray mine = new JsonArray();
            Map<String, JsonObject> groups = new java.util.LinkedHashMap<>();
            List<JsonObject> medals = store.list("medals");
            for (JsonObject m : medals) {
                JsonObject info = new JsonObject();
                for (String key : new String[]{"medal_id", "logo_url", "desc"}) info.add(key, m.get(key));
                boolean owned = ownsMedal(me, m);
                info.addProperty("owned", owned);
                if (owned) mine.add(info);
                JsonObject group = groups.computeIfAbsent(String.valueOf(str(m, "group_title_url")), k -> {
                    JsonObject g = new JsonObject();
                    g.add("title_url", m.get("group_title_url"));
                    g.add("none_text", m.get("none_text"));
                    g.add("medals", new JsonArray());
                    return g;
                });
                group.getAsJsonArray("medals").add(info);
            }
            JsonObject data = new JsonObject();
            data.addProperty("active_count", mine.size());
            data.addProperty("progress", medals.isEmpty() ? 0 : mine.size() * 100 / medals.size());
            data.add("my_medals", mine);
            JsonArray others = new JsonArray();
            groups.values().forEach(others::add);
            data.add("other_medals", others);
            if (store.config.has("medal_help")) data.add("help_info", store.config.get("medal_help"));
            return data;
        });
        server.route("GET", "v1/medal/{medal_id}/info", call -> {
            JsonObject me = call.user();
            for (JsonObject m : store.<JsonObject>list("medals")) {
                if (!String.valueOf(call.param("medal_id")).equals(str(m, "medal_id"))) continue;
                JsonObject data = new JsonObject();
                for (String key : new String[]{"logo_url", "desc", "tag", "detail"}) data.add(key, m.get(key));
                data.addProperty("info", me != null && ownsMedal(me, m) ? "已获得" : "未获得");
                return data;
            }
            return Reply.error(404, "勋章不存在");
        });
    }

    private static boolean ownsMedal(JsonObject me, JsonObject medal) {
        if (medal.has("wealth") && num(me, "wealth") >= num(medal, "wealth")) return true;
        if (!me.has("medals")) return false;
        for (JsonElement id : me.getAsJsonArray("medals")) {
            if (id.getAsString().equals(str(medal, "medal_id"))) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- user levels and honours

    /**
     * A user's level follows the score the user got: the entries of "user_scores" (user_id, des,
     * score, date); the levels are the server's list "user_levels" (level, score, color, desc),
     * the ways to get score "level_tasks" (des, score, option, and the kind of score that
     * completes it) and the privileges "level_privileges" (des, option, level). A user is told of
     * a new level once. Honours ("honours": user_id, name, date, kind, logo_url, message, channel,
     * video) are listed by user.
     */
    private void registerLevels(Store store, StubServer server) {
        server.route("GET", "user/level", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            List<JsonObject> levels = userLevels(store);
            if (levels.isEmpty()) return Reply.error(404, "暂无等级");
            int score = 0;
            String today = today(store).toString();
            JsonArray scores = new JsonArray();
            List<String> kinds = new java.util.ArrayList<>();
            for (JsonObject entry : store.<JsonObject>list("user_scores")) {
                if (num(entry, "user_id") != num(me, "id")) continue;
                score += num(entry, "score");
                kinds.add(str(entry, "kind"));
                if (today.equals(str(entry, "date"))) scores.add(levelItem("score", str(entry, "des"), num(entry, "score"), null, true));
            }
            int reached = levelReached(levels, score);
            JsonArray tasks = new JsonArray();
            for (JsonObject task : store.<JsonObject>list("level_tasks")) {
                tasks.add(levelItem("task", str(task, "des"), num(task, "score"), str(task, "option"), kinds.contains(str(task, "kind"))));
            }
            JsonArray privileges = new JsonArray();
            for (JsonObject privilege : store.<JsonObject>list("level_privileges")) {
                if (num(privilege, "level") <= num(levels.get(Math.max(0, reached)), "level")) {
                    privileges.add(levelItem("privilege", str(privilege, "des"), 0, str(privilege, "option"), true));
                }
            }
            JsonObject data = new JsonObject();
            data.add("level", levels.get(Math.max(0, reached)));
            data.add("next_level", levels.get(Math.min(levels.size() - 1, reached + 1)));
            data.addProperty("current_score", score);
            data.add("tasks", tasks);
            data.add("scores", scores);
            data.add("privileges", privileges);
            return data;
        });
        server.route("GET", "user/level_up_message", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            List<JsonObject> levels = userLevels(store);
            int score = 0;
            for (JsonObject entry : store.<JsonObject>list("user_scores")) {
                if (num(entry, "user_id") == num(me, "id")) score += num(entry, "score");
            }
            int reached = levelReached(levels, score);
            JsonObject data = new JsonObject();
            if (reached < 0) return data;
            int level = num(levels.get(reached), "level");
            if (me.has("told_level") && level > num(me, "told_level")) {
                data.addProperty("title", "恭喜升到Lv." + level);
                data.addProperty("text", str(levels.get(reached), "desc"));
            }
            me.addProperty("told_level", level);
            return data;
        });
        server.route("GET", "user/{user_id}/honours", call -> {
            List<JsonObject> mine = new java.util.ArrayList<>();
            for (JsonObject honour : store.<JsonObject>list("honours")) {
                if (str(honour, "user_id").equals(call.param("user_id"))) mine.add(0, honour);
            }
            int length = call.intParam("length", 20);
            int from = Math.max(0, call.intParam("page", 1) - 1) * length;
            JsonArray page = new JsonArray();
            for (int i = from; i < mine.size() && page.size() < length; i++) page.add(mine.get(i));
            return page;
        });
    }

    private static List<JsonObject> userLevels(Store store) {
        List<JsonObject> levels = new java.util.ArrayList<>(store.<JsonObject>list("user_levels"));
        levels.sort((a, b) -> num(a, "score") - num(b, "score"));
        return levels;
    }

    /** The index of the highest level whose score the user has, -1 before the first. */
    private static int levelReached(List<JsonObject> levels, int score) {
        int reached = -1;
        for (int i = 0; i < levels.size(); i++) {
            if (score >= num(levels.get(i), "score")) reached = i;
        }
        return reached;
    }

    private static JsonObject levelItem(String type, String des, int score, String option, boolean completed) {
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        item.addProperty("des", des);
        item.addProperty("score", score);
        item.addProperty("option", option);
        item.addProperty("completed", completed);
        return item;
    }

    // ---------------------------------------------------------------- help posts

    private void registerHelp(Store store, StubServer server) {
        // The help centre's questions ("help_questions": name, url, frequent) and feedback.
        server.route("GET", "help/questions", call -> {
            JsonArray frequently = new JsonArray();
            JsonArray questions = new JsonArray();
            for (JsonObject q : store.<JsonObject>list("help_questions")) {
                JsonObject item = new JsonObject();
                item.add("name", q.get("name"));
                item.add("url", q.get("url"));
                questions.add(item);
                if (q.has("frequent") && q.get("frequent").getAsBoolean()) frequently.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("frequently", frequently);
            data.add("questions", questions);
            return data;
        });
        server.route("POST", "help/feedback", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String content = call.param("content");
            if (content == null || content.trim().isEmpty()) return Reply.error(400, "请填写反馈内容");
            JsonObject feedback = new JsonObject();
            feedback.add("user_id", me.get("id"));
            feedback.addProperty("content", content);
            feedback.addProperty("time", now());
            store.<JsonObject>list("feedbacks").add(feedback);
            return new JsonObject();
        });
        // The user's feedback conversation: what the user sent and the answers to the user (entries
        // of "feedbacks" with to_user_id, put there by the service), 'length' of them newest first,
        // older than seq when given. "[image]path[/image]" is a picture; an answer with a title is
        // a page card (title, logo_url, detail, route).
        server.route("GET", "v2/user/feedbacks", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            List<JsonObject> all = store.list("feedbacks");
            JsonArray page = new JsonArray();
            int before = call.param("seq") == null ? Integer.MAX_VALUE : call.intParam("seq", Integer.MAX_VALUE);
            synchronized (all) {
                for (JsonObject f : all) {
                    if (!f.has("seq")) f.addProperty("seq", store.newId());
                }
                for (int i = all.size() - 1; i >= 0 && page.size() < call.intParam("length", 20); i--) {
                    JsonObject f = all.get(i);
                    boolean mine = num(f, "user_id") == num(me, "id");
                    if (!mine && num(f, "to_user_id") != num(me, "id") || num(f, "seq") >= before) continue;
                    JsonObject item = new JsonObject();
                    item.addProperty("seq", str(f, "seq"));
                    // a time whose seconds are 0 is written without them
                    String time = f.has("time") ? str(f, "time") : now();
                    item.addProperty("created_at", time.length() == 16 ? time + ":00" : time);
                    JsonObject content = new JsonObject();
                    String text = f.has("content") ? str(f, "content") : "";
                    if (text.startsWith("[image]") && text.endsWith("[/image]")) {
                        String path = text.substring(7, text.length() - 8);
                        String[] size = path.replaceAll("\\.[^.]*$", "").split("_");
                        content.addProperty("image_path", path);
                        if (size.length >= 3) {
                            content.addProperty("image_width", size[size.length - 2]);
                            content.addProperty("image_height", size[size.length - 1]);
                        }
                        item.addProperty("action", 2);
                    } else if (f.has("title")) {
                        for (String key : new String[]{"title", "logo_url", "detail", "route"}) content.add(key, f.get(key));
                        item.addProperty("action", 3);
                    } else {
                        content.addProperty("text", text);
                        item.addProperty("action", 1);
                    }
                    item.add("content", content);
                    JsonObject author = store.users.get(num(f, "user_id"));
                    if (author != null) {
                        JsonObject user = new JsonObject();
                        user.add("id", author.get("id"));
                        user.add("name", author.get("name"));
                        user.add("icon", author.get("icon"));
                        user.addProperty("vip", vipOf(store, author));
                        item.add("user", user);
                    }
                    page.add(item);
                }
            }
            JsonObject data = new JsonObject();
            data.add("feedbacks", page);
            return data;
        });
        server.route("POST", "postbar/post/create", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject body = call.jsonObject();
            String title = str(body, "title");
            if (title == null || title.trim().isEmpty()) return Reply.error(400, "请填写标题");
            for (JsonElement image : body.has("images") ? body.getAsJsonArray("images") : new JsonArray()) {
                if (!store.files.containsKey(image.getAsString())) return Reply.error(400, "图片未上传");
            }
            JsonObject post = body.deepCopy();
            int id = store.newId();
            post.addProperty("id", String.valueOf(id));
            post.addProperty("seq", String.valueOf(id));
            post.addProperty("user_id", me.get("id").getAsInt());
            post.addProperty("time", now());
            post.addProperty("pv_count", 0);
            post.add("replies", new JsonArray());
            store.<JsonObject>list("help_posts").add(post);
            // the publish screen closes and toasts the msg as its result
            return Reply.ok(new JsonObject(), "帖子已发布");
        });
        server.route("GET", "postbar/post/list", call -> {
            String seq = call.param("seq");
            int length = call.intParam("length", 20);
            List<JsonObject> posts = store.list("help_posts");
            JsonArray list = new JsonArray();
            for (int i = posts.size() - 1; i >= 0 && list.size() < length; i--) {
                JsonObject post = posts.get(i);
                if (seq != null && !seq.isEmpty() && num(post, "seq") >= Integer.parseInt(seq)) continue;
                JsonObject item = new JsonObject();
                for (String key : new String[]{"id", "seq", "title", "time"}) item.add(key, post.get(key));
                item.addProperty("pv_count", String.valueOf(num(post, "pv_count")));
                item.addProperty("replie_count", String.valueOf(post.getAsJsonArray("replies").size()));
                if (post.has("images") && post.getAsJsonArray("images").size() > 0) {
                    item.addProperty("pre_image_url", server.baseUrl() + "cdn/" + post.getAsJsonArray("images").get(0).getAsString());
                }
                item.add("user", author(store, post));
                list.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("list", list);
            if (store.config.has("help_my_post_url")) data.add("my_post_url", store.config.get("help_my_post_url"));
            return data;
        });
        server.route("GET", "postbar/post/info/{post_id}", call -> {
            JsonObject post = helpPost(store, call.param("post_id"));
            if (post == null) return Reply.error(404, "帖子不存在");
            add(post, "pv_count", 1);
            JsonObject me = call.user();
            JsonObject data = new JsonObject();
            data.add("title", post.get("title"));
            data.add("time", post.get("time"));
            data.addProperty("show_type", 0);
            data.addProperty("owner", me != null && num(post, "user_id") == me.get("id").getAsInt());
            data.add("user", author(store, post));
            JsonArray content = new JsonArray();
            JsonObject text = new JsonObject();
            text.addProperty("type", "text");
            text.add("content", post.get("desc"));
            content.add(text);
            for (JsonElement image : post.has("images") ? post.getAsJsonArray("images") : new JsonArray()) {
                JsonObject img = new JsonObject();
                img.addProperty("type", "image");
                img.addProperty("img_path", image.getAsString());
                img.addProperty("thumb_img_path", image.getAsString());
                content.add(img);
            }
            data.add("content", content);
            return data;
        });
        server.route("GET", "postbar/post/delete/{post_id}", call -> {
            JsonObject me = call.user();
            JsonObject post = helpPost(store, call.param("post_id"));
            if (post == null) return Reply.error(404, "帖子不存在");
            if (me == null || num(post, "user_id") != me.get("id").getAsInt()) return Reply.error(403, "只能删除自己的帖子");
            store.list("help_posts").remove(post);
            return Reply.ok(new JsonObject(), "帖子已删除");
        });
        server.route("GET", "postbar/replie/{post_id}/list", call -> {
            JsonObject post = helpPost(store, call.param("post_id"));
            if (post == null) return Reply.error(404, "帖子不存在");
            JsonObject me = call.user();
            String seq = call.param("seq");
            int length = call.intParam("length", 20);
            JsonArray replies = post.getAsJsonArray("replies");
            JsonArray page = new JsonArray();
            JsonObject top = null;
            for (JsonElement e : replies) {
                JsonObject r = e.getAsJsonObject();
                if (num(r, "like_count") > 0 && (top == null || num(r, "like_count") > num(top, "like_count"))) top = r;
                if (seq != null && !seq.isEmpty() && num(r, "seq") <= Integer.parseInt(seq)) continue;
                if (page.size() < length) page.add(reply(store, r, me));
            }
            JsonObject all = new JsonObject();
            all.addProperty("title", "全部回复");
            all.addProperty("count", String.valueOf(replies.size()));
            all.add("replies", page);
            JsonObject data = new JsonObject();
            data.add("all_replies", all);
            if (top != null && (seq == null || seq.isEmpty())) {
                JsonObject hot = new JsonObject();
                hot.addProperty("title", "热门回复");
                hot.addProperty("count", "1");
                JsonArray one = new JsonArray();
                one.add(reply(store, top, me));
                hot.add("replies", one);
                data.add("top_replies", hot);
            }
            return data;
        });
        server.route("POST", "postbar/replie/{post_id}/create", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject post = helpPost(store, call.param("post_id"));
            if (post == null) return Reply.error(404, "帖子不存在");
            String desc = call.param("desc");
            if (desc == null || desc.trim().isEmpty()) return Reply.error(400, "请填写回复内容");
            int id = store.newId();
            JsonObject reply = new JsonObject();
            reply.addProperty("id", String.valueOf(id));
            reply.addProperty("seq", String.valueOf(id));
            reply.addProperty("user_id", me.get("id").getAsInt());
            reply.addProperty("content", desc);
            reply.addProperty("created_at", now());
            String parentId = call.param("replied_comment_id");
            if (parentId == null || parentId.isEmpty()) {
                reply.addProperty("floor", (post.getAsJsonArray("replies").size() + 1) + "楼");
                reply.add("likes", new JsonArray());
                reply.add("replies", new JsonArray());
                post.getAsJsonArray("replies").add(reply);
            } else {
                JsonObject parent = find(post.getAsJsonArray("replies"), parentId);
                if (parent == null) return Reply.error(404, "回复不存在");
                JsonObject to = find(parent.getAsJsonArray("replies"), call.param("replied_second_comment_id"));
                reply.addProperty("reply_user_id", num(to != null ? to : parent, "user_id"));
                parent.getAsJsonArray("replies").add(reply);
            }
            JsonObject data = new JsonObject();
            data.add("id", reply.get("id"));
            data.add("created_at", reply.get("created_at"));
            return data;
        });
        server.route("GET", "postbar/replie/{post_id}/{comment_id}/like", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject post = helpPost(store, call.param("post_id"));
            JsonObject reply = post == null ? null : find(post.getAsJsonArray("replies"), call.param("comment_id"));
            if (reply == null) return Reply.error(404, "回复不存在");
            JsonArray likes = reply.getAsJsonArray("likes");
            likes.remove(me.get("id"));
            if (call.intParam("like", 1) == 1) likes.add(me.get("id"));
            reply.addProperty("like_count", likes.size());
            return new JsonObject();
        });
        server.route("POST", "postbar/replie/{post_id}/delete", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject post = helpPost(store, call.param("post_id"));
            if (post == null) return Reply.error(404, "帖子不存在");
            JsonArray replies = post.getAsJsonArray("replies");
            JsonObject reply = find(replies, call.param("replied_comment_id"));
            String secondId = call.param("replied_second_comment_id");
            if (reply != null && secondId != null && !secondId.isEmpty()) {
                replies = reply.getAsJsonArray("replies");
                reply = find(replies, secondId);
            }
            if (reply == null) return Reply.error(404, "回复不存在");
            int myId = me.get("id").getAsInt();
            if (num(reply, "user_id") != myId && num(post, "user_id") != myId) return Reply.error(403, "只能删除自己的回复");
            replies.remove(reply);
            return new JsonObject();
        });
    }

    private static JsonObject helpPost(Store store, String id) {
        for (JsonObject post : store.<JsonObject>list("help_posts")) {
            if (str(post, "id").equals(id)) return post;
        }
        return null;
    }

    private static JsonObject find(JsonArray items, String id) {
        if (items == null || id == null) return null;
        for (JsonElement e : items) {
            if (id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject reply(Store store, JsonObject r, JsonObject me) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"id", "seq", "floor", "content", "created_at"}) {
            if (r.has(key)) out.add(key, r.get(key));
        }
        out.add("user", userCard(store, num(r, "user_id")));
        if (r.has("likes")) {
            out.addProperty("like_count", r.getAsJsonArray("likes").size());
            out.addProperty("liked", me != null && r.getAsJsonArray("likes").contains(me.get("id")));
        }
        if (r.has("replies")) {
            JsonArray seconds = new JsonArray();
            for (JsonElement e : r.getAsJsonArray("replies")) {
                JsonObject second = reply(store, e.getAsJsonObject(), me);
                second.add("reply_user", userCard(store, num(e.getAsJsonObject(), "reply_user_id")));
                seconds.add(second);
            }
            out.addProperty("reply_count", seconds.size());
            out.add("replies", seconds);
        }
        return out;
    }

    private static JsonObject author(Store store, JsonObject post) {
        if (post.has("anonymous") && post.get("anonymous").getAsBoolean()) {
            JsonObject anonymous = new JsonObject();
            anonymous.addProperty("id", "0");
            anonymous.addProperty("name", "匿名用户");
            return anonymous;
        }
        return userCard(store, num(post, "user_id"));
    }

    private static JsonObject userCard(Store store, int id) {
        JsonObject user = store.users.get(id);
        JsonObject card = new JsonObject();
        card.addProperty("id", String.valueOf(id));
        if (user != null) {
            card.add("name", user.get("name"));
            card.add("icon", user.get("icon"));
            card.addProperty("vip", vipOf(store, user));
        }
        return card;
    }

    private static String now() {
        return LocalDateTime.now().withNano(0).toString().replace('T', ' ');
    }

    // ---------------------------------------------------------------- goods, orders, payment

    /**
     * A goods item of the catalogues "diamond_goods" (id, name, desc, display_price, pay_price,
     * diamond_count), "vip_goods" (goods_id, buy_vip, name, time, days, pay_price, discount),
     * "cloud_goods" (id, name, price, space_mb, days) and the custom diamond amounts, with its
     * kind.
     */
    private static JsonObject goods(Store store, String id) {
        if (id == null) return null;
        for (String kind : new String[]{"diamond_goods", "vip_goods", "cloud_goods", "wallet.custom_goods"}) {
            for (JsonObject g : store.<JsonObject>list(kind)) {
                if (id.equals(str(g, "id")) || id.equals(str(g, "goods_id"))) {
                    JsonObject found = g.deepCopy();
                    found.addProperty("kind", kind);
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Its price in fen (pay_price or price, in yuan).
     */
    private static int priceFen(JsonObject goods) {
        String price = goods.has("pay_price") ? str(goods, "pay_price") : str(goods, "price");
        return new BigDecimal(price).movePointRight(2).intValue();
    }

    static String yuan(int fen) {
        return new BigDecimal(fen).movePointLeft(2).setScale(2, RoundingMode.DOWN).toPlainString();
    }

    private static Map<String, JsonObject> orders(Store store) {
        return store.bucket("wallet.orders", ConcurrentHashMap::new);
    }

    private void registerPay(Store store, StubServer server) {
        server.route("GET", "v1/pay/goods_info/diamond", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject data = new JsonObject();
            data.addProperty("diamond_count", String.valueOf(num(me, "diamond_count")));
            data.addProperty("desc", "钻石可用于送礼物，充值后不可退还");
            JsonArray goods = new JsonArray();
            store.<JsonObject>list("diamond_goods").forEach(goods::add);
            data.add("goods", goods);
            data.addProperty("isCustom", store.config.has("custom_diamond_rate"));
            return data;
        });
        // A custom amount (in yuan) becomes a goods item at the configured diamonds per yuan.
        server.route("GET", "v1/pay/goods_info/custom_diamond", call -> {
            int money = call.intParam("money", 0);
            if (!store.config.has("custom_diamond_rate")) return Reply.error(403, "暂不支持自定义金额");
            if (money <= 0) return Reply.error(400, "金额不正确");
            JsonObject g = new JsonObject();
            g.addProperty("id", "custom_" + store.newId());
            int diamonds = money * store.config.get("custom_diamond_rate").getAsInt();
            g.addProperty("name", diamonds + "钻石");
            g.addProperty("desc", "自定义金额");
            g.addProperty("display_price", String.valueOf(money));
            g.addProperty("pay_price", String.valueOf(money));
            g.addProperty("diamond_count", diamonds);
            store.<JsonObject>list("wallet.custom_goods").add(g);
            return g;
        });
        server.route("GET", "v3/pay/goods_price/vip", call -> {
            JsonObject me = call.user();
            int level = call.intParam("buy_vip", 0);
            int coins = me == null ? 0 : num(me, "cai_coin");
            JsonObject data = new JsonObject();
            data.addProperty("title", level == 3 ? "超级会员" : "会员");
            if (store.config.has("vip_help_url")) {
                data.add("help_url", store.config.get("vip_help_url"));
                data.addProperty("help_info", "会员常见问题");
            }
            JsonArray list = new JsonArray();
            for (JsonObject g : store.<JsonObject>list("vip_goods")) {
                if (num(g, "buy_vip") != level) continue;
                int price = priceFen(g);
                int deduct = Math.min(coins * FEN_PER_COIN, price);
                JsonObject info = new JsonObject();
                for (String key : new String[]{"goods_id", "name", "time", "discount", "pay_price"}) {
                    if (g.has(key)) info.add(key, g.get(key));
                }
                info.addProperty("pay_price_text", "应付金额：" + yuan(price) + "元");
                info.addProperty("deduct_pay_price_text", "应付金额：" + yuan(price - deduct) + "元");
                if (deduct > 0) {
                    info.addProperty("cai_coin_deduct_text", "可用" + deduct / FEN_PER_COIN + "菜币抵扣" + yuan(deduct) + "元");
                }
                info.addProperty("deduct_need_pay", deduct < price);
                list.add(info);
            }
            data.add("goods_info", list);
            return data;
        });
        // An order: what is bought, at what price, paid how. Coins cover the price first when the
        // buyer asks for it; the rest is paid through Alipay or WeChat, whose notice marks it paid.
        server.route("POST", "pay/place_order", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String way = call.param("way");
            String goodsId = call.param("commodity_id") != null ? call.param("commodity_id") : call.param("goods_id");
            JsonObject goods = goods(store, goodsId);
            if (goods == null) return Reply.error(404, "商品不存在");
            int price = priceFen(goods);
            int coins = "1".equals(call.param("cai_coin_deduct")) ? Math.min(num(me, "cai_coin"), price / FEN_PER_COIN) : 0;
            int cash = price - coins * FEN_PER_COIN;
            if ("cai_shi".equals(way) && cash > 0) return Reply.error(400, "菜币不足");
            JsonObject order = new JsonObject();
            String tradeNo = "W" + System.currentTimeMillis() + store.newId();
            order.addProperty("out_trade_no", tradeNo);
            order.addProperty("user_id", me.get("id").getAsInt());
            order.addProperty("goods_id", goodsId);
            order.add("goods", goods);
            order.addProperty("way", way);
            order.addProperty("place", call.param("place"));
            order.addProperty("coins", coins);
            order.addProperty("cash_fen", cash);
            // Only coins pay here; Alipay and WeChat pay nothing unless a test says they did.
            order.addProperty("paid", cash == 0 || billingPaysForTests);
            order.addProperty("created", LocalDateTime.now().toString());
            orders(store).put(tradeNo, order);
            JsonObject data = new JsonObject();
            data.addProperty("out_trade_no", tradeNo);
            if ("zfb".equals(way)) {
                data.addProperty("pay_info", "out_trade_no=" + tradeNo + "&total_amount=" + yuan(cash)
                        + "&subject=" + enc(str(goods, "name")));
            } else if ("wx2".equals(way)) {
                data.addProperty("product_args", "<xml><out_trade_no>" + tradeNo + "</out_trade_no><total_fee>" + cash
                        + "</total_fee><body>" + str(goods, "name") + "</body></xml>");
            }
            return data;
        });
        // An order someone else is asked to pay (source_type: the goods, source_id: the place): it
        // stays unpaid here; the answer is the page the buyer shares with whoever pays it.
        server.route("POST", "pay/others_info", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject goods = goods(store, call.param("source_type"));
            if (goods == null) return Reply.error(404, "商品不存在");
            String tradeNo = "W" + System.currentTimeMillis() + store.newId();
            JsonObject order = new JsonObject();
            order.addProperty("out_trade_no", tradeNo);
            order.addProperty("user_id", me.get("id").getAsInt());
            order.addProperty("goods_id", call.param("source_type"));
            order.add("goods", goods);
            order.addProperty("way", "others");
            order.addProperty("place", call.param("source_id"));
            order.addProperty("message", call.param("message"));
            order.addProperty("coins", 0);
            order.addProperty("cash_fen", priceFen(goods));
            order.addProperty("paid", billingPaysForTests);
            order.addProperty("created", LocalDateTime.now().toString());
            orders(store).put(tradeNo, order);
            JsonObject data = new JsonObject();
            data.addProperty("title", str(me, "name") + "请你帮忙支付");
            data.addProperty("content", str(goods, "name") + "，" + yuan(priceFen(goods)) + "元");
            if (goods.has("icon")) data.add("icon", goods.get("icon"));
            data.addProperty("url", server.baseUrl() + "pages/others_pay/" + tradeNo);
            return data;
        });
        // That page: the order, its price and whether it is paid yet.
        server.route("GET", "pages/others_pay/{out_trade_no}", call -> {
            JsonObject order = orders(store).get(call.param("out_trade_no"));
            if (order == null) return Reply.raw(404, "text/html; charset=UTF-8", new byte[0]);
            JsonObject buyer = store.users.get(num(order, "user_id"));
            JsonObject goods = order.getAsJsonObject("goods");
            String page = "<html><body><h3>" + (buyer == null ? "" : str(buyer, "name")) + "请你帮忙支付</h3><p>"
                    + str(goods, "name") + "</p><p>" + yuan(num(order, "cash_fen")) + "元</p><p>"
                    + (order.get("paid").getAsBoolean() ? "已支付" : "待支付") + "</p></body></html>";
            return Reply.raw(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        });
        // The server signs the WeChat pay request with its key.
        server.route("POST", "pay/sign_order", call -> {
            if (call.user() == null) return Reply.error(401, "请先登录");
            JsonObject params = call.jsonObject().getAsJsonObject("sign_params");
            if (params == null) return Reply.error(400, "sign_params missing");
            StringBuilder text = new StringBuilder();
            Map<String, String> sorted = new TreeMap<>();
            params.entrySet().forEach(e -> sorted.put(e.getKey(), e.getValue().getAsString()));
            sorted.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
            JsonObject data = new JsonObject();
            String key = store.<String>list("wallet.merchant_key").isEmpty() ? null : store.<String>list("wallet.merchant_key").get(0);
            if (key == null) {
                key = store.newToken();
                store.<String>list("wallet.merchant_key").add(key);
            }
            data.addProperty("sign", md5(text.append("key=").append(key).toString()).toUpperCase());
            return data;
        });
        // WeChat Pay's unifiedorder (PayPresenter posts the order's product_args here through the
        // setting galvivo.wx.unifiedorder.url): a known order gets a prepay id, but there is no
        // WeChat to pay it in here, so it stays unpaid, as Alipay's user leaves the cashier.
        server.route("POST", "pay/unifiedorder", call -> {
            String xml = new String(call.body, StandardCharsets.UTF_8);
            int from = xml.indexOf("<out_trade_no>"), to = xml.indexOf("</out_trade_no>");
            JsonObject order = from < 0 || to < from ? null : orders(store).get(xml.substring(from + 14, to));
            String answer = "<xml><return_code>SUCCESS</return_code><result_code>FAIL</result_code><err_code>ORDERNOTEXIST</err_code></xml>";
            if (order != null) {
                order.addProperty("prepay_id", "wx" + store.newToken());
                answer = "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><trade_type>APP</trade_type><prepay_id>"
                        + str(order, "prepay_id") + "</prepay_id></xml>";
            }
            return Reply.raw(200, "text/xml", answer.getBytes(StandardCharsets.UTF_8));
        });
        // A paid order delivers its goods, once; an unpaid one is refused.
        server.route("POST", "v2/pay/create_order", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject order = orders(store).get(String.valueOf(call.param("out_trade_no")));
            if (order == null || num(order, "user_id") != me.get("id").getAsInt()) return Reply.error(404, "订单不存在");
            if (!order.get("paid").getAsBoolean()) return Reply.error(402, "订单未支付");
            if (!order.has("delivered")) deliver(store, me, order);
            JsonObject data = new JsonObject();
            data.addProperty("vip", vipOf(store, me));
            data.addProperty("buy_diamond_count", num(order.getAsJsonObject("goods"), "diamond_count"));
            data.addProperty("total_diamond_count", num(me, "diamond_count"));
            return data;
        });
        server.route("GET", "v1/pay/ticket", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject order = orders(store).get(String.valueOf(call.param("out_trade_no")));
            if (order == null || !order.has("delivered")) return Reply.error(404, "订单不存在");
            JsonObject goods = order.getAsJsonObject("goods");
            JsonObject data = new JsonObject();
            data.addProperty("order_id", str(order, "out_trade_no"));
            data.addProperty("order_price", yuan(priceFen(goods)) + "元");
            data.addProperty("deal_time", str(order, "delivered"));
            data.addProperty("user_id", String.valueOf(me.get("id").getAsInt()));
            data.addProperty("user_name", str(me, "name"));
            data.addProperty("vip_name_time", str(goods, "name") + " " + (goods.has("time") ? str(goods, "time") : ""));
            data.addProperty("vip_valid_time", me.has("vip_expire") ? "有效期至" + str(me, "vip_expire") : null);
            return data;
        });
        // Coins for diamonds ("exchange_goods": id, name, desc, display_price, coin_price,
        // diamond_count).
        server.route("GET", "v1/diamond/exchange_info", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject data = new JsonObject();
            data.addProperty("cai_coin_count", String.valueOf(num(me, "cai_coin")));
            data.addProperty("desc", "菜币可兑换钻石");
            JsonArray goods = new JsonArray();
            store.<JsonObject>list("exchange_goods").forEach(goods::add);
            data.add("goods", goods);
            return data;
        });
        server.route("POST", "v1/diamond/{goods_id}/exchange", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject goods = null;
            for (JsonObject g : store.<JsonObject>list("exchange_goods")) {
                if (String.valueOf(call.param("goods_id")).equals(str(g, "id"))) goods = g;
            }
            if (goods == null) return Reply.error(404, "商品不存在");
            if (num(me, "cai_coin") < num(goods, "coin_price")) return Reply.error(400, "菜币不足");
            add(me, "cai_coin", -num(goods, "coin_price"));
            add(me, "diamond_count", num(goods, "diamond_count"));
            JsonObject data = new JsonObject();
            data.addProperty("cai_coin_count", String.valueOf(num(me, "cai_coin")));
            data.addProperty("title", "兑换成功");
            data.addProperty("desc", "获得" + num(goods, "diamond_count") + "钻石");
            return data;
        });
        server.route("GET", "v3/user/vip_center", call -> {
            JsonObject me = call.user();
            JsonObject data = new JsonObject();
            data.addProperty("vip", me == null ? 0 : Integer.parseInt(vipOf(store, me)));
            if (store.config.has("vip_help_url")) data.add("help_url", store.config.get("vip_help_url"));
            JsonArray tabs = new JsonArray();
            store.<JsonObject>list("vip_tabs").forEach(tabs::add);
            data.add("tabs", tabs);
            return data;
        });
    }

    private static void deliver(Store store, JsonObject me, JsonObject order) {
        JsonObject goods = order.getAsJsonObject("goods");
        add(me, "cai_coin", -num(order, "coins"));
        String kind = str(goods, "kind");
        LocalDate today = today(store);
        if ("vip_goods".equals(kind)) {
            vipOf(store, me);
            LocalDate from = me.has("vip_expire") ? LocalDate.parse(str(me, "vip_expire")) : today;
            if (from.isBefore(today)) from = today;
            me.addProperty("vip", String.valueOf(num(goods, "buy_vip")));
            me.addProperty("vip_expire", from.plusDays(num(goods, "days")).toString());
        } else if ("cloud_goods".equals(kind)) {
            JsonObject space = new JsonObject();
            space.addProperty("title", str(goods, "name"));
            space.addProperty("space_mb", num(goods, "space_mb"));
            space.addProperty("expire", today.plusDays(num(goods, "days")).toString());
            if (!me.has("cloud_spaces")) me.add("cloud_spaces", new JsonArray());
            me.getAsJsonArray("cloud_spaces").add(space);
        } else {
            add(me, "diamond_count", num(goods, "diamond_count"));
        }
        order.addProperty("delivered", LocalDateTime.now().withNano(0).toString().replace('T', ' '));
    }

    /**
     * The user's VIP level, "0" once the paid time has run out.
     */
    static String vipOf(Store store, JsonObject me) {
        if (me.has("vip_expire") && LocalDate.parse(str(me, "vip_expire")).isBefore(today(store))) {
            me.addProperty("vip", "0");
            me.remove("vip_expire");
        }
        return me.has("vip") ? str(me, "vip") : "0";
    }

    // ---------------------------------------------------------------- cloud storage

    private void registerCloud(Store store, StubServer server) {
        server.route("GET", "v1/cloud/info", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            int total = cloudTotalMb(store, me);
            long used = 0;
            int drafts = 0, works = 0;
            for (String kind : new String[]{"cloud_drafts", "cloud_works"}) {
                for (JsonObject item : store.<JsonObject>list(kind)) {
                    if (num(item, "user_id") != me.get("id").getAsInt()) continue;
                    used += num(item, "size");
                    if (kind.equals("cloud_drafts")) drafts++; else works++;
                }
            }
            double usedMb = used / (1024.0 * 1024.0);
            JsonObject data = new JsonObject();
            data.addProperty("total", mb(total));
            data.addProperty("used", mb(usedMb));
            data.addProperty("used_percent", total == 0 ? (used > 0 ? 100f : 0f) : (float) Math.min(100, usedMb * 100 / total));
            data.addProperty("vip", "3".equals(vipOf(store, me)) ? 1 : 0);
            data.addProperty("vip_used", me.has("cloud_vip_used") ? 1 : 0);
            data.addProperty("draft_count", drafts);
            data.addProperty("work_count", works);
            data.addProperty("status", cloudStatus(store, me, total, usedMb));
            return data;
        });
        // A super VIP claims the space that comes with it (config cloud_vip_space_mb), once.
        server.route("GET", "v1/cloud/ssvip_cover", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            if (!"3".equals(vipOf(store, me)) || !store.config.has("cloud_vip_space_mb")) return Reply.error(403, "开通超级会员后才可以领取");
            if (me.has("cloud_vip_used")) return Reply.error(400, "已经领取过了");
            me.addProperty("cloud_vip_used", LocalDate.now().toString());
            return new JsonObject();
        });
        server.route("GET", "v1/cloud/goods/info", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            boolean owned = me.has("cloud_spaces") && me.getAsJsonArray("cloud_spaces").size() > 0;
            JsonObject data = new JsonObject();
            JsonArray goods = new JsonArray();
            for (JsonObject g : store.<JsonObject>list("cloud_goods")) {
                JsonObject item = new JsonObject();
                item.add("id", g.get("id"));
                item.add("name", g.get("name"));
                item.addProperty("price", str(g, "price") + "元");
                item.addProperty("buy_button_type", owned ? 2 : 0);
                goods.add(item);
            }
            data.add("goods", goods);
            data.addProperty("current_space", mb(cloudTotalMb(store, me)));
            JsonArray details = new JsonArray();
            for (JsonObject space : activeSpaces(store, me)) {
                JsonObject info = new JsonObject();
                info.add("title", space.get("title"));
                info.addProperty("space", mb(num(space, "space_mb")));
                info.addProperty("expiration", str(space, "expire") + "到期");
                details.add(info);
            }
            data.add("current_space_detail", details);
            data.addProperty("vip_buy_button_type", "0".equals(vipOf(store, me)) ? 0 : 1);
            return data;
        });
        server.route("GET", "v1/cloud/goods/{goods_id}/price", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject g = goods(store, call.param("goods_id"));
            if (g == null || !"cloud_goods".equals(str(g, "kind"))) return Reply.error(404, "商品不存在");
            JsonObject data = new JsonObject();
            data.addProperty("title", "购买云存储空间");
            data.addProperty("user_name", str(me, "name"));
            data.add("goods_name", g.get("name"));
            data.addProperty("goods_price", str(g, "price"));
            data.addProperty("goods_time", num(g, "days") + "天");
            data.addProperty("goods_pay_price_text", "应付金额：" + yuan(priceFen(g)) + "元");
            return data;
        });
        server.route("GET", "v1/cloud/trade/{out_trade_no}/ticket", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject order = orders(store).get(String.valueOf(call.param("out_trade_no")));
            if (order == null || num(order, "user_id") != me.get("id").getAsInt() || !order.has("delivered")) {
                return Reply.error(404, "订单不存在");
            }
            JsonObject g = order.getAsJsonObject("goods");
            JsonObject data = new JsonObject();
            data.addProperty("user_id", String.valueOf(me.get("id").getAsInt()));
            data.addProperty("user_name", str(me, "name"));
            data.addProperty("title", str(g, "name"));
            data.addProperty("price", yuan(priceFen(g)) + "元");
            data.addProperty("order_number", str(order, "out_trade_no"));
            data.addProperty("deal_time", str(order, "delivered"));
            data.addProperty("cloud_valid_time", num(g, "days") + "天");
            return data;
        });
    }

    // ---------------------------------------------------------------- cloud drafts and works

    /**
     * What a user keeps in the cloud: the store's lists "cloud_drafts" and "cloud_works" (each
     * {work_id, user_id, name, type, size in bytes, update_time, logo_path, mp4_path, config_path,
     * their etags, mp4_width, mp4_height}), which v1/cloud/info counts. The cloud panel is shown to a
     * logged-in user while the service has space to offer (cloud_goods, the super VIP's space) or the
     * user holds space or works in it.
     */
    private void registerCloudWorks(Store store, StubServer server) {
        server.route("GET", "v1/cloud/user/display/ask", call -> {
            JsonObject me = call.user();
            JsonObject data = new JsonObject();
            data.addProperty("display", me != null && (!store.list("cloud_goods").isEmpty() || store.config.has("cloud_vip_space_mb")
                    || me.has("cloud_spaces") || !cloudItems(store, me, "cloud_drafts").isEmpty() || !cloudItems(store, me, "cloud_works").isEmpty()));
            return data;
        });
        // kind "draft" or "work", newest first, paged by start.
        server.route("GET", "v1/cloud/work/list", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String kind = call.param("kind");
            if (!"draft".equals(kind) && !"work".equals(kind)) return Reply.error(400, "未知的类型");
            List<JsonObject> items = cloudItems(store, me, "cloud_" + kind + "s");
            int start = Math.max(0, call.intParam("start", 0));
            int length = call.intParam("length", 20);
            JsonArray list = new JsonArray();
            for (int i = items.size() - 1 - start; i >= 0 && list.size() < length; i--) {
                JsonObject work = items.get(i).deepCopy();
                work.remove("user_id");
                work.addProperty("size", mb(num(items.get(i), "size") / (1024.0 * 1024.0)));
                for (String file : new String[]{"logo", "mp4", "config"}) {
                    if (!work.has(file + "_url") && work.has(file + "_path")) {
                        work.addProperty(file + "_url", server.baseUrl() + "cdn/" + str(work, file + "_path"));
                    }
                }
                list.add(work);
            }
            JsonObject data = new JsonObject();
            data.add("work_list", list);
            return data;
        });
        // Deletes the user's drafts and works named in work_list (their work_ids).
        server.route("POST", "v1/cloud/work/delete", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonElement ids = call.jsonObject().get("work_list");
            List<String> named = new java.util.ArrayList<>();
            if (ids != null && ids.isJsonArray()) {
                for (JsonElement id : ids.getAsJsonArray()) named.add(id.getAsString());
            }
            int deleted = 0;
            for (String kind : new String[]{"cloud_drafts", "cloud_works"}) {
                List<JsonObject> items = store.list(kind);
                synchronized (items) {
                    for (java.util.Iterator<JsonObject> it = items.iterator(); it.hasNext(); ) {
                        JsonObject item = it.next();
                        if (num(item, "user_id") == me.get("id").getAsInt() && named.contains(str(item, "work_id"))) {
                            it.remove();
                            deleted++;
                        }
                    }
                }
            }
            if (deleted == 0) return Reply.error(404, "作品不存在");
            JsonObject answer = new JsonObject();
            answer.addProperty("state", 200);
            answer.addProperty("msg", "删除成功");
            answer.add("data", new JsonObject());
            return Reply.json(answer);
        });
    }

    /**
     * Uploading a local draft or work to the cloud (LocalAndDraftUploadPresenter): prepare names the
     * files (and gives the work its work_id), each file is reported once it is stored (it must be
     * held), and the work's config file (reported the same way) comes last, which keeps the draft or work in
     * "cloud_drafts" or "cloud_works" (replacing an earlier upload of the same work_id) with the size
     * of its files. The user's space in force must hold the files, beside what the cloud keeps already.
     */
    private void registerCloudUpload(Store store, StubServer server) {
        Map<String, JsonObject> uploads = store.bucket("cloud_uploads", ConcurrentHashMap::new);
        server.route("POST", "v1/cloud/upload/prepare", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonElement files = call.jsonObject().get("file_list");
            if (files == null || !files.isJsonArray()) return Reply.error(400, "file_list missing");
            long size = 0;
            JsonObject named = new JsonObject();
            for (JsonElement file : files.getAsJsonArray()) {
                size += num(file.getAsJsonObject(), "file_size");
                named.add(str(file.getAsJsonObject(), "path"), file.getAsJsonObject().deepCopy());
            }
            long used = 0;
            for (String kind : new String[]{"cloud_drafts", "cloud_works"}) {
                for (JsonObject item : cloudItems(store, me, kind)) used += num(item, "size");
            }
            int total = cloudTotalMb(store, me);
            if (total == 0) return Reply.error(400, "请先开通云存储空间");
            if ((used + size) / (1024.0 * 1024.0) > total) return Reply.error(400, "云存储空间不足");
            String workId = str(call.jsonObject(), "work_id");
            JsonObject earlier = workId == null ? null : uploads.get(workId);
            if (earlier != null && num(earlier, "user_id") != me.get("id").getAsInt()) return Reply.error(403, "不是你的作品");
            if (workId == null || workId.isEmpty()) workId = "w" + store.newId();
            JsonObject upload = new JsonObject();
            upload.add("user_id", me.get("id"));
            upload.add("files", named);
            uploads.put(workId, upload);
            JsonObject data = new JsonObject();
            data.addProperty("work_id", workId);
            data.addProperty("position", "qiniu");
            data.add("file_list", files);
            return data;
        });
        server.route("POST", "v1/cloud/upload/file", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject upload = uploads.get(String.valueOf(call.param("work_id")));
            if (upload == null || num(upload, "user_id") != me.get("id").getAsInt()) return Reply.error(404, "上传任务不存在");
            String path = call.param("path");
            byte[] held = path == null ? null : store.files.get(path);
            if (held == null) return Reply.error(400, "文件未上传");
            JsonObject files = upload.getAsJsonObject("files");
            synchronized (upload) {
                JsonObject file = files.has(path) ? files.getAsJsonObject(path) : new JsonObject();
                file.addProperty("file_size", held.length);
                file.addProperty("stored", true);
                files.add(path, file);
            }
            return new JsonObject();
        });
        server.route("POST", "v1/cloud/upload/work", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject config = call.jsonObject();
            String workId = str(config, "work_id");
            JsonObject upload = workId == null ? null : uploads.get(workId);
            if (upload == null || num(upload, "user_id") != me.get("id").getAsInt()) return Reply.error(404, "上传任务不存在");
            long size = 0;
            for (Map.Entry<String, JsonElement> file : upload.getAsJsonObject("files").entrySet()) {
                if (!file.getValue().getAsJsonObject().has("stored")) return Reply.error(400, "文件未上传完");
                size += num(file.getValue().getAsJsonObject(), "file_size");
            }
            if (str(config, "config_path") == null || !upload.getAsJsonObject("files").has(str(config, "config_path"))) {
                return Reply.error(400, "配置文件未上传");
            }
            JsonObject item = new JsonObject();
            item.addProperty("work_id", workId);
            item.add("user_id", me.get("id"));
            for (String key : new String[]{"name", "type", "logo_path", "logo_etag", "mp4_path", "mp4_etag", "config_path", "config_etag", "mp4_width", "mp4_height"}) {
                if (config.has(key)) item.add(key, config.get(key));
            }
            item.addProperty("size", size);
            item.addProperty("update_time", LocalDateTime.now().withNano(0).toString().replace('T', ' ').substring(0, 16));
            String list = "draft".equals(str(config, "kind")) ? "cloud_drafts" : "cloud_works";
            List<JsonObject> kept = store.list(list);
            kept.removeIf(each -> workId.equals(str(each, "work_id")));
            kept.add(item);
            uploads.remove(workId);
            return new JsonObject();
        });
    }

    /**
     * The user's items of a cloud list, oldest first.
     */
    private static List<JsonObject> cloudItems(Store store, JsonObject me, String kind) {
        List<JsonObject> mine = new java.util.ArrayList<>();
        List<JsonObject> items = store.list(kind);
        synchronized (items) {
            for (JsonObject item : items) {
                if (num(item, "user_id") == me.get("id").getAsInt()) mine.add(item);
            }
        }
        return mine;
    }

    /**
     * The space bought and not yet run out.
     */
    private static List<JsonObject> activeSpaces(Store store, JsonObject me) {
        List<JsonObject> active = new java.util.ArrayList<>();
        if (!me.has("cloud_spaces")) return active;
        for (JsonElement e : me.getAsJsonArray("cloud_spaces")) {
            if (!LocalDate.parse(str(e.getAsJsonObject(), "expire")).isBefore(today(store))) active.add(e.getAsJsonObject());
        }
        return active;
    }

    /**
     * Bought space still in force, plus the space a super VIP has claimed (config cloud_vip_space_mb)
     * while the VIP lasts.
     */
    private static int cloudTotalMb(Store store, JsonObject me) {
        int total = 0;
        for (JsonObject space : activeSpaces(store, me)) total += num(space, "space_mb");
        if (me.has("cloud_vip_used") && "3".equals(vipOf(store, me)) && store.config.has("cloud_vip_space_mb")) {
            total += store.config.get("cloud_vip_space_mb").getAsInt();
        }
        return total;
    }

    /**
     * 0 never opened, 1 in use, 2 nearly full, 3 run out, 4 running out within 7 days, 5 full.
     */
    private static int cloudStatus(Store store, JsonObject me, int totalMb, double usedMb) {
        boolean bought = me.has("cloud_spaces") && me.getAsJsonArray("cloud_spaces").size() > 0;
        if (!bought && !me.has("cloud_vip_used")) return 0;
        List<JsonObject> active = activeSpaces(store, me);
        if (totalMb == 0) return 3;
        if (usedMb >= totalMb) return 5;
        for (JsonObject space : active) {
            if (LocalDate.parse(str(space, "expire")).isBefore(today(store).plusDays(7))) return 4;
        }
        return usedMb >= totalMb * 0.9 ? 2 : 1;
    }

    private static String mb(double mb) {
        return mb >= 1024 ? new BigDecimal(mb / 1024).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "GB"
                : new BigDecimal(mb).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "MB";
    }

    // ---------------------------------------------------------------- wallet and withdrawal

    private void registerWallet(Store store, StubServer server) {
        server.route("GET", "v1/user/balance", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject data = new JsonObject();
            data.addProperty("diamond_count", String.valueOf(num(me, "diamond_count")));
            data.addProperty("colorv_money", String.valueOf(num(me, "cai_coin")));
            data.addProperty("money", yuan(num(me, "cai_coin") * FEN_PER_COIN));
            data.addProperty("bean_count", String.valueOf(num(me, "food_coupon")));
            data.addProperty("colorv_cash", yuan(num(me, "bonus_fen")));
            for (String key : new String[]{"cash_url", "diamond_deal_url", "cash_deal_url", "food_coupon_url",
                    "bean_route", "bean_history_route", "coupon_route"}) {
                if (store.config.has("wallet_" + key)) data.add(key, store.config.get("wallet_" + key));
            }
            addPrerequisites(me, data);
            return data;
        });
        server.route("GET", "v1/user/cashinfo", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject data = new JsonObject();
            data.addProperty("colorv_money", String.valueOf(num(me, "cai_coin")));
            data.addProperty("available_cash", yuan(num(me, "cai_coin") * FEN_PER_COIN));
            data.addProperty("withdraw_applying", me.has("withdraw_applying"));
            data.addProperty("desc", "每10菜币可提现1元，提现将转入绑定的微信零钱");
            if (store.config.has("withdraw_help_url")) data.add("help_url", store.config.get("withdraw_help_url"));
            addPrerequisites(me, data);
            return data;
        });
        server.route("GET", "v1/user/withdraw/tip", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            int amount = num(me, "cai_coin") * FEN_PER_COIN;
            int month = monthWithdrawn(store, me);
            JsonObject data = new JsonObject();
            if (me.has("withdraw_applying")) {
                data.addProperty("type", 30);
                data.addProperty("title", "提现审核中，到账后将转入微信");
                data.addProperty("wechat_account", str(me, "wechat_name"));
            } else if (amount < MIN_WITHDRAW_FEN) {
                data.addProperty("type", 40);
                data.addProperty("error_msg", "可提现金额不足" + yuan(MIN_WITHDRAW_FEN) + "元");
            } else if (month + amount > TAX_FREE_FEN) {
                data.addProperty("type", 20);
                data.addProperty("title", "本月提现超过" + yuan(TAX_FREE_FEN) + "元的部分需缴纳个人所得税");
                data.addProperty("dated_amount", yuan(amount));
                int tax = tax(month, amount);
                data.addProperty("tax_amount", yuan(tax));
                data.addProperty("this_amount", yuan(amount - tax));
                data.addProperty("month_amount", yuan(month + amount));
            } else {
                data.addProperty("type", 10);
                data.addProperty("title", "本次可提现" + yuan(amount) + "元");
            }
            return data;
        });
        server.route("GET", "v1/user/withdraw", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject data = new JsonObject();
            String refused = withdrawRefusal(me);
            int amount = num(me, "cai_coin") * FEN_PER_COIN;
            if (refused == null && amount < MIN_WITHDRAW_FEN) refused = "可提现金额不足" + yuan(MIN_WITHDRAW_FEN) + "元";
            if (refused != null) {
                data.addProperty("error_msg", refused);
                return data;
            }
            int month = monthWithdrawn(store, me);
            int tax = tax(month, amount);
            JsonObject application = new JsonObject();
            application.addProperty("user_id", me.get("id").getAsInt());
            application.addProperty("amount_fen", amount);
            application.addProperty("tax_fen", tax);
            application.addProperty("month", today(store).withDayOfMonth(1).toString());
            application.addProperty("to", "weixin");
            store.<JsonObject>list("withdrawals").add(application);
            me.addProperty("cai_coin", 0);
            me.addProperty("withdraw_applying", true);
            data.addProperty("message", "已申请提现" + yuan(amount - tax) + "元，审核通过后将转入您的微信零钱");
            return data;
        });

        // Bonus cash (bonus_fen) goes to a bank card of the verified user's own name.
        server.route("GET", "v1/user/bonusinfo", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject data = new JsonObject();
            data.addProperty("available_cash", yuan(num(me, "bonus_fen")));
            data.addProperty("desc", "奖金提现到本人银行卡");
            data.addProperty("withdraw_applying", me.has("bonus_applying"));
            if (me.has("bank")) {
                JsonObject bank = me.getAsJsonObject("bank");
                data.addProperty("id_card", mask(str(bank, "account")));
                data.add("bank_name", bank.get("bank_name"));
                if (bank.has("deposit")) data.add("id_card_bank", bank.get("deposit"));
            }
            if (store.config.has("bonus_record_url")) data.add("record_url", store.config.get("bonus_record_url"));
            addPrerequisites(me, data);
            return data;
        });
        server.route("GET", "v1/user/withdraw_bonus", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            if (!me.has("phone_number")) return Reply.error(401001, "未绑定手机号");
            int amount = num(me, "bonus_fen");
            if (amount <= 0) return Reply.error(401003, "余额不足");
            if (num(me, "authentication") != 2 || !me.has("bank") || !me.getAsJsonObject("bank").has("deposit")) {
                return Reply.error(400, "请先完成实名认证并绑定银行卡");
            }
            JsonObject application = new JsonObject();
            application.addProperty("user_id", me.get("id").getAsInt());
            application.addProperty("amount_fen", amount);
            application.addProperty("to", "bank");
            application.add("bank", me.get("bank"));
            store.<JsonObject>list("withdrawals").add(application);
            me.addProperty("bonus_fen", 0);
            me.addProperty("bonus_applying", true);
            JsonObject data = new JsonObject();
            data.addProperty("message", "提现申请已提交");
            return data;
        });
        server.route("POST", "v1/user/add/bank_card", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String name = call.param("user_name");
            String account = call.param("bank_account");
            if (num(me, "authentication") != 2 || name == null || !name.equals(str(me, "real_name"))) {
                return Reply.error(500001, "只能添加本人的银行卡");
            }
            if (account == null || !luhn(account)) return Reply.error(500002, "银行卡号有误，请核对后再试");
            JsonObject pending = new JsonObject();
            pending.addProperty("account", account);
            pending.addProperty("bank_name", "银行卡(尾号" + account.substring(account.length() - 4) + ")");
            me.add("bank_pending", pending);
            JsonObject data = new JsonObject();
            data.add("bank_name", pending.get("bank_name"));
            return data;
        });
        // The bank's code, four digits, to the phone the card holder gives (kept in smsCodes).
        server.route("GET", "v1/user/phone/check/{phone}", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String phone = call.param("phone");
            if (!me.has("bank_pending")) return Reply.error(403, "请先填写银行卡信息");
            if (phone == null || !phone.matches("1\\d{10}")) return Reply.error(500002, "手机号格式不正确");
            me.getAsJsonObject("bank_pending").addProperty("phone", phone);
            return bankCode(store, phone);
        });
        server.route("GET", "v1/user/re_bank_card", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            if (!me.has("bank")) return Reply.error(404, "未绑定银行卡");
            return bankCode(store, str(me.getAsJsonObject("bank"), "phone"));
        });
        server.route("GET", "v1/phone/check/{phone}/{code}", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String phone = call.param("phone");
            JsonObject data = new JsonObject();
            String code = store.smsCodes.get(String.valueOf(phone));
            if (code == null || !code.equals(call.param("code"))) {
                return Reply.error(403, "验证码错误");
            }
            store.smsCodes.remove(phone);
            if (call.intParam("type", 0) == 0) {
                JsonObject pending = me.getAsJsonObject("bank_pending");
                if (pending == null || !phone.equals(str(pending, "phone"))) {
                    return Reply.error(403, "请重新填写银行卡信息");
                }
                me.add("bank", pending);
                me.remove("bank_pending");
                data.addProperty("error_msg", "银行卡绑定成功");
            } else {
                me.remove("bank");
                data.addProperty("error_msg", "银行卡已解除绑定");
            }
            return data;
        });
        server.route("POST", "v1/user/set_bank_deposit", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            if (!me.has("bank")) return Reply.error(404, "未绑定银行卡");
            String deposit = call.param("deposit_name");
            if (deposit == null || deposit.trim().isEmpty()) return Reply.error(400, "请填写开户行");
            me.getAsJsonObject("bank").addProperty("deposit", deposit.trim());
            return new JsonObject();
        });
    }

    static final int MIN_WITHDRAW_FEN = 100;
    static final int TAX_FREE_FEN = 80000;

    /**
     * 20% of what goes over the month's tax-free amount.
     */
    private static int tax(int monthFen, int amountFen) {
        int over = monthFen + amountFen - Math.max(monthFen, TAX_FREE_FEN);
        return over > 0 ? over / 5 : 0;
    }

    private static int monthWithdrawn(Store store, JsonObject me) {
        int sum = 0;
        String month = today(store).withDayOfMonth(1).toString();
        for (JsonObject w : store.<JsonObject>list("withdrawals")) {
            if (num(w, "user_id") == me.get("id").getAsInt() && month.equals(str(w, "month"))) sum += num(w, "amount_fen");
        }
        return sum;
    }

    /**
     * Why the user may not withdraw now, or null.
     */
    private static String withdrawRefusal(JsonObject me) {
        if (me.has("withdraw_applying")) return "上一笔提现正在审核中";
        if (num(me, "authentication") != 2) return "请先完成实名认证";
        if (!me.has("phone_number")) return "请先绑定手机号";
        if (!me.has("wechat_open_id")) return "请先绑定微信";
        return null;
    }

    /**
     * What withdrawing needs: real-name verification, a phone and WeChat.
     */
    private static void addPrerequisites(JsonObject me, JsonObject data) {
        data.addProperty("authentication", num(me, "authentication"));
        data.addProperty("authentication_info", "提现需要先完成实名认证");
        data.addProperty("authenticating_info", "实名认证审核中，请耐心等待");
        data.addProperty("authentication_refused_info", "实名认证未通过，请重新认证");
        data.addProperty("bind_phone", me.has("phone_number") ? 1 : 0);
        data.addProperty("bind_weixin", me.has("wechat_open_id") ? 1 : 0);
    }

    private static JsonObject bankCode(Store store, String phone) {
        String code = String.format("%04d", new java.util.Random().nextInt(10000));
        store.smsCodes.put(phone, code);
        JsonObject data = new JsonObject();
        data.addProperty("phone_number", phone);
        data.addProperty("text_phone_desc", "验证码已发送至" + phone.substring(0, 3) + "****" + phone.substring(7));
        return data;
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String mask(String account) {
        return "**** **** **** " + account.substring(account.length() - 4);
    }


    // ---------------------------------------------------------------- real-name verification

    /**
     * authentication: 0 none, 1 under review, 2 verified, -1 refused. A submitted name and ID
     * number wait for review (the reviewer sets 2 or -1 on the user).
     */
    private void registerAuth(Store store, StubServer server) {
        server.route("POST", "user/bind_ID_Card", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String name = call.param("name");
            String id = call.param("id_card_num");
            JsonObject data = new JsonObject();
            String refused = num(me, "authentication") == 2 ? "已完成实名认证"
                    : name == null || name.trim().isEmpty() ? "请填写真实姓名"
                    : !idCardValid(id) ? "身份证号不正确" : null;
            if (refused != null) return Reply.error(400, refused);
            me.addProperty("real_name", name.trim());
            me.addProperty("id_card_num", id);
            me.addProperty("authentication", 1);
            data.addProperty("info", "认证信息已提交，认证结果会在5个工作日内通知您");
            return data;
        });
        // Sends the name and ID number given before for review again.
        server.route("GET", "user/submit_ID_Card", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            if (!me.has("id_card_num")) return Reply.error(400, "请先填写身份信息");
            if (num(me, "authentication") != 2) me.addProperty("authentication", 1);
            JsonObject data = new JsonObject();
            data.addProperty("status", String.valueOf(num(me, "authentication")));
            return data;
        });
    }

    /**
     * An 18-character mainland ID number with its check character.
     */
    private static boolean idCardValid(String id) {
        if (id == null || !id.matches("[1-9]\\d{16}[0-9Xx]")) return false;
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * weights[i];
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    // ---------------------------------------------------------------- task hall

    private void registerTasks(Store store, StubServer server) {
        server.route("GET", "tasks/newbie/isnew", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject data = new JsonObject();
            data.addProperty("data", newbieDay(store, me) <= 7);
            return data;
        });
        server.route("GET", "v3/tasks/daily_tasks", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject data = new JsonObject();
            data.addProperty("my_food_coupon", num(me, "food_coupon"));
            if (store.config.has("task_help_route")) data.add("help_route", store.config.get("task_help_route"));
            data.add("sign_info", signInfo(store, me));
            JsonArray tasks = new JsonArray();
            for (JsonObject task : store.<JsonObject>list("daily_tasks")) {
                JsonObject t = task.deepCopy();
                t.addProperty("status", doneToday(store, me, str(task, "id")) ? 1 : 0);
                tasks.add(t);
            }
            data.add("tasks", tasks);
            return data;
        });
        Handler sign = call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            Map<LocalDate, Integer> signs = signs(store, me);
            LocalDate today = today(store);
            if (signs.containsKey(today)) return Reply.error(400, "今天已经签到过了");
            int days = streak(signs, today.minusDays(1)) + 1;
            int reward = 10 * Math.min(days, 7);
            signs.put(today, reward);
            add(me, "food_coupon", reward);
            newbieProgress(store, me, "sign_in");
            JsonObject data = new JsonObject();
            data.addProperty("title", "签到成功");
            data.addProperty("kind", "food_coupon");
            data.addProperty("num", reward);
            data.addProperty("luck", false);
            data.addProperty("desc", "粮票+" + reward);
            data.addProperty("continue_days", "已连续签到" + days + "天");
            data.addProperty("sign_msg", "连续签到天数越多，粮票越多");
            return data;
        };
        server.route("GET", "v3/tasks/sign/sign", sign);
        // the sign-in of the recommendation page's task card
        server.route("GET", "v1/user/task/sign", sign);
        // The home page's task entrance, as the server's config "home_task_notice" has it
        // (image_url, login_route, unlogin_route); without one the entrance stays hidden.
        server.route("GET", "user/home_task_notice", call ->
                store.config.has("home_task_notice") ? store.config.get("home_task_notice") : new JsonObject());
        server.route("GET", "v3/tasks/sign/fix", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            LocalDate today = today(store);
            LocalDate day = today.with(DayOfWeek.MONDAY).plusDays(call.intParam("d", -1));
            Map<LocalDate, Integer> signs = signs(store, me);
            JsonObject data = new JsonObject();
            if (call.intParam("d", -1) < 0 || !day.isBefore(today)) {
                data.addProperty("status", 400);
                data.addProperty("msg", "只能补签本周已过去的日子");
            } else if (signs.containsKey(day)) {
                data.addProperty("status", 400);
                data.addProperty("msg", "这一天已经签到过了");
            } else {
                signs.put(day, -5);
                add(me, "food_coupon", 5);
                data.addProperty("status", 200);
                data.addProperty("msg", "补签成功，粮票+5");
            }
            return data;
        });
    }

    /**
     * New-user tasks ("newbie_tasks": id, day 1-7, action, icon, title, desc, income in yuan,
     * repeat_times, route): done by repeating the action (sign_in, send_gift) on the task's day of
     * the new-user week; each one done adds its income to the user's bonus cash.
     */
    private void registerNewbie(Store store, StubServer server) {
        server.route("GET", "tasks/newbie/show", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            int today = newbieDay(store, me);
            int day = call.intParam("day", today);
            JsonObject data = new JsonObject();
            if (store.config.has("newbie_rule_route")) data.add("route", store.config.get("newbie_rule_route"));
            JsonObject income = new JsonObject();
            income.addProperty("income", yuan(num(me, "bonus_fen")));
            if (store.config.has("newbie_withdraw_route")) income.add("route", store.config.get("newbie_withdraw_route"));
            data.add("income", income);
            JsonArray records = new JsonArray();
            for (int d = 1; d <= 7; d++) {
                int earned = 0;
                for (JsonObject task : store.<JsonObject>list("newbie_tasks")) {
                    if (num(task, "day") == d && newbieDone(store, me, task)) earned += fen(str(task, "income"));
                }
                JsonObject record = new JsonObject();
                record.addProperty("date", d == today ? "今天" : "第" + d + "天");
                record.addProperty("money", earned == 0 ? "0" : yuan(earned));
                records.add(record);
            }
            data.add("records", records);
            JsonArray tasks = new JsonArray();
            for (JsonObject task : store.<JsonObject>list("newbie_tasks")) {
                if (num(task, "day") != day) continue;
                JsonObject t = new JsonObject();
                for (String key : new String[]{"icon", "title", "desc", "income", "repeat_times", "route"}) {
                    if (task.has(key)) t.add(key, task.get(key));
                }
                t.addProperty("complete_times", Math.min(newbieCount(store, me, task), num(task, "repeat_times")));
                t.addProperty("record_status", newbieDone(store, me, task) ? 1 : day < today ? 3 : 0);
                tasks.add(t);
            }
            data.add("tasks", tasks);
            if (store.config.has("newbie_friend")) data.add("friend", store.config.get("newbie_friend"));
            return data;
        });
        server.route("GET", "v1/user/new_user_tasks", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonArray list = new JsonArray();
            for (JsonObject task : store.<JsonObject>list("newbie_tasks")) {
                JsonObject item = new JsonObject();
                item.add("text", task.get("title"));
                item.addProperty("done", newbieDone(store, me, task));
                if (task.has("route")) item.add("page", task.get("route"));
                list.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("new_user_tasks", list);
            return data;
        });
    }

    private static Map<String, Integer> newbieCounts(Store store) {
        return store.bucket("wallet.newbie_counts", ConcurrentHashMap::new);
    }

    private static int newbieCount(Store store, JsonObject me, JsonObject task) {
        return newbieCounts(store).getOrDefault(me.get("id").getAsInt() + ":" + str(task, "id"), 0);
    }

    private static boolean newbieDone(Store store, JsonObject me, JsonObject task) {
        return newbieCount(store, me, task) >= Math.max(1, num(task, "repeat_times"));
    }

    /**
     * The user did an action: today's new-user tasks of that action count it, and one that is
     * now done pays its income into the bonus cash.
     */
    static void newbieProgress(Store store, JsonObject me, String action) {
        int today = newbieDay(store, me);
        for (JsonObject task : store.<JsonObject>list("newbie_tasks")) {
            if (num(task, "day") != today || !action.equals(str(task, "action")) || newbieDone(store, me, task)) continue;
            newbieCounts(store).merge(me.get("id").getAsInt() + ":" + str(task, "id"), 1, Integer::sum);
            if (newbieDone(store, me, task)) add(me, "bonus_fen", fen(str(task, "income")));
        }
    }

    private static int fen(String yuan) {
        return yuan == null ? 0 : new BigDecimal(yuan.replaceAll("[^0-9.]", "")).movePointRight(2).intValue();
    }

    /**
     * Monday to Sunday of this week: 1 signed, 2 signed later (make-up), 8 today not yet signed,
     * 0 missed (can be made up), 9 still to come.
     */
    private JsonObject signInfo(Store store, JsonObject me) {
        Map<LocalDate, Integer> signs = signs(store, me);
        LocalDate today = today(store);
        LocalDate monday = today.with(DayOfWeek.MONDAY);
        JsonArray table = new JsonArray();
        for (int i = 0; i < 7; i++) {
            LocalDate day = monday.plusDays(i);
            Integer reward = signs.get(day);
            JsonObject sign = new JsonObject();
            sign.addProperty("weekday", i);
            sign.addProperty("day", day.getMonthValue() + "." + day.getDayOfMonth());
            sign.addProperty("is_today", day.equals(today));
            sign.addProperty("num", reward == null ? 0 : Math.abs(reward));
            int state = reward != null ? (reward < 0 ? 2 : 1) : day.equals(today) ? 8 : day.isBefore(today) ? 0 : 9;
            sign.addProperty("state", state);
            table.add(sign);
        }
        LocalDate last = signs.containsKey(today) ? today : today.minusDays(1);
        JsonObject info = new JsonObject();
        info.addProperty("continue_days", "已连续签到" + streak(signs, last) + "天");
        info.addProperty("today_status", signs.containsKey(today) ? 1 : 0);
        info.add("table", table);
        return info;
    }

    private static int streak(Map<LocalDate, Integer> signs, LocalDate last) {
        int days = 0;
        while (signs.containsKey(last.minusDays(days))) days++;
        return days;
    }

    /**
     * A user's signed days and what each earned (negative: a make-up sign-in).
     */
    private static Map<LocalDate, Integer> signs(Store store, JsonObject me) {
        Map<Integer, Map<LocalDate, Integer>> all = store.bucket("wallet.signs", ConcurrentHashMap::new);
        return all.computeIfAbsent(me.get("id").getAsInt(), k -> new TreeMap<>());
    }

    private static boolean doneToday(Store store, JsonObject me, String taskId) {
        Map<String, Boolean> done = store.bucket("wallet.tasks_done", ConcurrentHashMap::new);
        return done.containsKey(me.get("id").getAsInt() + ":" + taskId + ":" + today(store));
    }

    /**
     * Which day of the new-user week the user is in (1 on the day the account was made; an
     * account the server has no date for is taken as made today).
     */
    static int newbieDay(Store store, JsonObject me) {
        if (!me.has("created_at")) me.addProperty("created_at", today(store).toString());
        LocalDate first = LocalDate.parse(me.get("created_at").getAsString());
        return (int) (today(store).toEpochDay() - first.toEpochDay()) + 1;
    }

    /**
     * The server's date; a test may move it (bucket "wallet.today").
     */
    static LocalDate today(Store store) {
        List<LocalDate> moved = store.list("wallet.today");
        return moved.isEmpty() ? LocalDate.now() : moved.get(moved.size() - 1);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * A coin (菜币) is worth 0.1 yuan.
     */
    static final int FEN_PER_COIN = 10;

    /**
     * Set only by tests: the billing services (Alipay, WeChat Pay) took the money of the orders
     * placed while it is true. Nothing else marks an order paid but coins that cover it.
     */
    public static volatile boolean billingPaysForTests;

    static String enc(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return 0;
        try {
            return (int) Double.parseDouble(e.getAsString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static void add(JsonObject o, String key, int amount) {
        o.addProperty(key, num(o, key) + amount);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
