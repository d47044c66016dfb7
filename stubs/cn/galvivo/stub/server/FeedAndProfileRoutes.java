package cn.galvivo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Endpoints of the API server stand-in: the home feed (v2/station/hot: the published works
 * of the "videos" list, also the friends' circle feed) and what the recommendation service is told
 * of it ("dm_actions"), a work's detail and the gifts sent to it (food-coupon gifts are its votes), search (users, works, groups) and
 * its hot words, the activities page, profiles (with their tags and photo wall) and their edit, the accounts of
 * the device and their security (bound phone and WeChat, password, other devices), my uploaded
 * works, and the user's notices (the message tab). A notice is an
 * entry of the "notices" list: {"user_id": its receiver, "kind": "notification" | "comment" |
 * "like" | "follow", "title", "icon", "item": {"content", "route"}}, put there by the routes that
 * make one or through POST /__stub/list/notices. A follow (AccountRoutes' user/{id}/follow) is a "follow"
 * notice of the followed user. Each gets its message_id, seq, time and read flag here.
 */
public class FeedAndProfileRoutes implements Routes {

    private static final String[] KINDS = {"notification", "comment", "like", "follow"};

    @Override
    public void register(StubServer server) {
        final Store store = server.store();
        // The home feed of a category: the published works ("videos" list), newest first, paged by
        // seq. A work put in a category (its category_id) shows only there.
        server.route("GET", "v2/station/hot", call -> {
            String category = call.param("category_id");
            int length = call.intParam("length", 20);
            int before = call.intParam("seq", Integer.MAX_VALUE);
            List<JsonObject> videos = store.list("videos");
            JsonArray items = new JsonArray();
            synchronized (videos) {
                for (int i = videos.size() - 1; i >= 0 && items.size() < length; i--) {
                    JsonObject video = videos.get(i);
                    int id = video.get("id").getAsInt();
                    if (id >= before) continue;
                    if (video.has("category_id") && category != null && !category.equals(video.get("category_id").getAsString())) continue;
                    items.add(hotItem(server, store, video));
                }
            }
            JsonObject data = new JsonObject();
            data.add("hot_items", items);
            data.add("banner", store.config.has("home_banners") ? store.config.get("home_banners") : new JsonArray());
            data.addProperty("dm_trace_id", store.newToken());
            data.addProperty("dm_scene_id", category);
            return data;
        });
        // Search by a word (w): users by name or id, works by name, groups by name; "page" (or
        // "start") is how many were shown already.
        // kind "friends": only the asker's friends, who follow each other with the asker (the contact picker's search).
        server.route("GET", "search/users", call -> {
            String w = word(call);
            JsonObject me = call.user();
            boolean friends = "friends".equals(call.param("kind"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject user : store.users.values()) {
                if (friends && (me == null || !store.follows.containsKey(me.get("id") + ":" + user.get("id"))
                        || !store.follows.containsKey(user.get("id") + ":" + me.get("id")))) continue;
                if (w != null && (text(user, "name").contains(w) || user.get("id").getAsString().equals(w))) {
                    found.add(AccountRoutes.publicUser(store, user, call.user()));
                }
            }
            return page(found, call, "page");
        });
        server.route("GET", "search/videos", call -> {
            String w = word(call);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject video : store.<JsonObject>list("videos")) {
                if (w != null && (text(video, "name").contains(w) || text(video, "title").contains(w))) found.add(video);
            }
            return page(found, call, "page");
        });
        server.route("GET", "search/groups", call -> {
            String w = word(call);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject group : GroupAndTopicRoutes.groups(store)) {
                if (w != null && text(group, "name").contains(w)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("group_id", text(group, "id"));
                    item.addProperty("title", text(group, "name"));
                    item.addProperty("desc", text(group, "desc"));
                    item.addProperty("logo_url", text(group, "icon"));
                    found.add(item);
                }
            }
            return page(found, call, "start");
        });
        // The hot search words: those searched most for works, users and groups ("video") and
        // for materials ("material"), from the searches the server received.
        server.route("GET", "search/hot_tags", call -> {
            JsonObject data = new JsonObject();
            data.add("video", hotWords(server, "w", "search/videos", "search/users", "search/groups"));
            data.add("material", hotWords(server, "w", "search/materials", "material_v2/search_result/list"));
            return data;
        });
        // What the recommendation service is told a user saw or played ("show", "play_start",
        // "play_end" with scene_id, trace_id, item_id and extend), kept in "dm_actions".
        server.route("POST", "v1/dm/action/{type}", call -> {
            JsonObject action = call.jsonObject().deepCopy();
            action.addProperty("type", call.param("type"));
            action.add("user_id", call.user() == null ? null : call.user().get("id"));
            store.<JsonObject>list("dm_actions").add(action);
            return new JsonObject();
        });
        // The activities page: the post bars of kind "activities", newest first, each with the
        // number of works sent to it, opening its page.
        server.route("GET", "v1/channel/detail", call -> {
            JsonArray obs = new JsonArray();
            List<JsonObject> posts = new ArrayList<>(store.<JsonObject>list("posts"));
            for (int i = posts.size() - 1; i >= 0; i--) {
                JsonObject post = posts.get(i);
                if (!"activities".equals(text(post, "kind"))) continue;
                int works = 0;
                for (JsonObject sent : new ArrayList<>(store.<JsonObject>list("post_videos"))) {
                    if (text(sent, "post_id").equals(text(post, "id"))) works++;
                }
                JsonObject ob = new JsonObject();
                ob.addProperty("title", text(post, "name"));
                ob.addProperty("desc", text(post, "description"));
                if (post.has("logo_path")) ob.addProperty("logo_url", server.baseUrl() + "cdn/" + text(post, "logo_path"));
                ob.addProperty("count", works + "个作品");
                ob.add("route", GroupAndTopicRoutes.route("post", "id", text(post, "id")));
                obs.add(ob);
            }
            JsonObject data = new JsonObject();
            data.add("obs", obs);
            return data;
        });
        // The tags a user may pick for the profile (the server's list "user_tags": id, name), and
        // the user's pick, which the profile then shows (tags_v2).
        server.route("GET", "v3/user/tag_list", call -> {
            JsonObject me = call.user();
            JsonArray tags = new JsonArray();
            for (JsonObject tag : store.<JsonObject>list("user_tags")) {
                JsonObject item = tag.deepCopy();
                item.addProperty("select", me != null && me.has("tag_ids") && me.getAsJsonArray("tag_ids").contains(tag.get("id")));
                tags.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("tags", tags);
            return data;
        });
        server.route("POST", "v2/user/edit_tags", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonArray picked = new JsonArray();
            JsonObject body = call.jsonObject();
            for (JsonObject tag : store.<JsonObject>list("user_tags")) {
                if (body.has("tag_ids") && body.getAsJsonArray("tag_ids").contains(new com.google.gson.JsonPrimitive(text(tag, "id")))) {
                    picked.add(tag.get("id"));
                }
            }
            me.add("tag_ids", picked);
            return profile(me, store);
        });
        // The photo wall of the user's profile (photo_path, logo_path and their etags).
        server.route("POST", "user/photos", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            com.google.gson.JsonElement photos = call.jsonObject().get("photos");
            if (photos == null || !photos.isJsonArray()) return Reply.error(400, "photos missing");
            me.add("photos", photos);
            return new JsonObject();
        });
        // A user's profile, and the user's own edit of it.
        server.route("GET", "v1/user/{user_id}/detail", call -> {
            JsonObject user;
            try {
                user = store.users.get(Integer.parseInt(call.param("user_id")));
            } catch (NumberFormatException e) {
                user = null;
            }
            if (user == null) return Reply.error(404, "用户不存在");
            return profile(user, store);
        });
        server.route("POST", "user/profile", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject body = call.jsonObject();
            if (body.has("user_id") && !body.get("user_id").isJsonNull() && !body.get("user_id").equals(me.get("id"))) {
                return Reply.error(403, "只能修改自己的资料");
            }
            for (String key : PROFILE_KEYS) {
                if (body.has(key) && !body.get(key).isJsonNull()) me.add(key, body.get(key));
            }
            return profile(me, store);
        });
        // The accounts of this device: the users with a session, each with its token; leaving one
        // ends its sessions.
        server.route("GET", "user/accounts", call -> {
            List<JsonObject> accounts = new ArrayList<>();
            for (java.util.Map.Entry<String, Integer> session : store.sessions.entrySet()) {
                JsonObject user = store.users.get(session.getValue());
                if (user == null) continue;
                JsonObject account = AccountRoutes.publicUser(store, user, user);
                account.addProperty("atk", session.getKey());
                accounts.add(account);
            }
            return page(accounts, call, "start");
        });
        server.route("POST", "user/accounts/{user_id}/delete", call -> {
            if (call.user() == null) return Reply.error(401, "请先登录");
            store.sessions.values().removeIf(id -> id.toString().equals(call.param("user_id")));
            return "ok";
        });
        server.route("GET", "user/bind_status", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject status = new JsonObject();
            String phone = text(me, "phone_number");
            status.addProperty("has_password", !phone.isEmpty() && passwords(store).containsKey(phone));
            status.addProperty("phone", phone);
            if ("weixin".equals(text(me, "platform"))) status.addProperty("wechat_open_id", text(me, "open_id"));
            return status;
        });
        // Log out the other devices: every other session of the user ends, and this one gets a new token.
        server.route("GET", "v1/user/device/kick", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            store.sessions.values().removeIf(id -> id == me.get("id").getAsInt());
            JsonObject data = new JsonObject();
            data.addProperty("atk", store.login(me));
            return data;
        });
        server.route("POST", "user/modify_password", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String phone = text(me, "phone_number");
            String old = passwords(store).get(phone);
            if (phone.isEmpty() || old == null || !old.equals(call.param("password_old"))) return Reply.error(400, "旧密码错误");
            String now = call.param("password_new");
            if (now == null || now.length() < 6) return Reply.error(400, "新密码必须大于6位");
            passwords(store).put(phone, now);
            return null;
        });
        // A published work with its owner, as the video page shows it.
        server.route("GET", "video/{video_id}/detail", call -> {
            for (JsonObject video : store.<JsonObject>list("videos")) {
                if (!video.get("id").getAsString().equals(call.param("video_id"))) continue;
                JsonObject detail = video.deepCopy();
                detail.addProperty("kind", "video");
                JsonObject owner = store.users.get(video.get("user_id").getAsInt());
                if (owner != null) detail.add("user", AccountRoutes.publicUser(store, owner, call.user()));
                if (!detail.has("title") || detail.get("title").isJsonNull()) detail.addProperty("title", text(video, "name"));
                int votes = 0;
                for (int each : voters(store, call.param("video_id")).values()) votes += each;
                detail.addProperty("votes_count", votes);
                return detail;
            }
            return Reply.error(404, "作品不存在");
        });
        // My uploaded works (newest first, paged by seq), their visibility, and the counts of my works.
        server.route("GET", "v4/user/my_videos", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            int before = call.intParam("seq", Integer.MAX_VALUE);
            int length = call.intParam("length", 20);
            JsonArray mine = new JsonArray();
            List<JsonObject> videos = store.list("videos");
            synchronized (videos) {
                for (int i = videos.size() - 1; i >= 0 && mine.size() < length; i--) {
                    JsonObject video = videos.get(i);
                    if (!video.get("user_id").equals(me.get("id")) || video.get("id").getAsInt() >= before) continue;
                    JsonObject item = new JsonObject();
                    item.addProperty("video_id", video.get("id").getAsString());
                    item.addProperty("seq", video.get("id").getAsString());
                    item.addProperty("name", text(video, "name"));
                    item.addProperty("race", text(video, "race"));
                    if (video.has("logo_path")) item.addProperty("logo_url", server.baseUrl() + "cdn/" + text(video, "logo_path"));
                    item.addProperty("play_count", video.has("play_count") ? video.get("play_count").getAsString() : "0");
                    boolean published = !video.has("published") || video.get("published").getAsBoolean();
                    item.addProperty("published", published);
                    item.addProperty("could_set_privacy", 1);
                    item.addProperty("set_privacy_text", published ? "您当前状态为: 公开\n即将设置的状态为: 私密\n"
                            : "您当前状态为: 私密\n即将设置的状态为: 公开\n");
                    mine.add(item);
                }
            }
            return mine;
        });
        server.route("GET", "video/{video_id}/visibility", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            for (JsonObject video : store.<JsonObject>list("videos")) {
                if (!video.get("id").getAsString().equals(call.param("video_id"))) continue;
                if (!video.get("user_id").equals(me.get("id"))) return Reply.error(403, "不是你的作品");
                video.addProperty("published", call.intParam("published", 1) == 1);
                return "ok";
            }
            return Reply.error(404, "作品不存在");
        });
        server.route("GET", "v2/user/workdraft/count", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            int uploaded = 0;
            for (JsonObject video : store.<JsonObject>list("videos")) {
                if (video.get("user_id").equals(me.get("id"))) uploaded++;
            }
            JsonObject counts = new JsonObject();
            counts.addProperty("uploadwork_count", uploaded);
            return counts;
        });
        // The friends' circle ("彩友圈"): the published works as circle posts, newest first, paged by
        // seq; the logged-in feed and the guest feed show the same posts.
        for (String feed : new String[]{"v2/quan/feed", "v2/quan/guest_feed"}) {
            server.route("GET", feed, call -> {
                int before = call.intParam("seq", Integer.MAX_VALUE);
                int length = call.intParam("length", 20);
                JsonArray obs = new JsonArray();
                List<JsonObject> videos = store.list("videos");
                synchronized (videos) {
                    for (int i = videos.size() - 1; i >= 0 && obs.size() < length; i--) {
                        JsonObject video = videos.get(i);
                        if (video.get("id").getAsInt() >= before) continue;
                        obs.add(circleItem(store, video, call.user()));
                    }
                }
                JsonObject data = new JsonObject();
                data.add("obs", obs);
                data.add("users", new JsonArray());
                data.addProperty("dm_trace_id", store.newToken());
                return data;
            });
        }
        // A circle post (a work, its quan_id the work's id) and liking it, as the video page likes it.
        server.route("GET", "quan/{item_id}/detail", call -> {
            JsonObject video = StoryAndDramaRoutes.video(store, call.param("item_id"));
            if (video == null) return Reply.error(404, "动态不存在");
            return circleItem(store, video, call.user());
        });
        server.route("POST", "quan/{item_id}/like", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject video = StoryAndDramaRoutes.video(store, call.param("item_id"));
            if (video == null) return Reply.error(404, "动态不存在");
            return StoryAndDramaRoutes.like(store, me, video, call.intParam("liked", 1) == 1);
        });
        // A work was played (how long and how far): its plays go up by one; kept in "plays".
        server.route("POST", "video/{video_id}/play", call -> {
            JsonObject video = StoryAndDramaRoutes.video(store, call.param("video_id"));
            if (video == null) return Reply.error(404, "作品不存在");
            synchronized (video) {
                video.addProperty("play_count", (video.has("play_count") ? video.get("play_count").getAsInt() : 0) + 1);
            }
            JsonObject play = new JsonObject();
            for (java.util.Map.Entry<String, String> e : call.form.entrySet()) play.addProperty(e.getKey(), e.getValue());
            play.addProperty("video_id", call.param("video_id"));
            store.<JsonObject>list("plays").add(play);
            return new JsonObject();
        });
        // The player could not play the work's stream: the work is played from its mp4 from now on.
        server.route("POST", "video/{video_id}/remove", call -> {
            JsonObject video = StoryAndDramaRoutes.video(store, call.param("video_id"));
            if (video == null) return Reply.error(404, "作品不存在");
            video.remove("m3u8_url");
            return new JsonObject();
        });
        // Who acted on a work, by kind: "like" (who likes it), "comment" (who commented on it, the
        // latest comment first), after seq.
        server.route("GET", "video/{video_id}/notes", call -> {
            String videoId = call.param("video_id");
            String kind = call.param("kind") == null ? "like" : call.param("kind");
            List<String> users = new ArrayList<>();
            if ("like".equals(kind)) {
                for (String like : StoryAndDramaRoutes.data(store).likes.keySet()) {
                    if (like.endsWith("/" + videoId)) users.add(like.substring(0, like.indexOf('/')));
                }
            } else if ("comment".equals(kind)) {
                GroupAndTopicRoutes.Data comments = GroupAndTopicRoutes.data(store);
                synchronized (comments) {
                    for (JsonObject comment : comments.comments.getOrDefault("video/" + videoId, new ArrayList<>())) {
                        String user = comment.getAsJsonObject("user").get("id").getAsString();
                        if (!users.contains(user)) users.add(user);
                    }
                }
            }
            JsonArray notes = new JsonArray();
            boolean past = call.param("seq") == null || call.param("seq").isEmpty();
            for (String id : users) {
                JsonObject user = store.users.get(Integer.parseInt(id));
                if (past && user != null && notes.size() < call.intParam("length", 20)) {
                    JsonObject note = new JsonObject();
                    note.addProperty("kind", kind);
                    note.addProperty("seq", id);
                    note.add("user", AccountRoutes.publicUser(store, user, call.user()));
                    notes.add(note);
                }
                if (id.equals(call.param("seq"))) past = true;
            }
            return notes;
        });
        // Who voted for a work (the food-coupon gifts sent to it, WalletAndTaskRoutes' "gifts_sent"),
        // most votes first, from page (how many were shown) on.
        server.route("GET", "video/{video_id}/users", call -> {
            Map<Integer, Integer> voters = voters(store, call.param("video_id"));
            List<Integer> ids = new ArrayList<>(voters.keySet());
            ids.sort((a, b) -> voters.get(b) - voters.get(a));
            JsonArray users = new JsonArray();
            for (int i = Math.max(0, call.intParam("page", 0)); i < ids.size() && users.size() < call.intParam("length", 20); i++) {
                JsonObject user = store.users.get(ids.get(i));
                if (user == null) continue;
                JsonObject json = AccountRoutes.publicUser(store, user, call.user());
                json.addProperty("seq", String.valueOf(ids.get(i)));
                users.add(json);
            }
            return users;
        });
        // A user's published works, newest first, after seq (the chat's work picker).
        server.route("GET", "user/{user_id}/videos", call -> {
            JsonArray works = new JsonArray();
            int before = call.param("seq") == null || call.param("seq").isEmpty() ? Integer.MAX_VALUE : call.intParam("seq", Integer.MAX_VALUE);
            List<JsonObject> videos = new ArrayList<>(store.<JsonObject>list("videos"));
            for (int i = videos.size() - 1; i >= 0 && works.size() < call.intParam("length", 20); i--) {
                JsonObject video = videos.get(i);
                if (!text(video, "user_id").equals(call.param("user_id")) || video.get("id").getAsInt() >= before) continue;
                if (video.has("published") && !video.get("published").getAsBoolean()) continue;
                JsonObject item = new JsonObject();
                item.add("video", video);
                item.addProperty("seq", text(video, "id"));
                works.add(item);
            }
            return works;
        });
        // The gifts sent to a work (WalletAndTaskRoutes' v1/video/gift/send keeps them in "gifts_sent"), oldest first.
        server.route("GET", "v1/video/{video_id}/gift/flow", call -> {
            JsonArray flows = new JsonArray();
            for (JsonObject sent : store.<JsonObject>list("gifts_sent")) {
                if (!call.param("video_id").equals(text(sent, "video_id"))) continue;
                JsonObject flow = new JsonObject();
                for (JsonObject gift : store.<JsonObject>list("gifts")) {
                    if (text(gift, "gift_id").equals(text(sent, "gift_id"))) flow.addProperty("gift_icon", text(gift, "icon"));
                }
                JsonObject from = store.users.get(sent.get("from").getAsInt());
                flow.addProperty("user_icon", from == null ? "" : text(from, "icon"));
                flow.add("number", sent.get("num"));
                flows.add(flow);
            }
            JsonObject data = new JsonObject();
            data.add("gifts", flows);
            return data;
        });
        server.route("GET", "user/messages/new", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String[] keys = {"notification_count", "comment_count", "like_count", "new_fans_count"};
            JsonObject data = new JsonObject();
            for (int i = 0; i < KINDS.length; i++) {
                int unread = 0;
                for (JsonObject notice : notices(store, me, KINDS[i])) {
                    if (!"1".equals(notice.get("read").getAsString())) unread++;
                }
                data.addProperty(keys[i], unread);
            }
            return data;
        });
        server.route("GET", "user/messages/list/{kind}", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            List<JsonObject> list = notices(store, me, call.param("kind"));
            int length = call.intParam("length", 20);
            int before = call.intParam("seq", Integer.MAX_VALUE);
            JsonArray page = new JsonArray();
            // Newest first; a page goes on after the seq it is given.
            for (int i = list.size() - 1; i >= 0 && page.size() < length; i--) {
                if (list.get(i).get("seq").getAsInt() < before) page.add(list.get(i).deepCopy());
            }
            JsonObject data = new JsonObject();
            data.add("notices", page);
            return data;
        });
        server.route("GET", "user/messages/readall/{kind}", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            for (JsonObject notice : notices(store, me, call.param("kind"))) {
                notice.addProperty("read", "1");
            }
            return "ok";
        });
        server.route("GET", "user/messages/delete/{message_id}", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            synchronized (store) {
                for (String kind : KINDS) {
                    for (JsonObject notice : notices(store, me, kind)) {
                        if (notice.get("message_id").getAsString().equals(call.param("message_id"))) {
                            store.<JsonObject>list("notices").remove(notice);
                            return "ok";
                        }
                    }
                }
            }
            return Reply.error(404, "消息不存在");
        });
    }

    /** A work as a post of the friends' circle. */
    private static JsonObject circleItem(Store store, JsonObject video, JsonObject asking) {
        JsonObject ob = new JsonObject();
        ob.addProperty("target_type", "video");
        ob.add("quan_id", video.get("id"));
        ob.addProperty("seq", video.get("id").getAsString());
        ob.addProperty("like_count", video.has("like_count") ? video.get("like_count").getAsInt() : 0);
        JsonObject owner = store.users.get(video.get("user_id").getAsInt());
        if (owner != null) ob.add("user", AccountRoutes.publicUser(store, owner, asking));
        JsonObject target = video.deepCopy();
        if (owner != null) target.add("user", AccountRoutes.publicUser(store, owner, asking));
        ob.add("target", target);
        return ob;
    }

    private static final String[] PROFILE_KEYS = {"name", "icon", "signature", "location", "age_zone", "gender",
            "user_birthday", "personal_profile", "profession", "selected_pendant"};

    /**
     * The profile of the user as the edit page shows it, with how many of its fields are filled.
     */
    private static JsonObject profile(JsonObject user, Store store) {
        JsonObject info = new JsonObject();
        info.addProperty("id", user.get("id").getAsString());
        for (String key : PROFILE_KEYS) {
            if (user.has(key)) info.add(key, user.get(key));
        }
        // Fields never filled in read as empty text.
        for (String key : new String[]{"name", "icon", "signature", "location", "gender", "user_birthday",
                "personal_profile", "profession"}) {
            if (!info.has(key) || info.get(key).isJsonNull()) info.addProperty(key, "");
        }
        String birthday = text(user, "user_birthday");
        String[] ymd = birthday.split("-");
        if (ymd.length == 3) {
            JsonObject b = new JsonObject();
            try {
                b.addProperty("y", Integer.parseInt(ymd[0]));
                b.addProperty("m", Integer.parseInt(ymd[1]));
                b.addProperty("d", Integer.parseInt(ymd[2]));
                b.addProperty("s", birthday);
                info.add("birthday", b);
            } catch (NumberFormatException e) {
                // not a date: no birthday
            }
        }
        info.add("photos", user.has("photos") ? user.get("photos") : new JsonArray());
        JsonArray tags = new JsonArray();
        for (JsonObject tag : store.<JsonObject>list("user_tags")) {
            if (user.has("tag_ids") && user.getAsJsonArray("tag_ids").contains(tag.get("id"))) tags.add(tag);
        }
        info.add("tags_v2", tags);
        String[] base = {"name", "icon", "gender", "user_birthday", "location"};
        String[] person = {"signature", "profession", "personal_profile"};
        info.addProperty("base_complete_count", String.valueOf(filled(user, base)));
        info.addProperty("base_total_count", String.valueOf(base.length));
        info.addProperty("person_complete_count", String.valueOf(filled(user, person)));
        info.addProperty("person_total_count", String.valueOf(person.length));
        info.add("registration_time", user.get("registration_time"));
        return info;
    }

    private static int filled(JsonObject user, String[] keys) {
        int n = 0;
        for (String key : keys) {
            if (!text(user, key).isEmpty()) n++;
        }
        return n;
    }

    /** The phones' passwords (AccountRoutes' phone login keeps them). */
    private static java.util.Map<String, String> passwords(Store store) {
        return store.bucket("passwords", java.util.concurrent.ConcurrentHashMap::new);
    }

    /** The words searched most (parameter key) on these paths, most first, at most ten. */
    private static JsonArray hotWords(StubServer server, String key, String... paths) {
        java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        for (String path : paths) {
            for (Call search : server.calls(path)) {
                String w = search.param(key);
                if (w != null && !w.trim().isEmpty()) counts.merge(w.trim(), 1, Integer::sum);
            }
        }
        List<String> words = new ArrayList<>(counts.keySet());
        words.sort((a, b) -> counts.get(b) - counts.get(a));
        JsonArray hot = new JsonArray();
        for (int i = 0; i < Math.min(10, words.size()); i++) hot.add(words.get(i));
        return hot;
    }

    private static String word(Call call) {
        String w = call.param("w");
        return w == null || w.trim().isEmpty() ? null : w.trim();
    }

    /** The users who sent food-coupon gifts to the work, with how many each sent. */
    private static Map<Integer, Integer> voters(Store store, String videoId) {
        Map<Integer, Integer> voters = new java.util.LinkedHashMap<>();
        for (JsonObject sent : new ArrayList<>(store.<JsonObject>list("gifts_sent"))) {
            if (!String.valueOf(videoId).equals(text(sent, "video_id"))) continue;
            for (JsonObject gift : new ArrayList<>(store.<JsonObject>list("gifts"))) {
                if (text(gift, "gift_id").equals(text(sent, "gift_id")) && "bean_gift".equals(text(gift, "kind"))) {
                    voters.merge(sent.get("from").getAsInt(), sent.get("num").getAsInt(), Integer::sum);
                }
            }
        }
        return voters;
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static JsonArray page(List<JsonObject> found, Call call, String offsetKey) {
        int from = Math.max(0, call.intParam(offsetKey, 0));
        int length = call.intParam("length", 20);
        JsonArray page = new JsonArray();
        for (int i = from; i < found.size() && page.size() < length; i++) page.add(found.get(i));
        return page;
    }

    private static JsonObject hotItem(StubServer server, Store store, JsonObject video) {
        JsonObject item = new JsonObject();
        String id = video.get("id").getAsString();
        item.addProperty("q", id);
        item.addProperty("seq", id);
        item.addProperty("target_type", "video");
        if (video.has("logo_path")) item.addProperty("logo_url", server.baseUrl() + "cdn/" + video.get("logo_path").getAsString());
        item.addProperty("logo_width", video.has("mp4_width") ? video.get("mp4_width").getAsInt() : 720);
        item.addProperty("logo_height", video.has("mp4_height") ? video.get("mp4_height").getAsInt() : 1280);
        JsonObject route = new JsonObject();
        route.addProperty("page", "video");
        JsonObject routeData = new JsonObject();
        routeData.addProperty("id", video.get("id").getAsInt());
        route.add("data", routeData);
        item.add("route", route);
        JsonObject target = new JsonObject();
        JsonObject owner = store.users.get(video.get("user_id").getAsInt());
        JsonObject user = new JsonObject();
        user.add("id", video.get("user_id"));
        if (owner != null && owner.has("name")) user.add("name", owner.get("name"));
        if (owner != null && owner.has("icon")) user.add("icon", owner.get("icon"));
        target.add("user", user);
        String title = video.has("title") && !video.get("title").isJsonNull() ? video.get("title").getAsString()
                : video.has("name") ? video.get("name").getAsString() : "";
        target.addProperty("title", title);
        target.addProperty("info", "");
        target.addProperty("is_bold", false);
        target.addProperty("desc_text", video.has("description") ? video.get("description").getAsString() : "");
        item.add("target", target);
        return item;
    }

    /**
     * The notices of the kind for the user, oldest first; follows of the user not yet noticed
     * become notices first.
     */
    private static List<JsonObject> notices(Store store, JsonObject me, String kind) {
        List<JsonObject> all = store.list("notices");
        String myId = me.get("id").getAsString();
        List<JsonObject> mine = new ArrayList<>();
        synchronized (store) {
            List<String> noticed = store.bucket("noticed_follows", ArrayList::new);
            for (String follow : store.follows.keySet()) {
                String[] ids = follow.split(":");
                if (ids[1].equals(myId) && !noticed.contains(follow)) {
                    noticed.add(follow);
                    JsonObject fan = store.users.get(Integer.parseInt(ids[0]));
                    if (fan == null) continue;
                    JsonObject notice = new JsonObject();
                    notice.addProperty("user_id", me.get("id").getAsInt());
                    notice.addProperty("kind", "follow");
                    notice.addProperty("title", fan.has("name") ? fan.get("name").getAsString() : "");
                    if (fan.has("icon")) notice.add("icon", fan.get("icon"));
                    JsonObject item = new JsonObject();
                    item.addProperty("content", "关注了你");
                    JsonObject route = new JsonObject();
                    route.addProperty("page", "user");
                    JsonObject routeData = new JsonObject();
                    routeData.addProperty("id", fan.get("id").getAsInt());
                    route.add("data", routeData);
                    item.add("route", route);
                    notice.add("item", item);
                    all.add(notice);
                }
            }
            for (JsonObject notice : all) {
                if (!notice.has("message_id")) {
                    int id = store.newId();
                    notice.addProperty("message_id", String.valueOf(id));
                    notice.addProperty("seq", id);
                    notice.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
                }
                if (!notice.has("read")) notice.addProperty("read", "0");
                if (myId.equals(notice.has("user_id") ? notice.get("user_id").getAsString() : null)
                        && kind != null && kind.equals(notice.has("kind") ? notice.get("kind").getAsString() : null)) {
                    mine.add(notice);
                }
            }
        }
        return mine;
    }
}
