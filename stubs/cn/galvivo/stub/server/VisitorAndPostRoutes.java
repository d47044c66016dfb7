package cn.galvivo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints of the API server stand-in: profile visits and the visitor
 * list, finding friends (recent users, recommendations, contacts, rankings), the
 * blacklist, reports, post bars (their members and the works sent to them, and running one:
 * registerPostAdmin). Everything is kept in the store's lists ("visits", "contacts", "blacklist",
 * "reports", "posts", "post_followers", "post_applies", "post_videos", "post_points", "post_bans",
 * "post_invites") and answered from them.
 */
public class VisitorAndPostRoutes implements Routes {

    @Override
    public void register(StubServer server) {
        final Store store = server.store();
        registerFriends(server, store);
        registerPostBars(server, store);
        registerPostAdmin(server, store);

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
        // My visitors, newest first, grouped by day; a user who is not VIP is also asked to buy it
        // (buy_vip 1), and the client decides what shows.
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
            boolean vip = !"0".equals(WalletAndTaskRoutes.vipOf(store, me));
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
            data.addProperty("buy_vip", vip ? 0 : 1);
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
        // The users a user follows (the follow list), paged the same way.
        server.route("GET", "v3/user/{user_id}/followings", call -> relations(store, call, false, true));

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

        // The older comment screens read the comments GroupAndTopicRoutes' routes keep (v4 comment, v5 tree): an
        // item's top comments, newest first, and a comment's replies, oldest first, each paged by
        // seq; and delete one's own comment.
        server.route("GET", "{kind}/{id}/comments", call -> {
            List<JsonObject> all;
            GroupAndTopicRoutes.Data data = GroupAndTopicRoutes.data(store);
            synchronized (data) {
                all = new ArrayList<>(data.comments.getOrDefault(call.param("kind") + "/" + call.param("id"), new ArrayList<>()));
            }
            return comments(all, call, true);
        });
        server.route("GET", "comment/{comment_id}/replies", call -> {
            List<JsonObject> replies = new ArrayList<>();
            JsonObject parent = null;
            GroupAndTopicRoutes.Data data = GroupAndTopicRoutes.data(store);
            synchronized (data) {
                for (List<JsonObject> list : data.comments.values()) {
                    for (JsonObject top : list) {
                        if (GroupAndTopicRoutes.str(top, "union_id").equals(call.param("comment_id"))) parent = top;
                    }
                }
                if (parent == null) return Reply.error(404, "评论不存在或已删除");
                for (JsonElement reply : parent.getAsJsonArray("replies")) replies.add(reply.getAsJsonObject());
            }
            return comments(replies, call, false);
        });
        server.route("POST", "comment/{comment_id}/delete", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String id = call.param("comment_id");
            GroupAndTopicRoutes.Data data = GroupAndTopicRoutes.data(store);
            synchronized (data) {
                for (List<JsonObject> list : data.comments.values()) {
                    for (JsonObject top : new ArrayList<>(list)) {
                        JsonArray replies = top.getAsJsonArray("replies");
                        for (int j = 0; j < replies.size(); j++) {
                            JsonObject reply = replies.get(j).getAsJsonObject();
                            if (!GroupAndTopicRoutes.str(reply, "union_id").equals(id)) continue;
                            if (!mine(reply, me)) return Reply.error(403, "只能删除自己的评论");
                            replies.remove(j);
                            return new JsonObject();
                        }
                        if (!GroupAndTopicRoutes.str(top, "union_id").equals(id)) continue;
                        if (!mine(top, me)) return Reply.error(403, "只能删除自己的评论");
                        list.remove(top);
                        return new JsonObject();
                    }
                }
            }
            return Reply.error(404, "评论不存在或已删除");
        });

        // The ranking of works: the published works by plays, most first (a work published before
        // the day, week or month of sub_type is left out), from start on.
        server.route("GET", "video/popular", call -> {
            long since = System.currentTimeMillis() - periodMillis(call.param("sub_type"));
            List<JsonObject> ranked = new ArrayList<>();
            List<JsonObject> videos = store.list("videos");
            synchronized (videos) {
                for (JsonObject video : videos) {
                    if (video.has("published") && !video.get("published").getAsBoolean()) continue;
                    if (video.has("published_time") && video.get("published_time").getAsLong() < since) continue;
                    ranked.add(video);
                }
            }
            ranked.sort((a1, b1) -> Integer.compare(count(b1, "play_count"), count(a1, "play_count")));
            int start = Math.max(0, call.intParam("start", 0));
            int length = call.intParam("length", 20);
            JsonArray page = new JsonArray();
            for (int i = start; i < ranked.size() && page.size() < length; i++) {
                JsonObject item = new JsonObject();
                item.add("video", ranked.get(i));
                item.addProperty("seq", String.valueOf(i + 1));
                page.add(item);
            }
            return page;
        });

        // The post bars ranked by their points, those made within the period (sub_type) only;
        // seq is how many the list holds already.
        server.route("GET", "post/popular", call -> {
            long since = System.currentTimeMillis() - periodMillis(call.param("sub_type"));
            List<JsonObject> ranked = new ArrayList<>();
            for (JsonObject post : new ArrayList<>(store.<JsonObject>list("posts"))) {
                if (post.has("created_time") && post.get("created_time").getAsLong() < since) continue;
                ranked.add(post);
            }
            ranked.sort((a1, b1) -> Integer.compare(count(b1, "point"), count(a1, "point")));
            int length = call.intParam("length", 20);
            JsonArray page = new JsonArray();
            for (int i = Math.max(0, call.intParam("seq", 0)); i < ranked.size() && page.size() < length; i++) {
                page.add(ranked.get(i));
            }
            return page;
        });

        // The music library ("music" list: id, code, name, artist, duration, audio_path on the CDN,
        // cat_id and cat_name): all of it with its categories, one category, or what a word finds
        // in names and artists; each paged by start. The search box suggests the names.
        server.route("GET", "audio_v2/list", call -> {
            JsonObject data = music(server, store, call, null, null);
            JsonArray cats = new JsonArray();
            List<String> seen = new ArrayList<>();
            for (JsonObject music : store.<JsonObject>list("music")) {
                String cat = text(music, "cat_id", null);
                if (cat == null || seen.contains(cat)) continue;
                seen.add(cat);
                JsonObject json = new JsonObject();
                json.addProperty("cat_id", cat);
                json.addProperty("cat_name", text(music, "cat_name", cat));
                cats.add(json);
            }
            data.add("cats", cats);
            return data;
        });
        server.route("GET", "audio_v2/{cat_id}/list", call -> music(server, store, call, call.param("cat_id"), null));
        // What the search box suggests while a word is typed: the names, and the artists, that
        // hold it.
        server.route("GET", "search/music", call -> {
            String word = call.param("w") == null ? "" : call.param("w");
            JsonArray suggestions = new JsonArray();
            List<String> seen = new ArrayList<>();
            for (JsonObject music : new ArrayList<>(store.<JsonObject>list("music"))) {
                String artist = text(music, "artist", "");
                for (String name : new String[]{text(music, "name", ""), artist}) {
                    if (word.isEmpty() || !name.contains(word) || seen.contains(name)) continue;
                    seen.add(name);
                    JsonObject item = new JsonObject();
                    item.addProperty("audio_name", name);
                    item.addProperty("artist", artist);
                    item.addProperty("is_singer", name.equals(artist));
                    suggestions.add(item);
                }
            }
            return suggestions;
        });
        server.route("GET", "audio_v2/fq", call -> {
            String word = call.param("w");
            if (word == null || word.trim().isEmpty()) return Reply.error(400, "请输入搜索内容");
            return music(server, store, call, null, word.trim());
        });
        server.route("GET", "audio_v2/recommend_text/list", call -> {
            JsonArray names = new JsonArray();
            for (JsonObject music : store.<JsonObject>list("music")) names.add(text(music, "name", ""));
            JsonObject data = new JsonObject();
            data.add("text_list", names);
            return data;
        });

        // The blacklist: "add" or "delete" the users for the logged-in one.
        // The users I blocked, as the blacklist screen lists them.
        server.route("GET", "user/relationship_blacklist", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonArray list = new JsonArray();
            for (JsonObject entry : new ArrayList<>(store.<JsonObject>list("blacklist"))) {
                JsonObject user = entry.get("owner").equals(me.get("id")) ? user(store, entry.get("user").getAsString()) : null;
                if (user == null) continue;
                JsonObject item = new JsonObject();
                item.addProperty("user_id", user.get("id").getAsString());
                item.add("user_name", user.get("name"));
                item.add("user_icon_url", user.get("icon"));
                item.add("vip", user.get("vip"));
                list.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("black_list", list);
            return data;
        });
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
        // A member's work sent to a post bar ("posts", as the test or the post's creation put it).
        server.route("POST", "post/{post_id}/upload_video", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject post = find(store.list("posts"), call.param("post_id"));
            if (post == null) return Reply.error(404, "组贴不存在");
            JsonObject video = find(store.list("videos"), call.param("video_id"));
            if (video == null) return Reply.error(404, "作品不存在");
            if (!video.get("user_id").equals(me.get("id"))) return Reply.error(403, "不是你的作品");
            JsonObject work = new JsonObject();
            work.addProperty("item_id", store.newId());
            work.addProperty("post_id", call.param("post_id"));
            work.add("video_id", video.get("id"));
            work.add("user_id", me.get("id"));
            store.<JsonObject>list("post_videos").add(work);
            // a work sent earns its sender a point, and the post bar one
            JsonObject points = new JsonObject();
            points.addProperty("post_id", call.param("post_id"));
            points.add("user_id", me.get("id"));
            points.addProperty("points", 1);
            points.addProperty("time", GroupAndTopicRoutes.now());
            points.addProperty("reason", "发布作品《" + text(video, "name", "") + "》");
            store.<JsonObject>list("post_points").add(points);
            synchronized (post) {
                post.addProperty("point", count(post, "point") + 1);
            }
            return new JsonObject();
        });
        // A post bar: the post with the asker's membership and its counts; asked for "feeds", the
        // works sent to it (latest or most played first, or only the asker's: "mine"), 'length'
        // after the item 'start'.
        server.route("POST", "v2/postx/{post_id}/info", call -> {
            JsonObject post = find(store.list("posts"), call.param("post_id"));
            if (post == null) return Reply.error(404, "组贴不存在");
            JsonObject me = call.user();
            String id = call.param("post_id");
            JsonObject answer = postFor(store, post, me);
            JsonObject wanted = call.jsonObject().has("post") ? call.jsonObject().getAsJsonObject("post") : new JsonObject();
            if (count(wanted, "contribution") == 1) {
                JsonArray top = new JsonArray();
                for (JsonObject user : contributors(store, post, me)) {
                    if (top.size() < 10) top.add(user);
                }
                answer.add("contribution", top);
            }
            List<JsonObject> works = new ArrayList<>();
            for (JsonObject w : new ArrayList<>(store.<JsonObject>list("post_videos"))) {
                if (w.get("post_id").getAsString().equals(id)) works.add(0, w);
            }
            JsonObject data = new JsonObject();
            data.add("post", answer);
            JsonObject ask = call.jsonObject().has("feeds") ? call.jsonObject().getAsJsonObject("feeds") : null;
            if (ask != null) {
                if (ask.has("filter")) works.removeIf(w -> me == null || !w.get("user_id").equals(me.get("id")));
                if ("popularity".equals(GroupAndTopicRoutes.str(ask, "order"))) {
                    works.sort((a, b) -> plays(store, b) - plays(store, a));
                }
                // topped works first, the latest topped first
                works.sort((a, b) -> Long.compare(b.has("top") ? b.get("top").getAsLong() : 0, a.has("top") ? a.get("top").getAsLong() : 0));
                int start = ask.has("start") ? works.size() : 0;
                for (int i = 0; ask.has("start") && i < works.size(); i++) {
                    if (works.get(i).get("item_id").getAsString().equals(ask.get("start").getAsString())) start = i + 1;
                }
                JsonArray feeds = new JsonArray();
                int length = ask.has("length") ? ask.get("length").getAsInt() : 20;
                for (int i = start; i < works.size() && feeds.size() < length; i++) {
                    JsonObject video = find(store.list("videos"), works.get(i).get("video_id").getAsString());
                    JsonObject feed = new JsonObject();
                    feed.add("item_id", works.get(i).get("item_id"));
                    feed.addProperty("feed_type", "video");
                    feed.add("feed", video);
                    JsonObject sender = store.users.get(works.get(i).get("user_id").getAsInt());
                    JsonObject user = AccountRoutes.publicUser(store, sender, me);
                    if (rank(store, post, sender) != null) user.addProperty("rank", rank(store, post, sender));
                    feed.add("user", user);
                    feeds.add(feed);
                }
                data.add("feeds", feeds);
            }
            return data;
        });
        // The page of an activity (a post bar of kind "activities"): its name, description and the
        // works sent to it, newest first.
        server.route("GET", "activities/{post_id}/activity_detail", call -> {
            JsonObject post = find(store.list("posts"), call.param("post_id"));
            if (post == null) return Reply.raw(404, "text/html; charset=UTF-8", new byte[0]);
            StringBuilder html = new StringBuilder("<html><body><h3>").append(escape(text(post, "name", "")))
                    .append("</h3><p>").append(escape(text(post, "description", ""))).append("</p><ul>");
            List<JsonObject> works = new ArrayList<>(store.<JsonObject>list("post_videos"));
            for (int i = works.size() - 1; i >= 0; i--) {
                if (!works.get(i).get("post_id").getAsString().equals(call.param("post_id"))) continue;
                JsonObject video = find(store.list("videos"), works.get(i).get("video_id").getAsString());
                JsonObject owner = store.users.get(works.get(i).get("user_id").getAsInt());
                if (video == null) continue;
                html.append("<li>").append(escape(text(video, "name", ""))).append(" - ")
                        .append(escape(owner == null ? "" : text(owner, "name", ""))).append("</li>");
            }
            html.append("</ul></body></html>");
            return Reply.raw(200, "text/html; charset=UTF-8", html.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        });
        // Joining or leaving a post bar.
        for (String action : new String[]{"follow", "unfollow"}) {
            server.route("POST", "post/{post_id}/" + action, call -> {
                JsonObject me = call.user();
                if (me == null) return Reply.error(401, "请先登录");
                JsonObject post = find(store.list("posts"), call.param("post_id"));
                if (post == null) return Reply.error(404, "组贴不存在");
                if (action.equals("follow") && banned(store, post, me)) return Reply.error(403, "你已被移出该组贴");
                if (action.equals("follow") && count(post, "admin_approve") == 1 && rank(store, post, me) == null) {
                    return Reply.error(403, "加入需要管理员审核，请先申请");
                }
                List<JsonObject> followers = store.list("post_followers");
                followers.removeIf(f -> f.get("post_id").getAsString().equals(call.param("post_id"))
                        && f.get("user_id").equals(me.get("id")));
                if (action.equals("unfollow")) leave(store, post, me.get("id").getAsInt());
                if (action.equals("follow")) {
                    JsonObject f = new JsonObject();
                    f.addProperty("post_id", call.param("post_id"));
                    f.add("user_id", me.get("id"));
                    followers.add(f);
                }
                return new JsonObject();
            });
        }
        // The members of a post bar whose name holds the word 'w'.
        server.route("GET", "post/{post_id}/search_members", call -> {
            String w = call.param("w");
            JsonArray found = new JsonArray();
            for (JsonObject f : new ArrayList<>(store.<JsonObject>list("post_followers"))) {
                JsonObject user = store.users.get(f.get("user_id").getAsInt());
                if (f.get("post_id").getAsString().equals(call.param("post_id")) && user != null
                        && w != null && user.get("name").getAsString().contains(w)) {
                    found.add(AccountRoutes.publicUser(store, user, call.user()));
                }
            }
            return found;
        });
        // A request to join a post bar that needs its admins' approval: kept until they answer.
        server.route("POST", "post/{post_id}/apply_join", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject post = find(store.list("posts"), call.param("post_id"));
            if (post == null) return Reply.error(404, "组贴不存在");
            if (banned(store, post, me)) return Reply.error(403, "你已被移出该组贴");
            if (rank(store, post, me) != null) return Reply.error(400, "你已经是组贴成员了");
            return apply(store, post, me, "join", call.param("info"));
        });
        // A report of a chat, post, user, video or live: kept with who sent it and the reason.
        server.route("POST", "report", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            if (call.param("kind") == null || call.param("id") == null || call.param("reason_id") == null) {
                return Reply.error(400, "请选择举报原因");
            }
            JsonObject report = new JsonObject();
            report.add("reporter", me.get("id"));
            report.addProperty("kind", call.param("kind"));
            report.addProperty("id", call.param("id"));
            report.addProperty("reason_id", call.param("reason_id"));
            store.<JsonObject>list("reports").add(report);
            JsonObject data = new JsonObject();
            data.addProperty("msg", "举报成功");
            return data;
        });
    }

    /**
     * Finding friends: the users the server saw recently, the users recommended to a user (those
     * the user does not follow yet, each recommended once), the phone contacts matched to the
     * phones of registered users (the contacts are kept per user, "contacts"), following from the
     * recommend lists, the only-friends switch, the user rankings and the report reasons.
     */
    private static void registerFriends(StubServer server, Store store) {
        // Who made requests lately, newest first, from start on (the asker left out).
        server.route("GET", "user/recent", call -> {
            JsonObject me = call.user();
            List<JsonObject> seen = new ArrayList<>();
            Map<Integer, Long> times = new LinkedHashMap<>();
            List<Call> calls = new ArrayList<>(server.allCalls());
            for (int i = calls.size() - 1; i >= 0; i--) {
                JsonObject user = calls.get(i).user();
                if (user == null || user == me || times.containsKey(user.get("id").getAsInt())) continue;
                times.put(user.get("id").getAsInt(), calls.get(i).time);
                seen.add(user);
            }
            int start = Math.max(0, call.intParam("start", 0));
            JsonArray page = new JsonArray();
            for (int i = start; i < seen.size() && page.size() < call.intParam("length", 20); i++) {
                JsonObject json = AccountRoutes.publicUser(store, seen.get(i), me);
                long time = times.get(seen.get(i).get("id").getAsInt());
                json.addProperty("visit_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
                page.add(json);
            }
            return page;
        });
        // The main screen's recommendation: the inviter of a clipboard invite (user_id) as a friend,
        // else the users the asker does not follow, each with why (recommendation); each user is
        // recommended to someone once.
        server.route("GET", "user/recommend", call -> {
            JsonObject me = call.user();
            String asker = me != null ? me.get("id").getAsString() : String.valueOf(call.clientInfo().get("udid"));
            Map<String, Boolean> told = store.bucket("recommended", java.util.concurrent.ConcurrentHashMap::new);
            JsonObject inviter = user(store, call.param("user_id"));
            JsonArray list = new JsonArray();
            JsonObject data = new JsonObject();
            if (inviter != null && inviter != me && !follows(store, me, inviter) && told.putIfAbsent(asker + ":" + inviter.get("id"), true) == null) {
                // 去看看 opens the inviter's page; info names the inviter when the tap is reported
                data.addProperty("kind", "friend");
                data.addProperty("info", inviter.get("id").getAsString());
                data.add("route", GroupAndTopicRoutes.route("user", "id", inviter.get("id").getAsString()));
                JsonObject friend = AccountRoutes.publicUser(store, inviter, me);
                friend.addProperty("desc_text", text(inviter, "name", "") + "邀请你来看看TA的主页");
                list.add(friend);
            } else {
                data.addProperty("kind", "recommend_users");
                for (JsonObject user : notFollowed(store, me)) {
                    if (list.size() < 3 && told.putIfAbsent(asker + ":" + user.get("id"), true) == null) {
                        JsonObject json = AccountRoutes.publicUser(store, user, me);
                        json.addProperty("recommendation", recommendation(store, me, json));
                        list.add(json);
                    }
                }
            }
            data.add("list", list);
            return data;
        });
        // A tap on a recommendation's button (kind, info), kept in "recommend_clicks".
        server.route("GET", "user/recommend/from_popup", call -> {
            JsonObject click = toJson(call.query);
            click.add("user_id", call.user() == null ? null : call.user().get("id"));
            store.<JsonObject>list("recommend_clicks").add(click);
            return new JsonObject();
        });
        // For a new user: the contacts registered, the users of the same city and the users most
        // followed, each group only when it has someone the user does not follow yet.
        server.route("GET", "user/recommend_for_new_user", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            List<String> phones = new ArrayList<>();
            for (JsonObject contact : store.<JsonObject>list("contacts")) {
                if (contact.get("user_id").equals(me.get("id"))) contact.getAsJsonArray("phones").forEach(p -> phones.add(p.getAsString()));
            }
            List<JsonObject> others = notFollowed(store, me);
            JsonArray groups = new JsonArray();
            List<JsonObject> byContacts = new ArrayList<>();
            List<JsonObject> sameCity = new ArrayList<>();
            for (JsonObject user : others) {
                if (phones.contains(text(user, "phone_number", ""))) byContacts.add(user);
                if (!text(me, "location", "").isEmpty() && text(me, "location", "").equals(text(user, "location", ""))) sameCity.add(user);
            }
            List<JsonObject> popular = new ArrayList<>(others);
            popular.sort((a, b) -> followers(store, b) - followers(store, a));
            addGroup(store, groups, "通讯录好友", byContacts);
            addGroup(store, groups, "同城的人", sameCity);
            addGroup(store, groups, "热门用户", popular.subList(0, Math.min(10, popular.size())));
            JsonObject data = new JsonObject();
            data.add("recommend", groups);
            return data;
        });
        // A follow from a user's follow list: the row is filled with another user that list's owner
        // follows and the asker does not.
        server.route("POST", "v1/user/recommend_follow/follow", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject followed = user(store, call.param("follow_user_id"));
            if (followed == null) return Reply.error(404, "用户不存在");
            store.follows.put(me.get("id") + ":" + followed.get("id"), Boolean.TRUE);
            List<String> shown = new ArrayList<>();
            JsonElement others = call.jsonObject().get("other_user_ids");
            if (others != null && others.isJsonArray()) others.getAsJsonArray().forEach(id -> shown.add(id.getAsString()));
            JsonObject data = new JsonObject();
            data.addProperty("last_user_follow_state", AccountRoutes.publicUser(store, followed, me).get("follow_state").getAsInt());
            JsonObject host = user(store, call.param("host_user_id"));
            for (JsonObject user : notFollowed(store, me)) {
                String id = user.get("id").getAsString();
                if (host == null || shown.contains(id) || !store.follows.containsKey(host.get("id") + ":" + id)) continue;
                JsonObject row = new JsonObject();
                row.addProperty("id", id);
                row.add("name", user.get("name"));
                row.add("icon_url", user.get("icon"));
                row.addProperty("summary", text(user, "signature", ""));
                row.addProperty("gender", text(user, "gender", ""));
                row.addProperty("vip", text(user, "vip", "0"));
                row.addProperty("follow_state", 0);
                data.add("user", row);
                break;
            }
            return data;
        });
        // The phone's contacts matched to the phones of registered users: those the asker does not
        // follow yet, and those who are not registered (to invite).
        server.route("POST", "user/contacts/check_register_and_follow", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonElement contacts = call.jsonObject().get("contacts");
            if (contacts == null || !contacts.isJsonArray()) return Reply.error(400, "contacts missing");
            JsonArray unFollowed = new JsonArray();
            JsonArray unRegistered = new JsonArray();
            JsonArray phones = new JsonArray();
            for (JsonElement element : contacts.getAsJsonArray()) {
                JsonObject contact = element.getAsJsonObject();
                JsonObject registered = null;
                String phone = "";
                for (JsonElement p : contact.has("phones") ? contact.getAsJsonArray("phones") : new JsonArray()) {
                    phone = p.getAsString().replaceAll("[^0-9]", "");
                    if (phone.length() > 11) phone = phone.substring(phone.length() - 11);
                    phones.add(phone);
                    if (registered == null) registered = store.userByPhone(phone);
                    if (registered != null) break;
                }
                if (registered == me || phone.isEmpty()) continue;
                JsonObject row = new JsonObject();
                row.add("contact_name", contact.get("name"));
                row.addProperty("contact_phone", phone);
                if (registered == null) {
                    unRegistered.add(row);
                } else if (!follows(store, me, registered)) {
                    JsonObject user = new JsonObject();
                    user.add("id", registered.get("id"));
                    user.add("idInServer", registered.get("id"));
                    user.add("name", registered.get("name"));
                    user.add("icon", registered.get("icon"));
                    user.addProperty("vip", text(registered, "vip", "0"));
                    user.addProperty("followState", AccountRoutes.publicUser(store, registered, me).get("follow_state").getAsInt());
                    row.add("user", user);
                    unFollowed.add(row);
                }
            }
            JsonObject kept = new JsonObject();
            kept.add("user_id", me.get("id"));
            kept.add("phones", phones);
            store.<JsonObject>list("contacts").add(kept);
            JsonObject lists = new JsonObject();
            lists.add("un_follow_contact", unFollowed);
            lists.add("un_register_contact", unRegistered);
            JsonObject data = new JsonObject();
            data.add("contacts", lists);
            if (store.config.has("invite_sms_content")) data.add("sms_content", store.config.get("invite_sms_content"));
            return data;
        });
        // Following all the users a recommendation listed (kind "recommendation").
        server.route("POST", "user/notify", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            for (String id : String.valueOf(call.param("user_ids")).split(",")) {
                JsonObject user = user(store, id.trim());
                if (user != null && user != me) store.follows.put(me.get("id") + ":" + user.get("id"), Boolean.TRUE);
            }
            return new JsonObject();
        });
        // Whether strangers may send the user private messages (access 1) or only friends (0).
        server.route("POST", "user/access", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            me.addProperty("access", call.intParam("access", 0));
            return new JsonObject();
        });
        // A user ranking: "newbie" the newest users, "priest" the most followed ones, from start on.
        server.route("GET", "channel/{channel_id}", call -> {
            List<JsonObject> users = new ArrayList<>(store.users.values());
            if ("newbie".equals(call.param("sub_type"))) {
                users.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
            } else {
                users.sort((a, b) -> followers(store, b) - followers(store, a));
            }
            JsonArray obs = new JsonArray();
            for (int i = Math.max(0, call.intParam("start", 0)); i < users.size() && obs.size() < call.intParam("length", 20); i++) {
                JsonObject ob = new JsonObject();
                ob.addProperty("target_type", "user");
                ob.add("target", AccountRoutes.publicUser(store, users.get(i), call.user()));
                obs.add(ob);
            }
            JsonObject channel = new JsonObject();
            channel.addProperty("id", call.intParam("channel_id", 0));
            channel.addProperty("kind", "user");
            channel.add("obs", obs);
            return channel;
        });
        // The reasons a report may give (the server's lists "report_reasons" and
        // "report_operations": reason, text, and kind when only for that kind of report).
        server.route("GET", "report/option_list", call -> {
            JsonObject data = new JsonObject();
            for (String list : new String[]{"report_reasons", "report_operations"}) {
                JsonArray reasons = new JsonArray();
                for (JsonObject reason : store.<JsonObject>list(list)) {
                    String kind = text(reason, "kind", null);
                    if (kind == null || kind.equals(call.param("kind"))) reasons.add(reason);
                }
                data.add(list.equals("report_reasons") ? "report_list" : "operation_list", reasons);
            }
            return data;
        });
        server.route("GET", "v1/video/{video_id}/report", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            if (find(store.list("videos"), call.param("video_id")) == null) return Reply.error(404, "作品不存在");
            JsonObject report = new JsonObject();
            report.add("reporter", me.get("id"));
            report.addProperty("kind", "video");
            report.addProperty("id", call.param("video_id"));
            report.addProperty("cause", call.param("cause"));
            store.<JsonObject>list("reports").add(report);
            return new JsonObject();
        });
    }

    private static boolean follows(Store store, JsonObject me, JsonObject other) {
        return me != null && store.follows.containsKey(me.get("id") + ":" + other.get("id"));
    }

    /** The users other than me whom I do not follow, in the order they registered. */
    private static List<JsonObject> notFollowed(Store store, JsonObject me) {
        List<JsonObject> users = new ArrayList<>(store.users.values());
        users.sort((a, b) -> a.get("id").getAsInt() - b.get("id").getAsInt());
        users.removeIf(user -> user == me || follows(store, me, user));
        return users;
    }

    /**
     * Why the user is recommended to me, from the store: in my address book, following me, followed
     * by users I follow, of my city, else by the user's fans (user as publicUser gives it).
     */
    private static String recommendation(Store store, JsonObject me, JsonObject user) {
        String id = user.get("id").getAsString();
        if (me != null) {
            String phone = text(user, "phone_number", "");
            for (JsonObject contact : store.<JsonObject>list("contacts")) {
                if (!phone.isEmpty() && contact.get("user_id").equals(me.get("id"))
                        && contact.getAsJsonArray("phones").contains(new JsonPrimitive(phone))) return "通讯录好友";
            }
            if (store.follows.containsKey(id + ":" + me.get("id"))) return "TA关注了你";
            int common = 0;
            for (String key : store.follows.keySet()) {
                String[] pair = key.split(":");
                if (pair[1].equals(id) && store.follows.containsKey(me.get("id") + ":" + pair[0])) common++;
            }
            if (common > 0) return "共同关注 " + common + "人";
            if (!text(me, "location", "").isEmpty() && text(me, "location", "").equals(text(user, "location", ""))) return "同城的人";
        }
        return "粉丝数 " + user.get("followers_count").getAsInt();
    }

    private static int followers(Store store, JsonObject user) {
        return AccountRoutes.publicUser(store, user, null).get("followers_count").getAsInt();
    }

    private static void addGroup(Store store, JsonArray groups, String desc, List<JsonObject> users) {
        if (users.isEmpty()) return;
        JsonArray rows = new JsonArray();
        for (JsonObject user : users) {
            JsonObject row = new JsonObject();
            row.add("id", user.get("id"));
            row.add("name", user.get("name"));
            row.add("icon_url", user.get("icon"));
            row.addProperty("vip", text(user, "vip", "0"));
            row.addProperty("follow_state", 0);
            rows.add(row);
        }
        JsonObject group = new JsonObject();
        group.addProperty("desc", desc);
        group.add("users", rows);
        groups.add(group);
    }

    private static JsonObject toJson(Map<String, String> map) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> e : map.entrySet()) json.addProperty(e.getKey(), e.getValue());
        return json;
    }

    /**
     * Post bars for their pages: one post bar (with the asker's membership), the post bars a
     * user made ("user": its creator) or joined, the ones of a channel, their members, and liking
     * a work sent to one.
     */
    private static void registerPostBars(StubServer server, Store store) {
        server.route("POST", "post/{post_id}/info", call -> {
            JsonObject post = find(store.list("posts"), call.param("post_id"));
            if (post == null) return Reply.error(404, "组贴不存在");
            return postFor(store, post, call.user());
        });
        server.route("GET", "v2/user/{user_id}/posts", call -> {
            String userId = call.param("user_id");
            boolean created = "created".equals(call.param("kind"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject post : new ArrayList<>(store.<JsonObject>list("posts"))) {
                String id = text(post, "id", "");
                boolean mine = post.has("user") && text(post.getAsJsonObject("user"), "id", "").equals(userId);
                boolean joined = false;
                for (JsonObject f : new ArrayList<>(store.<JsonObject>list("post_followers"))) {
                    joined |= f.get("post_id").getAsString().equals(id) && f.get("user_id").getAsString().equals(userId);
                }
                if (created ? mine : joined && !mine) found.add(postFor(store, post, call.user()));
            }
            JsonObject data = new JsonObject();
            data.add("posts", after(found, call.param("seq"), call.intParam("length", 20)));
            return data;
        });
        // The post bars of a channel (channel_id), from start on.
        server.route("GET", "post/explore", call -> {
            JsonArray posts = new JsonArray();
            List<JsonObject> all = new ArrayList<>(store.<JsonObject>list("posts"));
            int start = Math.max(0, call.intParam("start", 0));
            int skipped = 0;
            for (JsonObject post : all) {
                if (call.param("channel_id") != null && !call.param("channel_id").equals(text(post, "channel_id", null))) continue;
                if (skipped++ < start || posts.size() >= call.intParam("length", 20)) continue;
                posts.add(postFor(store, post, call.user()));
            }
            JsonObject data = new JsonObject();
            data.add("posts", posts);
            return data;
        });
        // A post bar's creator, admins ("admins": user ids on the post) and members (with the works
        // each sent to it), the members after seq.
        server.route("GET", "v2/post/{post_id}/members", call -> {
            JsonObject post = find(store.list("posts"), call.param("post_id"));
            if (post == null) return Reply.error(404, "组贴不存在");
            JsonArray creator = new JsonArray();
            JsonArray admins = new JsonArray();
            List<JsonObject> members = new ArrayList<>();
            String creatorId = post.has("user") ? text(post.getAsJsonObject("user"), "id", "") : "";
            JsonObject owner = user(store, creatorId);
            if (owner != null) creator.add(AccountRoutes.publicUser(store, owner, call.user()));
            List<String> adminIds = new ArrayList<>();
            if (post.has("admins")) post.getAsJsonArray("admins").forEach(id -> adminIds.add(id.getAsString()));
            for (JsonObject f : new ArrayList<>(store.<JsonObject>list("post_followers"))) {
                JsonObject member = f.get("post_id").getAsString().equals(call.param("post_id")) ? user(store, f.get("user_id").getAsString()) : null;
                if (member == null || f.get("user_id").getAsString().equals(creatorId)) continue;
                JsonObject json = AccountRoutes.publicUser(store, member, call.user());
                json.addProperty("seq", text(member, "id", ""));
                json.addProperty("videos_count", sent(store, call.param("post_id"), member.get("id").getAsInt()));
                if (adminIds.contains(text(member, "id", ""))) admins.add(json);
                else members.add(json);
            }
            JsonObject data = new JsonObject();
            // the creator and the admins head the first page only
            boolean first = call.param("seq") == null || call.param("seq").isEmpty();
            data.add("creator", first ? creator : new JsonArray());
            data.add("admin", first ? admins : new JsonArray());
            data.add("users", after(members, call.param("seq"), call.intParam("length", 20)));
            return data;
        });
        // Liking a work sent to a post bar (its item_id) is liking the work.
        for (String action : new String[]{"like", "unlike"}) {
            server.route("GET", "postx_item/{item_id}/" + action, call -> {
                JsonObject me = call.user();
                if (me == null) return Reply.error(401, "请先登录");
                for (JsonObject work : new ArrayList<>(store.<JsonObject>list("post_videos"))) {
                    if (!work.get("item_id").getAsString().equals(call.param("item_id"))) continue;
                    JsonObject video = find(store.list("videos"), work.get("video_id").getAsString());
                    if (video == null) break;
                    return StoryAndDramaRoutes.like(store, me, video, action.equals("like"));
                }
                return Reply.error(404, "作品不存在");
            });
        }
    }

    /**
     * Running a post bar: making and editing one, dissolving it, its chat room, the applications
     * to join or to become an admin and their handling, promoting, demoting, removing (banning) and
     * transferring, topping and deleting the works sent to it, the points members earn ("post_points":
     * one per work sent, with what earned it) and the honour list made of them, and the users a
     * member may invite (friends, and others) to a post bar or a group. The creator (rank "30")
     * handles admin applications, promotes, demotes and transfers; the creator and the admins
     * ("admins" on the post, rank "20") handle join applications, remove members and top or
     * delete works. Applications are "post_applies" ({post_id, user_id, kind join|admin, info,
     * time, status 0 open, 1 approved, -1 rejected}); removed users are "post_bans".
     */
    private static void registerPostAdmin(StubServer server, Store store) {
        for (String path : new String[]{"post/create", "post/{post_id}/edit"}) {
            server.route("POST", path, call -> {
                JsonObject me = call.user();
                if (me == null) return Reply.error(401, "请先登录");
                String name = call.param("name");
                if (name == null || name.trim().isEmpty()) return Reply.error(400, "请填写组贴名称");
                JsonObject post;
                if (path.equals("post/create")) {
                    post = new JsonObject();
                    post.addProperty("id", store.newId());
                    post.add("user", owner(me));
                    post.addProperty("kind", call.param("kind"));
                    post.addProperty("recommendation_kind", call.param("recommendation_kind"));
                    post.addProperty("created_at", GroupAndTopicRoutes.now());
                    post.addProperty("created_time", call.time);
                    store.<JsonObject>list("posts").add(post);
                } else {
                    post = find(store.list("posts"), call.param("post_id"));
                    if (post == null) return Reply.error(404, "组贴不存在");
                    if (!"30".equals(rank(store, post, me))) return Reply.error(403, "只有创建者可以修改组贴");
                }
                synchronized (post) {
                    post.addProperty("name", name);
                    for (String key : new String[]{"info", "collection_visibility", "logo_path", "logo_etag", "icon_path", "icon_etag"}) {
                        if (call.param(key) != null) post.addProperty(key, call.param(key));
                    }
                    post.addProperty("accessible_by_all", call.intParam("accessible_by_all", 0));
                    post.addProperty("admin_approve", call.intParam("admin_approve", 0));
                    if (call.param("rules") != null) post.add("rules", com.google.gson.JsonParser.parseString(call.param("rules")));
                    else post.remove("rules");
                }
                JsonObject data = new JsonObject();
                data.add("id", post.get("id"));
                return data;
            });
        }
        // Only the creator dissolves a post bar: it goes with its members, applications and works.
        server.route("POST", "post/{post_id}/dissolution", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject post = find(store.list("posts"), call.param("post_id"));
            if (post == null) return Reply.error(404, "组贴不存在");
            if (!"30".equals(rank(store, post, me))) {
                JsonObject data = new JsonObject();
                data.addProperty("err_msg", "只有创建者可以解散组贴");
                JsonObject answer = new JsonObject();
                answer.addProperty("state", 40105);
                answer.addProperty("msg", "只有创建者可以解散组贴");
                answer.add("data", data);
                return Reply.json(answer);
            }
            String id = text(post, "id", "");
            for (JsonObject f : new ArrayList<>(store.<JsonObject>list("post_followers"))) {
                if (f.get("post_id").getAsString().equals(id)) leave(store, post, f.get("user_id").getAsInt());
            }
            for (String list : new String[]{"post_followers", "post_applies", "post_videos", "post_bans"}) {
                store.<JsonObject>list(list).removeIf(entry -> entry.get("post_id").getAsString().equals(id));
            }
            store.<JsonObject>list("posts").remove(post);
            return new JsonObject();
        });
        // A member asks to become an admin; the creator answers.
        server.route("POST", "post/{post_id}/apply_admin", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject post = find(store.list("posts"), call.param("post_id"));
            if (post == null) return Reply.error(404, "组贴不存在");
            if (!"10".equals(rank(store, post, me))) return Reply.error(400, "只有组贴成员可以申请管理员");
            return apply(store, post, me, "admin", call.param("info"));
        });
        // The open applications, oldest first: to become an admin (the creator's to answer), to join
        // (the creator's and the admins').
        for (String kind : new String[]{"admin", "join"}) {
            server.route("GET", "post/{post_id}/" + kind + "_applies", call -> {
                JsonObject me = call.user();
                if (me == null) return Reply.error(401, "请先登录");
                JsonObject post = find(store.list("posts"), call.param("post_id"));
                if (post == null) return Reply.error(404, "组贴不存在");
                if (!mayHandle(store, post, me, kind)) return Reply.error(403, "只有创建者和管理员可以处理申请");
                JsonArray users = new JsonArray();
                for (JsonObject apply : applies(store, post, kind)) {
                    JsonObject user = store.users.get(apply.get("user_id").getAsInt());
                    if (user == null) continue;
                    JsonObject json = AccountRoutes.publicUser(store, user, me);
                    json.add("info", apply.get("info"));
                    json.add("created_at", apply.get("time"));
                    users.add(json);
                }
                JsonObject data = new JsonObject();
                data.add("users", users);
                return data;
            });
        }
        // One action on one member, the action's name carrying the user id: approve_admin,
        // reject_admin, demote_admin (the creator), approve_join, reject_join, ban (the creator and
        // the admins; an admin removes ordinary members only).
        server.route("GET", "post/{post_id}/promote", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject post = find(store.list("posts"), call.param("post_id"));
            if (post == null) return Reply.error(404, "组贴不存在");
            String action = null;
            for (String each : new String[]{"approve_admin", "reject_admin", "demote_admin", "approve_join", "reject_join", "ban"}) {
                if (call.param(each) != null) action = each;
            }
            JsonObject user = action == null ? null : user(store, call.param(action));
            if (user == null) return Reply.error(404, "用户不存在");
            String mine = rank(store, post, me);
            String theirs = rank(store, post, user);
            if (!mayHandle(store, post, me, action.endsWith("_join") || action.equals("ban") ? "join" : "admin")
                    || action.equals("ban") && !"30".equals(mine) && !"10".equals(theirs)) {
                return Reply.error(403, "没有权限");
            }
            int userId = user.get("id").getAsInt();
            JsonObject open = openApply(store, post, userId, action.endsWith("_join") ? "join" : "admin");
            synchronized (post) {
                List<String> admins = admins(post);
                if (action.equals("approve_admin")) {
                    if (!"10".equals(theirs)) return Reply.error(400, "只有组贴成员可以成为管理员");
                    admins.add(String.valueOf(userId));
                } else if (action.equals("demote_admin")) {
                    if (!"20".equals(theirs)) return Reply.error(400, "该用户不是管理员");
                    admins.remove(String.valueOf(userId));
                } else if (action.startsWith("reject") || action.equals("approve_join")) {
                    if (open == null) return Reply.error(404, "申请不存在或已处理");
                    if (action.equals("approve_join")) join(store, post, userId);
                } else {
                    if (theirs == null || "30".equals(theirs)) return Reply.error(400, "该用户不是组贴成员");
                    store.<JsonObject>list("post_followers").removeIf(f -> f.get("post_id").getAsString().equals(text(post, "id", ""))
                            && f.get("user_id").getAsInt() == userId);
                    leave(store, post, userId);
                    admins.remove(String.valueOf(userId));
                    JsonObject ban = new JsonObject();
                    ban.addProperty("post_id", text(post, "id", ""));
                    ban.addProperty("user_id", userId);
                    store.<JsonObject>list("post_bans").add(ban);
                }
                JsonArray list = new JsonArray();
                admins.forEach(list::add);
                post.add("admins", list);
                if (open != null && !action.equals("demote_admin") && !action.equals("ban")) {
                    open.addProperty("status", action.startsWith("approve") ? 1 : -1);
                }
            }
            return new JsonObject();
        });
        // The creator hands the post bar to a member and stays on as a member.
        server.route("GET", "post/{post_id}/trans", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject post = find(store.list("posts"), call.param("post_id"));
            if (post == null) return Reply.error(404, "组贴不存在");
            if (!"30".equals(rank(store, post, me))) return Reply.error(403, "只有创建者可以转让组贴");
            JsonObject user = user(store, call.param("user_id"));
            if (user == null || rank(store, post, user) == null || user == me) return Reply.error(400, "只能转让给组贴成员");
            String id = text(post, "id", "");
            synchronized (post) {
                store.<JsonObject>list("post_followers").removeIf(f -> f.get("post_id").getAsString().equals(id) && f.get("user_id").equals(user.get("id")));
                List<String> admins = admins(post);
                admins.remove(user.get("id").getAsString());
                JsonArray list = new JsonArray();
                admins.forEach(list::add);
                post.add("admins", list);
                post.add("user", owner(user));
                join(store, post, me.get("id").getAsInt());
            }
            return new JsonObject();
        });
        // The honour list: the members by the points they earned, "mine" being the asker's place
        // (rank_num 0 when the asker earned none).
        server.route("GET", "post/{post_id}/contribution", call -> {
            JsonObject post = find(store.list("posts"), call.param("post_id"));
            if (post == null) return Reply.error(404, "组贴不存在");
            List<JsonObject> ranked = contributors(store, post, call.user());
            JsonArray others = new JsonArray();
            int start = Math.max(0, call.intParam("start", 0));
            for (int i = start; i < ranked.size() && others.size() < call.intParam("length", 20); i++) others.add(ranked.get(i));
            JsonObject data = new JsonObject();
            data.add("others", others);
            JsonObject me = call.user();
            if (me != null) {
                JsonObject mine = AccountRoutes.publicUser(store, me, me);
                mine.addProperty("integral", 0);
                mine.addProperty("rank_num", 0);
                for (JsonObject each : ranked) {
                    if (each.get("id").equals(me.get("id"))) mine = each;
                }
                data.add("mine", mine);
            }
            return data;
        });
        // The points the members earned, newest first, each with what earned it.
        server.route("GET", "post/{post_id}/integral_users", call -> {
            String id = call.param("post_id");
            List<JsonObject> log = new ArrayList<>();
            for (JsonObject points : new ArrayList<>(store.<JsonObject>list("post_points"))) {
                if (points.get("post_id").getAsString().equals(id)) log.add(0, points);
            }
            JsonArray users = new JsonArray();
            for (int i = Math.max(0, call.intParam("start", 0)); i < log.size() && users.size() < call.intParam("length", 20); i++) {
                JsonObject user = store.users.get(log.get(i).get("user_id").getAsInt());
                if (user == null) continue;
                JsonObject json = AccountRoutes.publicUser(store, user, call.user());
                json.addProperty("integral", "+" + log.get(i).get("points").getAsInt());
                json.add("integral_time", log.get(i).get("time"));
                json.add("recommendation", log.get(i).get("reason"));
                users.add(json);
            }
            return users;
        });
        // The post bar's chat room (an IM group made when first asked for): members only.
        server.route("GET", "post/{post_id}/room", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject post = find(store.list("posts"), call.param("post_id"));
            if (post == null) return Reply.error(404, "组贴不存在");
            if (rank(store, post, me) == null) return Reply.error(403, "加入组贴后才能参与讨论");
            String room = "post_" + text(post, "id", "");
            synchronized (post) {
                if (!post.has("room_id")) {
                    post.addProperty("room_id", room);
                    String owner = post.has("user") ? text(post.getAsJsonObject("user"), "id", "") : "";
                    ImAdmin.run(im -> im.createGroup(room, "Public", text(post, "name", ""), owner));
                }
            }
            ImAdmin.run(im -> im.addGroupMember(room, me.get("id").getAsString(), !"10".equals(rank(store, post, me))));
            JsonObject data = new JsonObject();
            data.addProperty("room_id", room);
            return data;
        });
        // Topping a work sent to a post bar (the item's id), by the creator or an admin: topped
        // works come first, the latest topped first.
        server.route("POST", "post/{item_id}/top", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject work = item(store, call.param("item_id"));
            JsonObject post = work == null ? null : find(store.list("posts"), work.get("post_id").getAsString());
            if (post == null) return Reply.error(404, "作品不存在");
            if (!mayHandle(store, post, me, "join")) return Reply.error(403, "只有创建者和管理员可以置顶");
            work.addProperty("top", call.time);
            return new JsonObject();
        });
        // A work sent to a post bar as its list shows it again: likes and comments.
        server.route("GET", "postx_item/{item_id}/refresh", call -> {
            JsonObject work = item(store, call.param("item_id"));
            JsonObject video = work == null ? null : find(store.list("videos"), work.get("video_id").getAsString());
            if (video == null) return Reply.error(404, "作品不存在");
            JsonArray likers = new JsonArray();
            for (String like : StoryAndDramaRoutes.data(store).likes.keySet()) {
                JsonObject user = like.endsWith("/" + text(video, "id", "")) ? user(store, like.substring(0, like.indexOf('/'))) : null;
                if (user != null) likers.add(AccountRoutes.publicUser(store, user, call.user()));
            }
            List<JsonObject> comments;
            GroupAndTopicRoutes.Data data = GroupAndTopicRoutes.data(store);
            synchronized (data) {
                comments = new ArrayList<>(data.comments.getOrDefault("postx_item/" + call.param("item_id"), new ArrayList<>()));
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("liked", call.user() != null && StoryAndDramaRoutes.data(store).likes.containsKey(call.user().get("id").getAsString() + "/" + text(video, "id", "")) ? 1 : 0);
            answer.addProperty("liker_count", likers.size());
            answer.add("likers", likers);
            answer.addProperty("comment_count", comments.size());
            answer.add("comments", comments(comments, call, false));
            return answer;
        });
        // The sender, the creator or an admin takes a work off a post bar.
        server.route("GET", "postx_item/{item_id}/delete", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject work = item(store, call.param("item_id"));
            JsonObject post = work == null ? null : find(store.list("posts"), work.get("post_id").getAsString());
            if (post == null) return Reply.error(404, "作品不存在");
            if (!work.get("user_id").equals(me.get("id")) && !mayHandle(store, post, me, "join")) return Reply.error(403, "没有权限");
            store.<JsonObject>list("post_videos").remove(work);
            return new JsonObject();
        });
        registerInvites(server, store);
    }

    /**
     * Whom a member may invite to a post bar (postId) or a group (group_id): the asker's friends
     * (member_users) and the other users (users, groups' too), after seq (a user id), each with its
     * invite_state: 3 already in, 2 invited already, 1 not yet. An invitation (activity/{id}/invite)
     * to a group is a group notice the invitee answers.
     */
    private static void registerInvites(StubServer server, Store store) {
        server.route("GET", "post/{post_id}/member_users", call -> invitees(store, call, true));
        server.route("GET", "post/{post_id}/users", call -> invitees(store, call, false));
        server.route("GET", "group/{group_id}/users", call -> invitees(store, call, false));
        server.route("POST", "activity/{activity_id}/invite", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject post = find(store.list("posts"), call.param("activity_id"));
            JsonObject group = post == null ? GroupAndTopicRoutes.group(store, call.param("activity_id")) : null;
            if (post == null && group == null) return Reply.error(404, "组贴不存在");
            JsonObject invitee = user(store, call.param("user_id"));
            if (invitee == null) return Reply.error(404, "用户不存在");
            if (group != null) {
                if (GroupAndTopicRoutes.role(group, me) == GroupAndTopicRoutes.WATCHER) return Reply.error(403, "只有群成员可以邀请");
                if (GroupAndTopicRoutes.role(group, invitee) != GroupAndTopicRoutes.WATCHER) return Reply.error(400, "对方已经是群成员了");
                JsonObject notice = new JsonObject();
                notice.addProperty("msg_type", "invite");
                notice.add("id", me.get("id"));
                notice.add("name", me.get("name"));
                notice.add("logo_url", me.get("icon"));
                notice.addProperty("vip", count(me, "vip"));
                notice.addProperty("group_id", GroupAndTopicRoutes.str(group, "id"));
                notice.addProperty("msg", "邀请你加入「" + GroupAndTopicRoutes.str(group, "name") + "」");
                notice.addProperty("info", call.param("message"));
                notice.addProperty("time", GroupAndTopicRoutes.now());
                notice.addProperty("status", 0);
                notice.add("invitee", invitee.get("id"));
                GroupAndTopicRoutes.Data data = GroupAndTopicRoutes.data(store);
                synchronized (data) {
                    data.notices.add(0, notice);
                }
                return new JsonObject();
            }
            // to a post bar: kept in "post_invites"
            JsonObject invite = new JsonObject();
            invite.addProperty("post_id", call.param("activity_id"));
            invite.addProperty("user_id", call.param("user_id"));
            invite.add("from", me.get("id"));
            invite.addProperty("message", call.param("message"));
            store.<JsonObject>list("post_invites").add(invite);
            return new JsonObject();
        });
    }

    private static Object invitees(Store store, Call call, boolean friends) {
        JsonObject me = call.user();
        if (me == null) return Reply.error(401, "请先登录");
        String groupId = call.param("group_id");
        JsonObject group = GroupAndTopicRoutes.group(store, groupId);
        JsonObject post = find(store.list("posts"), call.param("post_id"));
        if (group == null && post == null) return Reply.error(404, "组贴不存在");
        int myId = me.get("id").getAsInt();
        List<JsonObject> users = new ArrayList<>(store.users.values());
        users.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
        String seq = call.param("seq");
        int before = seq == null || seq.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(seq);
        JsonArray page = new JsonArray();
        for (JsonObject user : users) {
            int id = user.get("id").getAsInt();
            boolean friend = store.follows.containsKey(myId + ":" + id) && store.follows.containsKey(id + ":" + myId);
            if (id == myId || id >= before || friend != friends || page.size() >= call.intParam("length", 20)) continue;
            boolean in = group != null ? GroupAndTopicRoutes.role(group, user) != GroupAndTopicRoutes.WATCHER : rank(store, post, user) != null;
            boolean invited = false;
            if (group != null) {
                GroupAndTopicRoutes.Data data = GroupAndTopicRoutes.data(store);
                synchronized (data) {
                    for (JsonObject notice : data.notices) {
                        invited |= "invite".equals(GroupAndTopicRoutes.str(notice, "msg_type")) && GroupAndTopicRoutes.str(notice, "group_id").equals(GroupAndTopicRoutes.str(group, "id"))
                                && notice.get("invitee").getAsInt() == id && notice.get("status").getAsInt() == 0;
                    }
                }
            } else {
                for (JsonObject invite : new ArrayList<>(store.<JsonObject>list("post_invites"))) {
                    invited |= text(invite, "post_id", "").equals(text(post, "id", "")) && text(invite, "user_id", "").equals(String.valueOf(id));
                }
            }
            JsonObject json = AccountRoutes.publicUser(store, user, me);
            json.addProperty("seq", String.valueOf(id));
            json.addProperty("invite_state", in ? 3 : invited ? 2 : 1);
            page.add(json);
        }
        return page;
    }

    /** The asker's place in a post bar: "30" creator, "20" admin, "10" member, null none. */
    private static String rank(Store store, JsonObject post, JsonObject user) {
        String id = user.get("id").getAsString();
        if (post.has("user") && text(post.getAsJsonObject("user"), "id", "").equals(id)) return "30";
        for (JsonObject f : new ArrayList<>(store.<JsonObject>list("post_followers"))) {
            if (f.get("post_id").getAsString().equals(text(post, "id", "")) && f.get("user_id").getAsString().equals(id)) {
                return admins(post).contains(id) ? "20" : "10";
            }
        }
        return null;
    }

    /** Who handles what: admin applications (and admins) are the creator's, the rest also the admins'. */
    private static boolean mayHandle(Store store, JsonObject post, JsonObject me, String kind) {
        String rank = rank(store, post, me);
        return "30".equals(rank) || "20".equals(rank) && kind.equals("join");
    }

    private static List<String> admins(JsonObject post) {
        List<String> ids = new ArrayList<>();
        if (post.has("admins")) post.getAsJsonArray("admins").forEach(id -> ids.add(id.getAsString()));
        return ids;
    }

    private static JsonObject owner(JsonObject user) {
        JsonObject owner = new JsonObject();
        owner.add("id", user.get("id"));
        owner.add("name", user.get("name"));
        owner.add("icon", user.get("icon"));
        owner.addProperty("vip", text(user, "vip", "0"));
        return owner;
    }

    private static boolean banned(Store store, JsonObject post, JsonObject user) {
        for (JsonObject ban : new ArrayList<>(store.<JsonObject>list("post_bans"))) {
            if (ban.get("post_id").getAsString().equals(text(post, "id", "")) && ban.get("user_id").getAsString().equals(user.get("id").getAsString())) return true;
        }
        return false;
    }

    /** An application (one open one per user and kind; a new one replaces it). */
    private static Object apply(Store store, JsonObject post, JsonObject me, String kind, String info) {
        JsonObject open = openApply(store, post, me.get("id").getAsInt(), kind);
        if (open != null) store.<JsonObject>list("post_applies").remove(open);
        JsonObject apply = new JsonObject();
        apply.addProperty("post_id", text(post, "id", ""));
        apply.add("user_id", me.get("id"));
        apply.addProperty("kind", kind);
        apply.addProperty("info", info);
        apply.addProperty("time", GroupAndTopicRoutes.now());
        apply.addProperty("status", 0);
        store.<JsonObject>list("post_applies").add(apply);
        return new JsonObject();
    }

    /** The open applications of the kind, oldest first (a join application may carry no kind). */
    private static List<JsonObject> applies(Store store, JsonObject post, String kind) {
        List<JsonObject> open = new ArrayList<>();
        for (JsonObject apply : new ArrayList<>(store.<JsonObject>list("post_applies"))) {
            if (apply.get("post_id").getAsString().equals(text(post, "id", "")) && text(apply, "kind", "join").equals(kind)
                    && count(apply, "status") == 0) {
                open.add(apply);
            }
        }
        return open;
    }

    private static JsonObject openApply(Store store, JsonObject post, int userId, String kind) {
        for (JsonObject apply : applies(store, post, kind)) {
            if (apply.get("user_id").getAsInt() == userId) return apply;
        }
        return null;
    }

    private static void join(Store store, JsonObject post, int userId) {
        JsonObject f = new JsonObject();
        f.addProperty("post_id", text(post, "id", ""));
        f.addProperty("user_id", userId);
        store.<JsonObject>list("post_followers").add(f);
    }

    /** A member leaves: no longer an admin, nor in the chat room. */
    private static void leave(Store store, JsonObject post, int userId) {
        synchronized (post) {
            List<String> admins = admins(post);
            if (admins.remove(String.valueOf(userId))) {
                JsonArray list = new JsonArray();
                admins.forEach(list::add);
                post.add("admins", list);
            }
        }
        if (post.has("room_id")) ImAdmin.run(im -> im.removeGroupMember(text(post, "room_id", ""), String.valueOf(userId)));
    }

    /** A work sent to a post bar, by its item id. */
    private static JsonObject item(Store store, String itemId) {
        for (JsonObject work : new ArrayList<>(store.<JsonObject>list("post_videos"))) {
            if (work.get("item_id").getAsString().equals(itemId)) return work;
        }
        return null;
    }

    /** The users who earned points in the post bar, most first, with their points, place and works sent. */
    private static List<JsonObject> contributors(Store store, JsonObject post, JsonObject me) {
        String id = text(post, "id", "");
        Map<Integer, Integer> points = new LinkedHashMap<>();
        for (JsonObject each : new ArrayList<>(store.<JsonObject>list("post_points"))) {
            if (each.get("post_id").getAsString().equals(id)) points.merge(each.get("user_id").getAsInt(), each.get("points").getAsInt(), Integer::sum);
        }
        List<Integer> ids = new ArrayList<>(points.keySet());
        ids.sort((a, b) -> points.get(b) - points.get(a));
        List<JsonObject> ranked = new ArrayList<>();
        for (int userId : ids) {
            JsonObject user = store.users.get(userId);
            if (user == null) continue;
            JsonObject json = AccountRoutes.publicUser(store, user, me);
            json.addProperty("integral", points.get(userId));
            json.addProperty("rank_num", ranked.size() + 1);
            json.addProperty("videos_count", sent(store, id, userId));
            ranked.add(json);
        }
        return ranked;
    }

    /** How many works the user sent to the post bar. */
    private static int sent(Store store, String postId, int userId) {
        int works = 0;
        for (JsonObject w : new ArrayList<>(store.<JsonObject>list("post_videos"))) {
            if (w.get("post_id").getAsString().equals(postId) && w.get("user_id").getAsInt() == userId) works++;
        }
        return works;
    }

    /**
     * A post bar with its counts and the asker's place in it (rank "30" creator, "20" admin, "10"
     * member, "0" none) and, for those who handle them, how many applications wait.
     */
    private static JsonObject postFor(Store store, JsonObject post, JsonObject me) {
        JsonObject answer = post.deepCopy();
        String id = text(post, "id", "");
        int members = 0;
        for (JsonObject f : new ArrayList<>(store.<JsonObject>list("post_followers"))) {
            if (f.get("post_id").getAsString().equals(id)) members++;
        }
        String rank = me == null ? null : rank(store, post, me);
        answer.addProperty("rank", "0");
        if (rank != null) {
            answer.addProperty("followed", 1);
            answer.addProperty("rank", rank);
            int waiting = mayHandle(store, post, me, "join") ? applies(store, post, "join").size() : 0;
            answer.addProperty("new_applies_count", waiting + ("30".equals(rank) ? applies(store, post, "admin").size() : 0));
        }
        int works = 0;
        for (JsonObject w : new ArrayList<>(store.<JsonObject>list("post_videos"))) {
            if (w.get("post_id").getAsString().equals(id)) works++;
        }
        answer.addProperty("followers_count", members);
        answer.addProperty("videos_count", works);
        return answer;
    }

    /** At most length of the entries after the one whose id is seq (all from the first without seq). */
    private static JsonArray after(List<JsonObject> list, String seq, int length) {
        JsonArray page = new JsonArray();
        boolean past = seq == null || seq.isEmpty();
        for (JsonObject entry : list) {
            if (past && page.size() < length) page.add(entry);
            if (text(entry, "id", "").equals(seq)) past = true;
        }
        return page;
    }

    /** The plays of the work sent to a post. */
    private static int plays(Store store, JsonObject work) {
        JsonObject video = find(store.list("videos"), work.get("video_id").getAsString());
        return video != null && video.has("play_count") ? video.get("play_count").getAsInt() : 0;
    }

    /** The entry of the list whose id is this one, or null. */
    private static JsonObject find(List<JsonObject> list, String id) {
        synchronized (list) {
            for (JsonObject entry : list) {
                if (entry.has("id") && entry.get("id").getAsString().equals(id)) return entry;
            }
        }
        return null;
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
        return relations(store, call, friends, false);
    }

    private static Object relations(Store store, Call call, boolean friends, boolean followings) {
        JsonObject owner = user(store, call.param("user_id"));
        if (owner == null) return Reply.error(404, "用户不存在");
        int id = owner.get("id").getAsInt();
        List<Integer> found = new ArrayList<>();
        for (String pair : store.follows.keySet()) {
            String[] ids = pair.split(":");
            if (followings) ids = new String[]{ids[1], ids[0]};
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
            JsonObject json = AccountRoutes.publicUser(store, store.users.get(follower), call.user());
            json.addProperty("seq", String.valueOf(follower));
            users.add(json);
        }
        JsonObject data = new JsonObject();
        data.add("users", users);
        data.addProperty("count", found.size());
        return data;
    }

    private static JsonArray comments(List<JsonObject> list, Call call, boolean withReplies) {
        String seq = call.param("seq");
        int from = 0;
        if (seq != null && !seq.isEmpty()) {
            for (int i = 0; i < list.size(); i++) if (GroupAndTopicRoutes.str(list.get(i), "seq").equals(seq)) from = i + 1;
        }
        int length = call.intParam("length", 20);
        JsonArray page = new JsonArray();
        for (int i = from; i < list.size() && page.size() < length; i++) {
            JsonObject comment = list.get(i).deepCopy();
            if (comment.has("likes")) {
                JsonObject likes = comment.getAsJsonObject("likes");
                comment.addProperty("like_count", likes.size());
                comment.addProperty("liked", call.user() != null && likes.has(call.user().get("id").getAsString()));
                comment.remove("likes");
            }
            if (comment.has("replies")) {
                comment.addProperty("reply_count", comment.getAsJsonArray("replies").size());
                if (!withReplies) comment.remove("replies");
            }
            page.add(comment);
        }
        return page;
    }

    private static boolean mine(JsonObject comment, JsonObject me) {
        return comment.getAsJsonObject("user").get("id").getAsString().equals(me.get("id").getAsString());
    }

    /** How far back a ranking of the sub type (day, week, month) looks; any other looks back a day. */
    static long periodMillis(String subType) {
        long day = 24L * 3600 * 1000;
        return "month".equals(subType) ? 30 * day : "week".equals(subType) ? 7 * day : day;
    }

    static int count(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static JsonObject music(StubServer server, Store store, Call call, String cat, String word) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject music : store.<JsonObject>list("music")) {
            if (cat != null && !cat.equals(text(music, "cat_id", null))) continue;
            if (word != null && !text(music, "name", "").contains(word) && !text(music, "artist", "").contains(word)) continue;
            found.add(music);
        }
        int start = Math.max(0, call.intParam("start", 0));
        int length = call.intParam("length", 20);
        JsonArray list = new JsonArray();
        for (int i = start; i < found.size() && list.size() < length; i++) {
            JsonObject music = found.get(i).deepCopy();
            // library music: type 2, played and downloaded from the CDN, used whole by default
            music.addProperty("type", 2);
            music.addProperty("audio_url", server.baseUrl() + "cdn/" + text(music, "audio_path", ""));
            music.addProperty("start", 0);
            music.addProperty("end", count(music, "duration"));
            list.add(music);
        }
        JsonObject data = new JsonObject();
        data.add("music_list", list);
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

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String day(JsonObject visit) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(visit.get("time").getAsLong()));
    }
}
