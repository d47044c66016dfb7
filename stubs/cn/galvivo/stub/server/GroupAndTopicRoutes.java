package cn.galvivo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Endpoints of the API server stand-in: the IM signature and the check before a private
 * message, groups (categories, the creation application and its review, list, search, card,
 * joining by application, the owner's and managers' handling of applications, members, managers,
 * kicking and quitting, the description, announcements, the works space, red packets), quizzes
 * in a quiz group, and topic posts with their comments (the comment tree of any kind: content,
 * video...). The catalogues are store lists tests or /__stub/list fill: "group_cats" (GroupCatBean
 * objects), "topics" (TopicBaseBean objects), "quizzes" ({id, content, answer, end_time}); a user's
 * diamonds are the "diamond" number on the user object. What Tencent IM must know (a group's
 * members, the red packet and quiz messages the server sends into a group) goes through ImAdmin.
 */
public class GroupAndTopicRoutes implements Routes {

    /** Roles of GroupCardInfo. */
    public static final int HOST = 0, MANAGER = 1, MEMBER = 2, WATCHER = 3;

    static final class Data {
        final Map<String, JsonObject> groups = new LinkedHashMap<>();
        final List<JsonObject> createApplies = new ArrayList<>();
        /** Join applications ("apply") and invitations ("invite"), GroupNotifyItem objects. */
        final List<JsonObject> notices = new ArrayList<>();
        final Map<String, JsonObject> announces = new LinkedHashMap<>();
        final Map<String, JsonObject> redpacks = new LinkedHashMap<>();
        final Map<String, JsonObject> contents = new LinkedHashMap<>();
        /** "kind/id" -> top comments, newest first; replies are in each comment's "replies". */
        final Map<String, List<JsonObject>> comments = new LinkedHashMap<>();
        final Map<String, String> imSigns = new LinkedHashMap<>();
        int seq = 1000;

        synchronized String next() {
            return String.valueOf(++seq);
        }
    }

    @Override
    public void register(StubServer server) {
        Store store = server.store();
        registerIm(server, store);
        registerGroupCreation(server, store);
        registerGroups(server, store);
        registerGroupContent(server, store);
        registerUserGroups(server, store);
        registerRedPacks(server, store);
        registerQuiz(server, store);
        registerTopics(server, store);
        registerComments(server, store);
    }

    static Data data(Store store) {
        return store.bucket("group_and_topic_data", Data::new);
    }

    // ---------------------------------------------------------------- IM

    private void registerIm(StubServer server, Store store) {
        // The IM login signature: for the logged-in user, or for a visitor id the app names.
        server.route("*", "live/sign", call -> {
            JsonObject me = call.user();
            String id = call.param("id");
            if (id == null) {
                if (me == null) return Reply.error(401, "请先登录");
                id = me.get("id").getAsString();
            }
            Data data = data(store);
            synchronized (data) {
                data.imSigns.putIfAbsent(id, store.newToken());
                JsonObject answer = new JsonObject();
                answer.addProperty("sign", data.imSigns.get(id));
                return answer;
            }
        });
        // A private message goes to a user the sender follows; otherwise the app asks to follow.
        server.route("GET", "v2/user/{user_id}/check_send_message", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject peer = user(store, call.param("user_id"));
            JsonObject answer = new JsonObject();
            if (peer == null) {
                answer.addProperty("show_msg", "用户不存在");
                answer.addProperty("show_follow_alert", false);
            } else if (follows(store, uid(me), uid(peer)) || num(peer, "access") == 1) {
                // following the peer, or a peer who takes messages from strangers (user/access 1)
                answer.addProperty("show_msg", "");
                answer.addProperty("show_follow_alert", false);
            } else {
                answer.addProperty("show_msg", "关注对方后才可以发私信");
                answer.addProperty("show_follow_alert", true);
            }
            return answer;
        });
    }

    // ---------------------------------------------------------------- group creation

    private void registerGroupCreation(StubServer server, Store store) {
        server.route("GET", "v1/group_cat/list", call -> {
            JsonObject answer = new JsonObject();
            answer.add("cat_list", array(store.list("group_cats")));
            return answer;
        });
        server.route("GET", "v1/group_create/apply", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject pending = pendingApply(store, uid(me));
            JsonObject answer = new JsonObject();
            answer.addProperty("info_url", str(store.config, "group_create_info_url"));
            if (pending != null) {
                answer.addProperty("create_flag", false);
                answer.addProperty("title", "建群申请审核中");
                answer.addProperty("desc", "你申请的群组「" + str(pending, "group_name") + "」正在审核，请耐心等待");
            } else {
                answer.addProperty("create_flag", true);
            }
            return answer;
        });
        server.route("POST", "v1/group_create/submit", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            String name = call.param("group_name");
            if (pendingApply(store, uid(me)) != null) return Reply.error(400, "已有建群申请正在审核");
            if (call.param("cat_id") == null || findCat(store, call.param("cat_id")) == null) return Reply.error(400, "请选择分类");
            if (name == null || name.trim().isEmpty() || name.length() > 14) return Reply.error(400, "群组名称需为1到14个字符");
            if (call.param("logo_path") == null || !store.files.containsKey(call.param("logo_path"))) {
                return Reply.error(400, "请上传群头像");
            }
            if (call.param("apply_reason") == null || call.param("apply_reason").trim().isEmpty()) {
                return Reply.error(400, "请填写申请理由");
            }
            JsonObject apply = new JsonObject();
            apply.addProperty("id", data(store).next());
            apply.addProperty("user_id", uid(me));
            apply.addProperty("cat_id", call.param("cat_id"));
            apply.addProperty("group_name", name.trim());
            apply.addProperty("logo_path", call.param("logo_path"));
            apply.addProperty("apply_reason", call.param("apply_reason"));
            apply.addProperty("status", "pending");
            apply.addProperty("created_at", now());
            synchronized (data(store)) {
                data(store).createApplies.add(apply);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("create_flag", false);
            answer.addProperty("title", "申请已提交");
            answer.addProperty("desc", "建群申请「" + name.trim() + "」已提交，审核通过后你将成为群主");
            answer.addProperty("info_url", str(store.config, "group_create_info_url"));
            return answer;
        });
        // The platform's review of a creation application (operators or tests): approve makes the
        // group with the applicant as its host.
        server.route("POST", "__stub/group_create/{apply_id}/{kind}", call -> {
            Data data = data(store);
            synchronized (data) {
                for (JsonObject apply : data.createApplies) {
                    if (!str(apply, "id").equals(call.param("apply_id")) || !"pending".equals(str(apply, "status"))) continue;
                    if ("approve".equals(call.param("kind"))) {
                        apply.addProperty("status", "approved");
                        return newGroup(store, apply.get("user_id").getAsInt(), str(apply, "group_name"),
                                str(apply, "logo_path"), str(apply, "cat_id"), "");
                    }
                    apply.addProperty("status", "refused");
                    return apply;
                }
            }
            return Reply.error(404, "no pending application " + call.param("apply_id"));
        });
    }

    private static JsonObject pendingApply(Store store, int userId) {
        Data data = data(store);
        synchronized (data) {
            for (JsonObject apply : data.createApplies) {
                if (apply.get("user_id").getAsInt() == userId && "pending".equals(str(apply, "status"))) return apply;
            }
        }
        return null;
    }

    private static JsonObject findCat(Store store, String catId) {
        for (JsonObject cat : store.<JsonObject>list("group_cats")) {
            if (catId.equals(str(cat, "id"))) return cat;
            if (cat.has("sub_list")) {
                for (JsonElement sub : cat.getAsJsonArray("sub_list")) {
                    if (catId.equals(str(sub.getAsJsonObject(), "id"))) return cat;
                }
            }
        }
        return null;
    }

    /**
     * A new group with its host (what an approved application makes); its IM group is made too.
     */
    public static JsonObject newGroup(Store store, int host, String name, String logo, String catId, String desc) {
        Data data = data(store);
        JsonObject group = new JsonObject();
        String id = data.next();
        group.addProperty("id", id);
        group.addProperty("name", name);
        group.addProperty("icon", logo);
        group.addProperty("desc", desc);
        group.addProperty("cat_id", catId);
        group.addProperty("host", host);
        group.addProperty("im_group_id", "group_" + id);
        group.addProperty("max_members", 500);
        group.addProperty("created_at", now());
        JsonObject members = new JsonObject();
        members.addProperty(String.valueOf(host), HOST);
        group.add("members", members);
        synchronized (data) {
            data.groups.put(id, group);
        }
        ImAdmin.run(im -> im.createGroup("group_" + id, "Public", name, String.valueOf(host)));
        return group;
    }

    // ---------------------------------------------------------------- groups

    private void registerGroups(StubServer server, Store store) {
        server.route("GET", "v1/group_list", call -> {
            JsonObject me = call.user();
            String catId = call.param("cat_id");
            JsonArray cats = new JsonArray();
            for (JsonObject cat : store.<JsonObject>list("group_cats")) {
                JsonObject item = new JsonObject();
                item.addProperty("cat_id", str(cat, "id"));
                item.addProperty("title", str(cat, "name"));
                cats.add(item);
                if (catId == null) catId = str(cat, "id");
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject group : groups(store)) {
                JsonObject cat = findCat(store, str(group, "cat_id"));
                if (catId == null || catId.equals(str(group, "cat_id")) || cat != null && catId.equals(str(cat, "id"))) {
                    found.add(group);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("cats", cats);
            answer.add("list", listItems(store, page(found, call), me));
            answer.add("recommend_list", new JsonArray());
            return answer;
        });
        server.route("GET", "v1/group_search_list", call -> {
            String text = call.param("search_text");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject group : groups(store)) {
                if (text != null && !text.trim().isEmpty()
                        && (str(group, "name").contains(text.trim()) || str(group, "id").equals(text.trim()))) {
                    found.add(group);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("list", listItems(store, page(found, call), call.user()));
            return answer;
        });
        server.route("GET", "v2/group/{group_id}/card", call -> {
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            JsonObject me = call.user();
            int role = role(group, me);
            JsonObject card = new JsonObject();
            card.addProperty("role", role);
            card.addProperty("group_icon_url", str(group, "icon"));
            card.addProperty("title", str(group, "name"));
            card.addProperty("count", members(group).size() + "人");
            card.addProperty("desc", str(group, "desc"));
            card.addProperty("active_text", announces(store, str(group, "id")).size() + "条公告");
            card.add("active_route", route("group_announce_list", "group_id", str(group, "id")));
            JsonArray zoneIcons = new JsonArray();
            for (JsonObject work : works(group)) zoneIcons.add(str(work, "logo_url"));
            card.add("zone_icons", zoneIcons);
            JsonArray cardMembers = new JsonArray();
            for (Map.Entry<Integer, Integer> member : members(group).entrySet()) {
                JsonObject user = store.users.get(member.getKey());
                if (user == null) continue;
                JsonObject item = new JsonObject();
                item.addProperty("id", member.getKey().toString());
                item.addProperty("name", str(user, "name"));
                item.addProperty("icon_url", str(user, "icon"));
                item.addProperty("vip", str(user, "vip"));
                item.addProperty("role_text", member.getValue() == HOST ? "群主" : member.getValue() == MANAGER ? "副群主" : "");
                cardMembers.add(item);
            }
            card.add("members", cardMembers);
            card.addProperty("option_text", role == WATCHER ? "申请加入" : "进入群聊");
            card.addProperty("im_group_id", str(group, "im_group_id"));
            card.addProperty("group_id_text", "群号 " + str(group, "id"));
            card.addProperty("created_time", str(group, "created_at") + " 创建");
            card.add("tags", new JsonArray());
            card.addProperty("full_flag", members(group).size() >= group.get("max_members").getAsInt());
            return card;
        });
        // Joining: an application the host and the managers answer.
        server.route("GET", "v1/group/apply/{group_id}", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            if (role(group, me) != WATCHER) return Reply.error(400, "你已经是群成员了");
            if (members(group).size() >= group.get("max_members").getAsInt()) return Reply.error(400, "群组已满员");
            Data data = data(store);
            synchronized (data) {
                for (JsonObject notice : data.notices) {
                    if ("apply".equals(str(notice, "msg_type")) && str(notice, "group_id").equals(str(group, "id"))
                            && notice.get("id").getAsInt() == uid(me) && notice.get("status").getAsInt() == 0) {
                        return Reply.error(400, "你的申请正在等待群主处理");
                    }
                }
                JsonObject notice = new JsonObject();
                notice.addProperty("msg_type", "apply");
                notice.addProperty("id", uid(me));
                notice.addProperty("name", str(me, "name"));
                notice.addProperty("logo_url", str(me, "icon"));
                notice.addProperty("vip", num(me, "vip"));
                notice.addProperty("group_id", str(group, "id"));
                notice.addProperty("msg", "申请加入「" + str(group, "name") + "」");
                notice.addProperty("info", call.param("info"));
                notice.addProperty("time", now());
                notice.addProperty("status", 0);
                data.notices.add(0, notice);
            }
            return new JsonObject();
        });
        server.route("GET", "v1/group/apply_invite_list", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            List<JsonObject> mine = new ArrayList<>();
            Data data = data(store);
            synchronized (data) {
                for (JsonObject notice : data.notices) {
                    JsonObject group = group(store, str(notice, "group_id"));
                    if (group == null) continue;
                    boolean apply = "apply".equals(str(notice, "msg_type"));
                    int role = role(group, me);
                    if (apply && (role == HOST || role == MANAGER) || !apply && notice.get("invitee").getAsInt() == uid(me)) {
                        mine.add(notice);
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("ai_list", array(page(mine, call)));
            return answer;
        });
        server.route("GET", "v1/group/apply_deal/{group_id}/{user_id}", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            int role = role(group, me);
            if (role != HOST && role != MANAGER) return Reply.error(403, "只有群主和副群主可以处理申请");
            JsonObject notice = openNotice(store, "apply", str(group, "id"), call.intParam("user_id", -1));
            if (notice == null) return Reply.error(404, "申请不存在或已处理");
            boolean agree = "agree".equals(call.param("kind"));
            if (agree && members(group).size() >= group.get("max_members").getAsInt()) return Reply.error(400, "群组已满员");
            notice.addProperty("status", agree ? 1 : -1);
            if (agree) addMember(group, call.intParam("user_id", -1), MEMBER);
            JsonObject answer = new JsonObject();
            answer.addProperty("msg", agree ? "已同意加入" : "已拒绝");
            return answer;
        });
        server.route("GET", "v1/group/invite_deal/{group_id}", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            JsonObject notice = openNotice(store, "invite", str(group, "id"), uid(me));
            if (notice == null) return Reply.error(404, "邀请不存在或已处理");
            boolean agree = "agree".equals(call.param("kind"));
            notice.addProperty("status", agree ? 1 : -1);
            if (agree && role(group, me) == WATCHER) addMember(group, uid(me), MEMBER);
            JsonObject answer = new JsonObject();
            answer.addProperty("msg", agree ? "已加入群组" : "已拒绝");
            return answer;
        });
        server.route("GET", "v1/group/quit/{group_id}", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            int role = role(group, me);
            if (role == WATCHER) return Reply.error(400, "你不是群成员");
            if (role == HOST) return Reply.error(400, "群主不能退出群组");
            removeMember(group, uid(me));
            return new JsonObject();
        });
        server.route("POST", "v1/group/{group_id}/edit_desc", call -> {
            JsonObject me = call.user();
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            if (role(group, me) != HOST) return Reply.error(403, "只有群主可以修改群介绍");
            String desc = call.param("desc");
            if (desc == null || desc.trim().isEmpty()) return Reply.error(400, "群介绍不能为空");
            group.addProperty("desc", desc);
            return new JsonObject();
        });
        // The bar over a group chat: the newest announcement.
        server.route("GET", "v1/group/status_bar", call -> {
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            List<JsonObject> list = announces(store, str(group, "id"));
            if (list.isEmpty()) return null;
            JsonObject bar = new JsonObject();
            bar.addProperty("text", "公告：" + str(list.get(0), "title"));
            bar.add("route", route("group_announce_detail", "announce_id", str(list.get(0), "id")));
            return bar;
        });
        // Members: kind "manager" lists the host and managers only.
        server.route("GET", "v2/group/{group_id}/members", call -> {
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            JsonObject me = call.user();
            List<JsonObject> list = new ArrayList<>();
            for (Map.Entry<Integer, Integer> member : members(group).entrySet()) {
                if ("manager".equals(call.param("kind")) && member.getValue() == MEMBER) continue;
                JsonObject user = store.users.get(member.getKey());
                if (user == null) continue;
                JsonObject item = new JsonObject();
                item.addProperty("id", member.getKey().toString());
                item.addProperty("name", str(user, "name"));
                item.addProperty("logo_url", str(user, "icon"));
                item.addProperty("gender", str(user, "gender"));
                item.addProperty("vip", str(user, "vip"));
                item.addProperty("role", member.getValue() == HOST ? "400" : member.getValue() == MANAGER ? "300" : "200");
                item.addProperty("summary", str(user, "summary"));
                item.addProperty("follow_state", me == null ? 0
                        : (follows(store, uid(me), member.getKey()) ? 1 : 0) + (follows(store, member.getKey(), uid(me)) && follows(store, uid(me), member.getKey()) ? 1 : 0));
                if (member.getValue() == HOST) item.addProperty("owner_mark", "群主");
                JsonObject tag = new JsonObject();
                tag.addProperty("text", member.getValue() == MANAGER ? "副群主" : "");
                tag.addProperty("background_color", "#f55a45");
                tag.addProperty("text_color", "#ffffff");
                item.add("user_tag", tag);
                list.add(item);
            }
            JsonObject answer = new JsonObject();
            answer.add("members", array(page(list, call)));
            return answer;
        });
        server.route("POST", "v1/group/kick/{group_id}", call -> {
            JsonObject me = call.user();
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            int role = role(group, me);
            if (role != HOST && role != MANAGER) return Reply.error(403, "只有群主和副群主可以移除成员");
            JsonElement ids = call.jsonObject().get("user_ids");
            if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) return Reply.error(400, "请选择成员");
            for (JsonElement id : ids.getAsJsonArray()) {
                Integer target = members(group).get(id.getAsInt());
                if (target == null) continue;
                if (target == HOST || target == MANAGER && role != HOST) return Reply.error(403, "不能移除群主或副群主");
            }
            for (JsonElement id : ids.getAsJsonArray()) {
                if (members(group).containsKey(id.getAsInt())) removeMember(group, id.getAsInt());
            }
            return new JsonObject();
        });
        // The host hires a member as manager or fires a manager.
        server.route("GET", "v1/group/edit_admin/{group_id}/{user_id}", call -> {
            JsonObject me = call.user();
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            if (role(group, me) != HOST) return Reply.error(403, "只有群主可以设置副群主");
            Integer target = members(group).get(call.intParam("user_id", -1));
            if (target == null || target == HOST) return Reply.error(400, "该用户不是群成员");
            boolean hire = !"fire".equals(call.param("kind"));
            group.getAsJsonObject("members").addProperty(call.param("user_id"), hire ? MANAGER : MEMBER);
            JsonObject answer = new JsonObject();
            answer.addProperty("msg", hire ? "已设为副群主" : "已取消副群主");
            return answer;
        });
        // Who is in the group's video room now (the live parts put them in "group_live_<id>"), and
        // the coins its host holds.
        server.route("GET", "v1/group/live/{group_id}/members", call -> {
            List<JsonObject> inRoom = store.list("group_live_" + call.param("group_id"));
            JsonObject answer = new JsonObject();
            answer.addProperty("room_id", call.intParam("group_id", 0));
            answer.addProperty("member_count", inRoom.size());
            answer.addProperty("total_cm", LiveRoomRoutes.groupHostCm(store, call.param("group_id")));
            answer.add("users", array(page(new ArrayList<>(inRoom), call)));
            return answer;
        });
    }

    private static JsonObject openNotice(Store store, String type, String groupId, int userId) {
        Data data = data(store);
        synchronized (data) {
            for (JsonObject notice : data.notices) {
                int who = "apply".equals(type) ? notice.get("id").getAsInt() : notice.get("invitee").getAsInt();
                if (type.equals(str(notice, "msg_type")) && groupId.equals(str(notice, "group_id"))
                        && who == userId && notice.get("status").getAsInt() == 0) {
                    return notice;
                }
            }
        }
        return null;
    }

    private static JsonArray listItems(Store store, List<JsonObject> groups, JsonObject me) {
        JsonArray list = new JsonArray();
        for (JsonObject group : groups) {
            JsonObject item = new JsonObject();
            item.addProperty("group_id", str(group, "id"));
            item.addProperty("name", str(group, "name"));
            item.addProperty("icon_url", str(group, "icon"));
            item.addProperty("desc", str(group, "desc"));
            item.add("tags", new JsonArray());
            item.addProperty("full_flag", members(group).size() >= group.get("max_members").getAsInt());
            item.add("route", route("group_card", "id", str(group, "id")));
            item.addProperty("is_member", role(group, me) != WATCHER);
            list.add(item);
        }
        return list;
    }

    /**
     * The groups of a user (kind "joined" or "created"; with recommend 1 and none, the groups to
     * suggest instead), the groups for the user to join (those the user is not in, the biggest
     * first) and the names of the biggest groups as search suggestions.
     */
    private void registerUserGroups(StubServer server, Store store) {
        server.route("GET", "v2/group/{user_id}/groups", call -> {
            JsonObject owner = user(store, call.param("user_id"));
            if (owner == null) return Reply.error(404, "用户不存在");
            boolean created = "created".equals(call.param("kind"));
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject group : groups(store)) {
                int role = role(group, owner);
                if (created ? role == HOST : role != WATCHER && role != HOST) mine.add(group);
            }
            JsonObject data = new JsonObject();
            data.add("group", groupItems(page(mine, call)));
            if (mine.isEmpty() && call.intParam("recommend", 0) == 1) data.add("recommend", groupItems(toJoin(store, owner, 0, 20)));
            return data;
        });
        server.route("GET", "v1/group/interest", call -> {
            JsonObject data = new JsonObject();
            data.add("groups", groupItems(toJoin(store, call.user(), Math.max(0, call.intParam("start", 0)), call.intParam("length", 20))));
            return data;
        });
        server.route("GET", "v1/group/recommend_text/list", call -> {
            JsonArray names = new JsonArray();
            for (JsonObject group : toJoin(store, null, 0, 10)) names.add(str(group, "name"));
            JsonObject data = new JsonObject();
            data.add("text_list", names);
            return data;
        });
    }

    /** The groups the user is not in (all for nobody), the most members first. */
    private static List<JsonObject> toJoin(Store store, JsonObject me, int start, int length) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject group : groups(store)) {
            if (role(group, me) == WATCHER) found.add(group);
        }
        found.sort((a, b) -> members(b).size() - members(a).size());
        return found.subList(Math.min(start, found.size()), Math.min(found.size(), start + length));
    }

    private static JsonArray groupItems(List<JsonObject> groups) {
        JsonArray list = new JsonArray();
        for (JsonObject group : groups) {
            JsonObject item = new JsonObject();
            item.addProperty("group_id", str(group, "id"));
            item.addProperty("title", str(group, "name"));
            item.addProperty("logo_url", str(group, "icon"));
            item.addProperty("desc", str(group, "desc"));
            item.addProperty("group_active", members(group).size() + "人");
            item.add("group_route", route("group_card", "id", str(group, "id")));
            list.add(item);
        }
        return list;
    }

    // ---------------------------------------------------------------- announcements and works

    private void registerGroupContent(StubServer server, Store store) {
        server.route("GET", "v1/group/{group_id}/announce_list", call -> {
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            JsonArray list = new JsonArray();
            for (JsonObject announce : page(announces(store, str(group, "id")), call)) {
                JsonObject item = new JsonObject();
                item.addProperty("id", str(announce, "id"));
                item.addProperty("title", str(announce, "title"));
                item.addProperty("pv_count", announce.get("pv_count").getAsInt() + "次浏览");
                item.addProperty("time", str(announce, "time"));
                if (announce.getAsJsonArray("images").size() > 0) {
                    item.addProperty("pre_image_url", announce.getAsJsonArray("images").get(0).getAsString());
                }
                item.add("user", announce.get("user"));
                item.add("route", route("group_announce_detail", "announce_id", str(announce, "id")));
                list.add(item);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("role", role(group, call.user()));
            answer.add("list", list);
            return answer;
        });
        server.route("GET", "v1/group/{announce_id}/announce", call -> {
            JsonObject announce = data(store).announces.get(call.param("announce_id"));
            if (announce == null) return Reply.error(404, "公告不存在或已删除");
            announce.addProperty("pv_count", announce.get("pv_count").getAsInt() + 1);
            JsonObject group = group(store, str(announce, "group_id"));
            JsonObject me = call.user();
            JsonArray content = new JsonArray();
            content.add(contentItem("text", str(announce, "desc"), null));
            for (JsonElement image : announce.getAsJsonArray("images")) content.add(contentItem("image", null, image.getAsString()));
            JsonObject detail = new JsonObject();
            detail.addProperty("role", group == null ? WATCHER : role(group, me));
            detail.addProperty("title", str(announce, "title"));
            detail.addProperty("show_type", announce.getAsJsonArray("images").size() == 0 ? 0 : 3);
            detail.addProperty("time", str(announce, "time"));
            detail.addProperty("owner", me != null && announce.getAsJsonObject("user").get("id").getAsString().equals(me.get("id").getAsString()));
            detail.add("user", announce.get("user"));
            detail.add("content", content);
            return detail;
        });
        server.route("POST", "v1/group/{group_id}/announce_create", call -> {
            JsonObject me = call.user();
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            int role = role(group, me);
            if (role != HOST && role != MANAGER) return Reply.error(403, "只有群主和副群主可以发布公告");
            String title = call.param("title");
            if (title == null || title.trim().isEmpty()) return Reply.error(400, "请填写公告标题");
            JsonObject announce = new JsonObject();
            announce.addProperty("id", data(store).next());
            announce.addProperty("group_id", str(group, "id"));
            announce.addProperty("title", title);
            announce.addProperty("desc", call.param("desc"));
            JsonElement images = call.jsonObject().get("images");
            announce.add("images", images != null && images.isJsonArray() ? images : new JsonArray());
            announce.addProperty("pv_count", 0);
            announce.addProperty("time", now());
            announce.add("user", simpleUser(me));
            synchronized (data(store)) {
                data(store).announces.put(str(announce, "id"), announce);
            }
            // the publish screen closes and toasts the msg as its result
            return Reply.ok(new JsonObject(), "公告已发布");
        });
        server.route("GET", "v1/group/{announce_id}/announce_delete", call -> {
            JsonObject announce = data(store).announces.get(call.param("announce_id"));
            if (announce == null) return Reply.error(404, "公告不存在或已删除");
            int role = role(group(store, str(announce, "group_id")), call.user());
            if (role != HOST && role != MANAGER) return Reply.error(403, "只有群主和副群主可以删除公告");
            data(store).announces.remove(call.param("announce_id"));
            return Reply.ok(new JsonObject(), "公告已删除");
        });
        server.route("GET", "v1/group/{group_id}/zone/works", call -> {
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            JsonObject me = call.user();
            int role = role(group, me);
            JsonArray obs = new JsonArray();
            for (JsonObject work : page(works(group), call)) {
                JsonObject item = new JsonObject();
                item.addProperty("target_type", "video");
                item.addProperty("item_id", str(work, "item_id"));
                JsonObject target = work.deepCopy();
                target.addProperty("is_owner", me != null && work.getAsJsonObject("user").get("id").getAsString().equals(me.get("id").getAsString()));
                item.add("item_data", target);
                obs.add(item);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("group_host", role == HOST);
            answer.addProperty("role", role == HOST ? "400" : role == MANAGER ? "300" : role == MEMBER ? "200" : "");
            answer.addProperty("group_notice", announces(store, str(group, "id")).isEmpty() ? "" : str(announces(store, str(group, "id")).get(0), "title"));
            answer.add("obs", obs);
            return answer;
        });
        server.route("GET", "v1/group/{group_id}/zone/recommend", call -> {
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            List<JsonObject> recommended = new ArrayList<>();
            for (JsonObject work : works(group)) if (work.get("recommend").getAsBoolean()) recommended.add(work);
            JsonObject answer = new JsonObject();
            answer.add("recommend", array(page(recommended, call)));
            return answer;
        });
        // One path for both: a member puts a work of theirs in (work_id), or edits one (item_id and
        // kind "delete" / "recommend" / "unrecommend").
        Handler itemEdit = call -> {
            JsonObject me = call.user();
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            int role = role(group, me);
            if (role == WATCHER) return Reply.error(403, "加入群组后才可以操作");
            JsonArray works = group.has("works") ? group.getAsJsonArray("works") : new JsonArray();
            group.add("works", works);
            if (call.param("work_id") != null) {
                JsonObject work = new JsonObject();
                work.addProperty("item_id", data(store).next());
                work.addProperty("work_id", call.param("work_id"));
                work.addProperty("work_kind", call.param("work_kind"));
                work.add("user", simpleUser(me));
                work.addProperty("recommend", false);
                work.addProperty("logo_url", "");
                work.addProperty("time", now());
                work.addProperty("play_count", "0");
                work.add("route", route("video", "id", call.param("work_id")));
                works.add(work);
                return new JsonObject();
            }
            for (int i = 0; i < works.size(); i++) {
                JsonObject work = works.get(i).getAsJsonObject();
                if (!str(work, "item_id").equals(call.param("item_id"))) continue;
                boolean own = work.getAsJsonObject("user").get("id").getAsString().equals(me.get("id").getAsString());
                String kind = String.valueOf(call.param("kind"));
                if ("delete".equals(kind) && (own || role == HOST || role == MANAGER)) {
                    works.remove(i);
                } else if (kind.endsWith("recommend") && (role == HOST || role == MANAGER)) {
                    work.addProperty("recommend", !kind.startsWith("un"));
                } else {
                    return Reply.error(403, "没有权限");
                }
                return new JsonObject();
            }
            return Reply.error(404, "作品不存在");
        };
        server.route("POST", "v1/group/{group_id}/zone/item_edit", itemEdit);
        // a work shared to the group from the chat's work picker
        server.route("POST", "v1/group/{group_id}/zone/share", itemEdit);
    }

    // ---------------------------------------------------------------- red packets

    private void registerRedPacks(StubServer server, Store store) {
        // A group member hands out diamonds: the packet goes into the group chat as a message from
        // the sender (105 normal, 109 with a password).
        server.route("POST", "v2/group/{group_id}/redpack/create", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject group = group(store, call.param("group_id"));
            if (group == null) return Reply.error(404, "群组不存在");
            if (role(group, me) == WATCHER) return Reply.error(403, "加入群组后才可以发红包");
            int total = call.intParam("total", 0);
            int num = call.intParam("num", 0);
            if (num <= 0 || total < num) return Reply.error(400, "每个红包至少1钻石");
            if (num > members(group).size()) return Reply.error(400, "红包个数不能超过群人数");
            synchronized (me) {
                if (num(me, "diamond") < total) return Reply.error(401001, "余额不足");
                me.addProperty("diamond", num(me, "diamond") - total);
            }
            String keyword = call.param("keyword");
            JsonObject pack = new JsonObject();
            pack.addProperty("code", store.newToken().substring(0, 12));
            pack.addProperty("group_id", str(group, "id"));
            pack.addProperty("sender", uid(me));
            pack.addProperty("total", total);
            pack.addProperty("num", num);
            pack.addProperty("left", total);
            pack.addProperty("desc", keyword != null ? keyword : call.param("desc"));
            if (keyword != null) pack.addProperty("keyword", keyword);
            pack.addProperty("expire", System.currentTimeMillis() + 24 * 3600 * 1000L);
            pack.add("gains", new JsonObject());
            synchronized (data(store)) {
                data(store).redpacks.put(str(pack, "code"), pack);
            }
            JsonObject bag = new JsonObject();
            bag.addProperty("red_desc", str(pack, "desc"));
            bag.addProperty("status_desc", "领取红包");
            bag.addProperty("office_title", str(group, "name"));
            bag.addProperty("red_status", "0");
            bag.addProperty("code", str(pack, "code"));
            sendToGroup(group, String.valueOf(uid(me)), keyword != null ? 109 : 105, "redpack", "[红包]", bag);
            return new JsonObject();
        });
        // Touching a packet tells what it holds for the user; opening takes a share.
        server.route("POST", "v1/group/{group_id}/redpack/touch", call -> redpack(store, call, false));
        server.route("POST", "v1/group/{group_id}/redpack/open", call -> redpack(store, call, true));
        server.route("GET", "pages/redpack/{code}", call -> {
            JsonObject pack = data(store).redpacks.get(call.param("code"));
            if (pack == null) return Reply.raw(404, "text/html; charset=UTF-8", new byte[0]);
            StringBuilder html = new StringBuilder("<html><body><h3>").append(str(pack, "desc")).append("</h3><ul>");
            for (Map.Entry<String, JsonElement> gain : pack.getAsJsonObject("gains").entrySet()) {
                JsonObject user = user(store, gain.getKey());
                html.append("<li>").append(user == null ? gain.getKey() : str(user, "name")).append(" ")
                        .append(gain.getValue().getAsInt()).append("钻石</li>");
            }
            html.append("</ul></body></html>");
            return Reply.raw(200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    private Object redpack(Store store, Call call, boolean open) {
        JsonObject me = call.user();
        if (me == null) return Reply.error(401, "请先登录");
        JsonObject group = group(store, call.param("group_id"));
        JsonObject pack = data(store).redpacks.get(String.valueOf(call.param("code")));
        if (group == null || pack == null || !str(pack, "group_id").equals(str(group, "id"))) return Reply.error(400, "红包不存在");
        if (role(group, me) == WATCHER) return Reply.error(400, "加入群组后才可以领红包");
        JsonObject sender = store.users.get(pack.get("sender").getAsInt());
        RedPackAnswer answer = new RedPackAnswer();
        answer.code = str(pack, "code");
        answer.desc = str(pack, "desc");
        answer.red_desc = str(pack, "desc");
        answer.user = simpleUser(sender);
        answer.red_gain_url = StubServer.get().baseUrl() + "pages/redpack/" + answer.code;
        synchronized (pack) {
            JsonObject gains = pack.getAsJsonObject("gains");
            String mine = me.get("id").getAsString();
            if (gains.has(mine)) {
                answer.red_status = 409006;
                answer.gain = gains.get(mine).getAsInt();
            } else if (System.currentTimeMillis() > pack.get("expire").getAsLong()) {
                answer.red_status = 409004;
            } else if (gains.size() >= pack.get("num").getAsInt()) {
                answer.red_status = 409007;
            } else if (!open) {
                answer.red_status = 409005;
            } else {
                int left = pack.get("left").getAsInt();
                int shares = pack.get("num").getAsInt() - gains.size();
                // the last share takes what is left; the others an equal part of it
                int gain = shares == 1 ? left : Math.max(1, left / shares);
                gains.addProperty(mine, gain);
                pack.addProperty("left", left - gain);
                synchronized (me) {
                    me.addProperty("diamond", num(me, "diamond") + gain);
                }
                answer.red_status = 409002;
                answer.gain = gain;
                JsonObject tip = new JsonObject();
                tip.addProperty("send_user_id", str(pack, "sender"));
                tip.addProperty("gain_user_id", mine);
                tip.addProperty("send_user_name", sender == null ? "" : str(sender, "name"));
                tip.addProperty("gain_user_name", str(me, "name"));
                tip.addProperty("code", answer.code);
                tip.addProperty("state", gains.size() >= pack.get("num").getAsInt() ? 1 : 0);
                sendToGroup(group, String.valueOf(uid(me)), pack.has("keyword") ? 110 : 106, "redpack_gain", "[红包]", tip);
            }
            answer.diamond_count = num(me, "diamond");
        }
        return answer;
    }

    /** The answer to touching or opening a packet (RedBagResponse). */
    static final class RedPackAnswer {
        int red_status;
        String red_desc;
        String code;
        String desc;
        String red_gain_url;
        JsonObject user;
        int gain;
        int diamond_count;
    }

    /** A custom message of the app ({userAction, content {type, kind, data}}) from user into the group. */
    static void sendToGroup(JsonObject group, String from, int action, String type, String kind, JsonObject data) {
        JsonObject content = new JsonObject();
        content.addProperty("type", type);
        content.addProperty("kind", kind);
        content.add("data", data);
        JsonObject message = new JsonObject();
        message.addProperty("userAction", action);
        message.add("content", content);
        byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
        String imGroup = str(group, "im_group_id");
        ImAdmin.run(im -> im.sendCustomMessage(from, "Group", imGroup, bytes, kind));
    }

    // ---------------------------------------------------------------- quizzes

    private void registerQuiz(StubServer server, Store store) {
        // Joining a quiz puts the user in its IM group ("quiz_<id>"), where the host's messages come.
        server.route("GET", "v1/quiz/join/{quiz_id}", call -> {
            JsonObject me = call.user();
            JsonObject info = new JsonObject();
            JsonObject quiz = quiz(store, call.param("quiz_id"));
            if (me == null) {
                info.addProperty("error_msg", "请先登录");
                return info;
            }
            if (quiz == null) {
                info.addProperty("error_msg", "竞猜不存在");
                return info;
            }
            String imGroup = "quiz_" + str(quiz, "id");
            synchronized (quiz) {
                if (!quiz.has("im_made")) {
                    quiz.addProperty("im_made", true);
                    ImAdmin.run(im -> im.createGroup(imGroup, "AVChatRoom", str(quiz, "content"), QUIZ_HOST));
                }
                JsonObject joined = quiz.has("joined") ? quiz.getAsJsonObject("joined") : new JsonObject();
                quiz.add("joined", joined);
                if (!joined.has(me.get("id").getAsString())) {
                    joined.addProperty(me.get("id").getAsString(), true);
                    String user = me.get("id").getAsString();
                    ImAdmin.run(im -> im.addGroupMember(imGroup, user, false));
                }
            }
            boolean ended = quiz.has("ended") && quiz.get("ended").getAsBoolean();
            info.addProperty("tim_group_id", imGroup);
            info.addProperty("quiz_end", ended);
            info.addProperty("answer_end", ended || quiz.has("answers") && quiz.getAsJsonObject("answers").has(me.get("id").getAsString()));
            info.addProperty("quiz_rank_url", StubServer.get().baseUrl() + "pages/quiz/" + str(quiz, "id") + "/rank");
            info.addProperty("history_url", StubServer.get().baseUrl() + "pages/quiz/" + str(quiz, "id") + "/history");
            JsonObject q = new JsonObject();
            q.addProperty("content", str(quiz, "content"));
            q.addProperty("end_time", str(quiz, "end_time"));
            q.addProperty("rec_red_pac", quiz.has("reward"));
            info.add("quiz_info", q);
            return info;
        });
        server.route("GET", "v1/quiz/quit/{quiz_id}", call -> {
            JsonObject me = call.user();
            JsonObject quiz = quiz(store, call.param("quiz_id"));
            if (me == null || quiz == null) return Reply.error(400, "竞猜不存在");
            if (quiz.has("joined") && quiz.getAsJsonObject("joined").remove(me.get("id").getAsString()) != null) {
                String user = me.get("id").getAsString();
                ImAdmin.run(im -> im.removeGroupMember("quiz_" + str(quiz, "id"), user));
            }
            return new JsonObject();
        });
        // One answer a user; the right one gets a ranking, and the group is told who got it.
        server.route("POST", "v2/quiz/answer/{quiz_id}", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject quiz = quiz(store, call.param("quiz_id"));
            if (quiz == null) return Reply.error(404, "竞猜不存在");
            if (quiz.has("ended") && quiz.get("ended").getAsBoolean()) return Reply.error(400, "竞猜已结束");
            String answer = call.param("answer");
            if (answer == null || answer.trim().isEmpty()) return Reply.error(400, "请输入答案");
            JsonObject result = new JsonObject();
            synchronized (quiz) {
                JsonObject answers = quiz.has("answers") ? quiz.getAsJsonObject("answers") : new JsonObject();
                quiz.add("answers", answers);
                String mine = me.get("id").getAsString();
                if (answers.has(mine)) return Reply.error(400, "你已经答过了");
                boolean right = answer.trim().equals(str(quiz, "answer"));
                int ranking = 0;
                if (right) {
                    for (Map.Entry<String, JsonElement> each : answers.entrySet()) {
                        if (each.getValue().getAsBoolean()) ranking++;
                    }
                    ranking++;
                }
                answers.addProperty(mine, right);
                result.addProperty("name", str(me, "name"));
                result.addProperty("icon_url", str(me, "icon"));
                result.addProperty("vip", num(me, "vip"));
                result.addProperty("desc", right ? "回答正确" : "回答错误，正确答案稍后公布");
                result.addProperty("ranking", right ? String.valueOf(ranking) : "");
                result.addProperty("info", right ? "你是第" + ranking + "个答对的" : "");
                if (right) {
                    JsonObject data = new JsonObject();
                    data.addProperty("user_id", mine);
                    data.addProperty("user_name", str(me, "name"));
                    data.addProperty("content", "第" + ranking + "个答对");
                    data.addProperty("user_color", "#3b5f9a");
                    data.addProperty("content_color", "#f55a45");
                    JsonObject group = new JsonObject();
                    group.addProperty("im_group_id", "quiz_" + str(quiz, "id"));
                    sendToGroup(group, String.valueOf(uid(me)), 103, "quiz_answer", "答对了", data);
                }
            }
            return result;
        });
        // The user's result in a quiz, for its share card: right or wrong, and the place among
        // those who answered right.
        server.route("GET", "v1/quiz/info", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject quiz = quiz(store, call.param("quiz_id"));
            if (quiz == null) return Reply.error(404, "竞猜不存在");
            JsonObject result = new JsonObject();
            synchronized (quiz) {
                JsonObject answers = quiz.has("answers") ? quiz.getAsJsonObject("answers") : new JsonObject();
                String mine = me.get("id").getAsString();
                int ranking = 0;
                for (Map.Entry<String, JsonElement> each : answers.entrySet()) {
                    if (each.getValue().getAsBoolean()) ranking++;
                    if (each.getKey().equals(mine)) break;
                }
                boolean right = answers.has(mine) && answers.get(mine).getAsBoolean();
                result.addProperty("name", str(me, "name"));
                result.addProperty("icon_url", str(me, "icon"));
                result.addProperty("vip", num(me, "vip"));
                result.addProperty("desc", !answers.has(mine) ? "未作答" : right ? "回答正确" : "回答错误");
                result.addProperty("ranking", right ? String.valueOf(ranking) : "");
                result.addProperty("info", right ? "你是第" + ranking + "个答对的" : "");
            }
            return result;
        });
        // The host ends a quiz (operators or tests): the answer is told in the quiz group.
        server.route("POST", "__stub/quiz/{quiz_id}/end", call -> {
            JsonObject quiz = quiz(store, call.param("quiz_id"));
            if (quiz == null) return Reply.error(404, "no quiz " + call.param("quiz_id"));
            quiz.addProperty("ended", true);
            JsonObject data = new JsonObject();
            data.addProperty("quiz_title", "竞猜结束");
            data.addProperty("quiz_content", str(quiz, "content"));
            data.addProperty("quiz_answer", str(quiz, "answer"));
            JsonObject group = new JsonObject();
            group.addProperty("im_group_id", "quiz_" + str(quiz, "id"));
            sendToGroup(group, QUIZ_HOST, 103, "quiz_end", "竞猜结束", data);
            return quiz;
        });
    }

    /** The IM account the quizzes' host messages come from. */
    static final String QUIZ_HOST = "quiz_host";

    private static JsonObject quiz(Store store, String id) {
        for (JsonObject quiz : store.<JsonObject>list("quizzes")) {
            if (str(quiz, "id").equals(id)) return quiz;
        }
        return null;
    }

    // ---------------------------------------------------------------- topics

    private void registerTopics(StubServer server, Store store) {
        server.route("GET", "topic/base_info/list", call -> {
            JsonArray topics = new JsonArray();
            for (JsonObject topic : page(new ArrayList<>(store.<JsonObject>list("topics")), call)) {
                JsonObject item = topic.deepCopy();
                item.addProperty("participant_count", participants(store, topic.get("id").getAsInt()));
                item.add("route", route("help_publish", "topic_id", str(topic, "id")));
                topics.add(item);
            }
            JsonObject answer = new JsonObject();
            answer.add("topics", topics);
            return answer;
        });
        server.route("GET", "topic/{topic_id}/info", call -> {
            JsonObject topic = topic(store, call.intParam("topic_id", -1));
            if (topic == null) return Reply.error(404, "话题不存在");
            JsonObject answer = topic.deepCopy();
            answer.addProperty("participant_count", participants(store, topic.get("id").getAsInt()));
            return answer;
        });
        // Publishing takes a bound phone (401110 otherwise), a title and a text, up to 9 uploaded
        // photos and an optional topic.
        server.route("POST", "content/publish", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            if (!me.has("phone_number")) return Reply.error(401110, "发帖需要先绑定手机号");
            String title = call.param("title");
            String desc = call.param("desc");
            if (title == null || title.trim().isEmpty() || desc == null || desc.trim().isEmpty()) {
                return Reply.error(400, "标题和内容不能为空");
            }
            JsonArray photos = call.jsonObject().has("photos") ? call.jsonObject().getAsJsonArray("photos") : new JsonArray();
            if (photos.size() > 9) return Reply.error(400, "最多9张图片");
            for (JsonElement photo : photos) {
                if (!store.files.containsKey(photo.getAsString())) return Reply.error(400, "图片未上传");
            }
            int topicId = call.intParam("topic_id", 0);
            if (topicId != 0 && topic(store, topicId) == null) return Reply.error(400, "话题不存在");
            JsonObject content = new JsonObject();
            String id = data(store).next();
            content.addProperty("id", Integer.parseInt(id));
            content.addProperty("title", title);
            content.addProperty("user_id", uid(me));
            content.addProperty("topic_id", topicId);
            content.addProperty("created_at", now());
            content.addProperty("show_type", photos.size() == 0 ? 0 : photos.size() == 1 ? 1 : 2);
            JsonArray items = new JsonArray();
            items.add(contentItem("text", desc, null));
            for (JsonElement photo : photos) items.add(contentItem("image", null, photo.getAsString()));
            content.add("content", items);
            content.add("likes", new JsonObject());
            content.addProperty("share_count", 0);
            synchronized (data(store)) {
                data(store).contents.put(id, content);
            }
            JsonObject answer = new JsonObject();
            answer.add("success_route", route("topic_content_detail", "content_id", id));
            answer.addProperty("success_text", "发布成功");
            return answer;
        });
        server.route("GET", "content/{content_id}/detail", call -> {
            JsonObject content = data(store).contents.get(call.param("content_id"));
            if (content == null) return Reply.error(404, "内容不存在或已删除");
            JsonObject me = call.user();
            JsonObject author = store.users.get(content.get("user_id").getAsInt());
            JsonObject publisher = new JsonObject();
            publisher.addProperty("id", content.get("user_id").getAsInt());
            publisher.addProperty("name", author == null ? "" : str(author, "name"));
            publisher.addProperty("icon", author == null ? "" : str(author, "icon"));
            publisher.addProperty("vip", author == null ? 0 : num(author, "vip"));
            JsonObject detail = new JsonObject();
            for (String key : new String[]{"id", "title", "user_id", "topic_id", "created_at", "show_type", "content", "share_count"}) {
                detail.add(key, content.get(key));
            }
            detail.add("publisher", publisher);
            detail.add("user", publisher);
            detail.addProperty("like_count", content.getAsJsonObject("likes").size());
            detail.addProperty("is_like", me != null && content.getAsJsonObject("likes").has(me.get("id").getAsString()) ? 1 : 0);
            detail.addProperty("owner", me != null && uid(me) == content.get("user_id").getAsInt());
            detail.addProperty("comment_count", comments(store, "content", call.param("content_id")).size());
            JsonObject topic = topic(store, content.get("topic_id").getAsInt());
            if (topic != null) detail.add("topic", topic);
            return detail;
        });
        server.route("POST", "content/{content_id}/like", call -> like(store, call, true));
        server.route("POST", "content/{content_id}/un_like", call -> like(store, call, false));
        server.route("POST", "content/{content_id}/delete", call -> {
            JsonObject me = call.user();
            JsonObject content = data(store).contents.get(call.param("content_id"));
            if (content == null) return Reply.error(404, "内容不存在或已删除");
            if (me == null || uid(me) != content.get("user_id").getAsInt()) return Reply.error(403, "只能删除自己的内容");
            data(store).contents.remove(call.param("content_id"));
            return new JsonObject();
        });
        server.route("GET", "user/{user_id}/check_follow_state", call -> {
            JsonObject me = call.user();
            JsonObject answer = new JsonObject();
            answer.addProperty("is_followed", me != null && follows(store, uid(me), call.intParam("user_id", -1)));
            return answer;
        });
    }

    private Object like(Store store, Call call, boolean like) {
        JsonObject me = call.user();
        if (me == null) return Reply.error(401, "请先登录");
        JsonObject content = data(store).contents.get(call.param("content_id"));
        if (content == null) return Reply.error(404, "内容不存在或已删除");
        if (like) {
            content.getAsJsonObject("likes").addProperty(me.get("id").getAsString(), true);
        } else {
            content.getAsJsonObject("likes").remove(me.get("id").getAsString());
        }
        return new JsonObject();
    }

    private static JsonObject topic(Store store, int id) {
        for (JsonObject topic : store.<JsonObject>list("topics")) {
            if (topic.get("id").getAsInt() == id) return topic;
        }
        return null;
    }

    private static int participants(Store store, int topicId) {
        java.util.Set<Integer> users = new java.util.HashSet<>();
        for (JsonObject content : data(store).contents.values()) {
            if (content.get("topic_id").getAsInt() == topicId) users.add(content.get("user_id").getAsInt());
        }
        return users.size();
    }

    // ---------------------------------------------------------------- comments (any kind)

    private void registerComments(StubServer server, Store store) {
        server.route("GET", "v5/{kind}/{id}/comment/tree", call -> {
            List<JsonObject> all = comments(store, call.param("kind"), call.param("id"));
            JsonObject me = call.user();
            List<JsonObject> ordered = new ArrayList<>(all);
            if ("asc".equals(call.param("order"))) java.util.Collections.reverse(ordered);
            String seq = call.param("seq");
            int from = 0;
            if (seq != null) {
                for (int i = 0; i < ordered.size(); i++) if (str(ordered.get(i), "seq").equals(seq)) from = i + 1;
            }
            int length = call.intParam("length", 20);
            JsonArray replies = new JsonArray();
            for (int i = from; i < ordered.size() && replies.size() < length; i++) {
                JsonObject comment = ordered.get(i).deepCopy();
                JsonObject likes = comment.getAsJsonObject("likes");
                comment.addProperty("like_count", likes.size());
                comment.addProperty("liked", me != null && likes.has(me.get("id").getAsString()) ? 1 : 0);
                comment.addProperty("reply_count", comment.getAsJsonArray("replies").size());
                comment.remove("likes");
                replies.add(comment);
            }
            JsonObject allReplies = new JsonObject();
            allReplies.addProperty("title", "全部评论");
            allReplies.addProperty("count", String.valueOf(all.size()));
            allReplies.add("replies", replies);
            JsonObject top = new JsonObject();
            top.addProperty("title", "热门评论");
            top.addProperty("count", "0");
            top.add("replies", new JsonArray());
            JsonObject answer = new JsonObject();
            answer.add("all_replies", allReplies);
            answer.add("top_replies", top);
            return answer;
        });
        server.route("POST", "v4/{kind}/{id}/comment", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            if (!me.has("phone_number")) return Reply.error(401110, "评论需要先绑定手机号");
            String text = call.param("content");
            if (text == null || text.trim().isEmpty()) return Reply.error(400, "评论内容不能为空");
            Data data = data(store);
            String id = data.next();
            JsonObject comment = new JsonObject();
            comment.addProperty("id", id);
            comment.addProperty("union_id", id);
            comment.addProperty("seq", id);
            comment.addProperty("content", text);
            comment.addProperty("created_at", now());
            comment.add("user", simpleUser(me));
            String replyTo = call.param("reply_comment_id");
            synchronized (data) {
                List<JsonObject> list = comments(store, call.param("kind"), call.param("id"));
                if (replyTo == null || replyTo.isEmpty()) {
                    comment.add("likes", new JsonObject());
                    comment.add("replies", new JsonArray());
                    list.add(0, comment);
                } else {
                    JsonObject parent = null;
                    for (JsonObject top : list) {
                        if (str(top, "union_id").equals(replyTo)) parent = top;
                        for (JsonElement reply : top.getAsJsonArray("replies")) {
                            if (str(reply.getAsJsonObject(), "union_id").equals(replyTo)) parent = top;
                        }
                    }
                    if (parent == null) return Reply.error(404, "评论不存在或已删除");
                    JsonObject replyUser = user(store, call.param("reply_user_id"));
                    if (replyUser != null) comment.add("reply_user", simpleUser(replyUser));
                    parent.getAsJsonArray("replies").add(comment);
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("id", id);
            answer.addProperty("union_id", id);
            answer.addProperty("created_at", str(comment, "created_at"));
            return answer;
        });
        server.route("GET", "v4/comment/like/{comment_id}", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject comment = findComment(store, call.param("comment_id"));
            if (comment == null || !comment.has("likes")) return Reply.error(404, "评论不存在或已删除");
            if ("unlike".equals(call.param("option"))) {
                comment.getAsJsonObject("likes").remove(me.get("id").getAsString());
            } else {
                comment.getAsJsonObject("likes").addProperty(me.get("id").getAsString(), true);
            }
            return new JsonObject();
        });
        server.route("GET", "v4/comment/delete/{comment_id}", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            Data data = data(store);
            synchronized (data) {
                for (List<JsonObject> list : data.comments.values()) {
                    for (int i = 0; i < list.size(); i++) {
                        JsonObject top = list.get(i);
                        if (str(top, "union_id").equals(call.param("comment_id"))) {
                            if (!own(top, me)) return Reply.error(403, "只能删除自己的评论");
                            list.remove(i);
                            return new JsonObject();
                        }
                        JsonArray replies = top.getAsJsonArray("replies");
                        for (int j = 0; j < replies.size(); j++) {
                            if (str(replies.get(j).getAsJsonObject(), "union_id").equals(call.param("comment_id"))) {
                                if (!own(replies.get(j).getAsJsonObject(), me)) return Reply.error(403, "只能删除自己的评论");
                                replies.remove(j);
                                return new JsonObject();
                            }
                        }
                    }
                }
            }
            return Reply.error(404, "评论不存在或已删除");
        });
    }

    private static boolean own(JsonObject comment, JsonObject me) {
        return comment.getAsJsonObject("user").get("id").getAsString().equals(me.get("id").getAsString());
    }

    private static List<JsonObject> comments(Store store, String kind, String id) {
        Data data = data(store);
        synchronized (data) {
            return data.comments.computeIfAbsent(kind + "/" + id, k -> new ArrayList<>());
        }
    }

    private static JsonObject findComment(Store store, String unionId) {
        Data data = data(store);
        synchronized (data) {
            for (List<JsonObject> list : data.comments.values()) {
                for (JsonObject top : list) {
                    if (str(top, "union_id").equals(unionId)) return top;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    static List<JsonObject> groups(Store store) {
        Data data = data(store);
        synchronized (data) {
            return new ArrayList<>(data.groups.values());
        }
    }

    /** A group by its id or its IM group id. */
    static JsonObject group(Store store, String id) {
        if (id == null) return null;
        for (JsonObject group : groups(store)) {
            if (id.equals(str(group, "id")) || id.equals(str(group, "im_group_id"))) return group;
        }
        return null;
    }

    static Map<Integer, Integer> members(JsonObject group) {
        Map<Integer, Integer> members = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : group.getAsJsonObject("members").entrySet()) {
            members.put(Integer.parseInt(e.getKey()), e.getValue().getAsInt());
        }
        return members;
    }

    static int role(JsonObject group, JsonObject user) {
        if (group == null || user == null) return WATCHER;
        Integer role = members(group).get(uid(user));
        return role == null ? WATCHER : role;
    }

    public static void addMember(JsonObject group, int user, int role) {
        synchronized (group) {
            group.getAsJsonObject("members").addProperty(String.valueOf(user), role);
        }
        ImAdmin.run(im -> im.addGroupMember(str(group, "im_group_id"), String.valueOf(user), role == MANAGER));
    }

    static void removeMember(JsonObject group, int user) {
        synchronized (group) {
            group.getAsJsonObject("members").remove(String.valueOf(user));
        }
        ImAdmin.run(im -> im.removeGroupMember(str(group, "im_group_id"), String.valueOf(user)));
    }

    private static List<JsonObject> announces(Store store, String groupId) {
        List<JsonObject> list = new ArrayList<>();
        Data data = data(store);
        synchronized (data) {
            for (JsonObject announce : data.announces.values()) {
                if (groupId.equals(str(announce, "group_id"))) list.add(0, announce);
            }
        }
        return list;
    }

    private static List<JsonObject> works(JsonObject group) {
        List<JsonObject> list = new ArrayList<>();
        if (group.has("works")) {
            for (JsonElement work : group.getAsJsonArray("works")) list.add(0, work.getAsJsonObject());
        }
        return list;
    }

    private static JsonObject contentItem(String type, String text, String image) {
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        if (text != null) item.addProperty("content", text);
        if (image != null) {
            item.addProperty("img_path", image);
            item.addProperty("thumb_img_path", image);
        }
        return item;
    }

    static JsonObject user(Store store, String id) {
        try {
            return id == null ? null : store.users.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int uid(JsonObject user) {
        return user.get("id").getAsInt();
    }

    static boolean follows(Store store, int follower, int followed) {
        return store.follows.containsKey(follower + ":" + followed);
    }

    static JsonObject simpleUser(JsonObject user) {
        JsonObject simple = new JsonObject();
        if (user == null) return simple;
        simple.addProperty("id", user.get("id").getAsString());
        simple.addProperty("name", str(user, "name"));
        simple.addProperty("icon", str(user, "icon"));
        simple.addProperty("gender", str(user, "gender"));
        simple.addProperty("vip", str(user, "vip"));
        return simple;
    }

    /** A route the app's UnifyJumpHandler opens: {type: open, page, data: {key: value}}. */
    static JsonObject route(String page, String key, String value) {
        JsonObject data = new JsonObject();
        data.addProperty(key, value);
        JsonObject route = new JsonObject();
        route.addProperty("type", "open");
        route.addProperty("page", page);
        route.add("data", data);
        return route;
    }

    private static List<JsonObject> page(List<JsonObject> list, Call call) {
        int start = Math.max(0, call.intParam("start", 0));
        int length = call.intParam("length", 20);
        return list.subList(Math.min(start, list.size()), Math.min(list.size(), start + Math.max(0, length)));
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject item : list) array.add(item);
        return array;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static int num(JsonObject o, String key) {
        try {
            return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
}
