package cn.galvivo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

/**
 * Endpoints of the API server stand-in: device registration and config, phone login (the
 * SMS code is made here and read back through /__stub/sms), users, sessions and follows, upload
 * signatures and uploads, the CDN that serves what was uploaded, the stats sink (StatSender's
 * events are kept in "app_collect") and the clipboard invites devices report at start.
 */
public class AccountRoutes implements Routes {

    @Override
    public void register(StubServer server) {
        Store store = server.store();

        server.route("POST", "device/register", call -> {
            String udid = udid(call);
            if (udid == null) return Reply.error(400, "udid missing");
            JsonObject device = deviceOf(store, udid);
            for (Map.Entry<String, String> e : call.form.entrySet()) device.addProperty(e.getKey(), e.getValue());
            return device;
        });
        server.route("POST", "device/prompt_settings", call -> {
            String udid = udid(call);
            if (udid == null) return Reply.error(400, "udid missing");
            JsonObject device = deviceOf(store, udid);
            device.addProperty("push_enabled", call.intParam("push_enabled", 0) == 1);
            return device;
        });
        server.route("POST", "config/any", call -> {
            JsonObject config = store.config.deepCopy();
            addDefault(config, "socket_address", server.socketUrl());
            addDefault(config, "cdn_url", server.baseUrl() + "cdn");
            addDefault(config, "bj_cdn_url", server.baseUrl() + "cdn");
            addDefault(config, "stats_domain", server.baseUrl() + "stats");
            return config;
        });
        // The update the server offers: the config's "app_update" (POST /__stub/config), with its
        // version_code, version, upgrade_url, apk_md5, upgrade ("recommended" or "forced") and intro.
        server.route("GET", "app/version", call -> {
            JsonObject data = store.config.has("app_update") ? store.config.getAsJsonObject("app_update").deepCopy() : new JsonObject();
            int latest = data.has("version_code") ? data.get("version_code").getAsInt() : 0;
            data.addProperty("has_new", latest > call.intParam("version_code", Integer.MAX_VALUE));
            return data;
        });
        for (String path : new String[]{"push/bind", "crash/report", "log/report", "user/location"}) {
            final String name = path;
            server.route("POST", path, call -> {
                JsonObject entry = call.form.isEmpty() ? call.jsonObject() : toJson(call.form);
                entry.add("client", call.clientInfo());
                store.<JsonObject>list(name).add(entry);
                return null;
            });
        }
        server.route("*", "stats/**", call -> Reply.raw(200, "image/gif", new byte[0]));
        // StatSender's events (event_id and the like, as query parameters), kept in "app_collect".
        server.route("GET", "stats/app_collect", call -> {
            JsonObject event = toJson(call.query);
            event.add("client", call.clientInfo());
            store.<JsonObject>list("app_collect").add(event);
            return new JsonObject();
        });
        // The invite a device found on its clipboard at start ({"users": [{"id", "platform"}]}),
        // kept in "clipboard_invites" with the device's client info.
        server.route("POST", "clipboard/upload", call -> {
            JsonObject invite = call.jsonObject();
            if (!invite.has("users") || !invite.get("users").isJsonArray()) return Reply.error(400, "users missing");
            invite.add("client", call.clientInfo());
            store.<JsonObject>list("clipboard_invites").add(invite);
            return new JsonObject();
        });
        // The ad videos to show at start: those put into the "ad_videos" list (POST /__stub/list/ad_videos).
        server.route("GET", "ad/videos", call -> store.<JsonElement>list("ad_videos"));

        // Phone login: a code is sent (kept in the store), checked, and exchanged for a session.
        server.route("POST", "auth/phone/code", call -> {
            String phone = call.param("phone");
            if ("verify".equals(call.param("type"))) {
                // A check of the logged-in user's own number: the code goes to the phone bound to it.
                phone = ownPhone(call);
                if (phone == null) return Reply.error(400, "请先绑定手机号");
            }
            if (phone == null || phone.length() != 11) return Reply.error(400, "手机号格式不正确");
            if ("register".equals(call.param("type")) && store.userByPhone(phone) != null) {
                return Reply.error(401001, "手机号已注册");
            }
            String code = store.newSmsCode(phone);
            // The login_register screens (types "..._v3") take a four-digit code.
            if (String.valueOf(call.param("type")).endsWith("_v3")) store.smsCodes.put(phone, code.substring(2));
            JsonObject data = new JsonObject();
            data.addProperty("expire", "60");
            // Where the code went, with the middle digits hidden.
            data.addProperty("phone", phone.substring(0, 3) + "****" + phone.substring(7));
            return data;
        });
        server.route("POST", "auth/phone/verify", call -> {
            String phone = "verify".equals(call.param("type")) ? ownPhone(call) : call.param("phone");
            if (!codeMatches(store, phone, call.param("code"))) return Reply.error(400, "验证码错误");
            String token = store.newToken();
            store.phoneTokens.put(token, phone);
            JsonObject data = new JsonObject();
            data.addProperty("token", token);
            return data;
        });
        server.route("GET", "user/check_phone_usable/{phone}/{code}", call -> {
            String phone = call.param("phone");
            if (!codeMatches(store, phone, call.param("code"))) return Reply.error(400, "验证码错误");
            JsonObject holder = store.userByPhone(phone);
            JsonObject me = call.user();
            if (holder != null && (me == null || !holder.get("id").equals(me.get("id")))) {
                return Reply.error(401001, "该手机号已绑定其他账号，继续绑定将解除原账号与它的绑定");
            }
            return new JsonObject();
        });
        server.route("POST", "auth/phone/password", call -> {
            String phone = call.param("phone");
            if (phone == null || !phone.equals(store.phoneTokens.get(String.valueOf(call.param("token"))))) {
                return Reply.error(400, "验证已过期，请重新获取验证码");
            }
            passwords(store).put(phone, call.param("password"));
            return null;
        });
        server.route("POST", "auth/phone/register", call -> {
            String phone = call.param("phone");
            if (phone == null || !phone.equals(store.phoneTokens.remove(String.valueOf(call.param("token"))))) {
                return Reply.error(400, "验证已过期，请重新获取验证码");
            }
            JsonObject user = store.userByPhone(phone);
            if (user == null) user = store.newUser(defaultName(phone), phone);
            passwords(store).put(phone, call.param("password"));
            return session(store, user);
        });
        server.route("POST", "auth/phone/login", call -> {
            String phone = call.param("phone");
            JsonObject user = phone == null ? null : store.userByPhone(phone);
            String password = phone == null ? null : passwords(store).get(phone);
            if (user == null || password == null || !password.equals(call.param("password"))) {
                return Reply.error(403, "手机号或密码错误");
            }
            return session(store, user);
        });
        server.route("POST", "auth/phone/token_login", call -> {
            String phone = call.param("phone");
            if (phone == null || !phone.equals(store.phoneTokens.remove(String.valueOf(call.param("token"))))) {
                return Reply.error(400, "验证已过期，请重新获取验证码");
            }
            JsonObject user = store.userByPhone(phone);
            return session(store, user != null ? user : store.newUser(defaultName(phone), phone));
        });
        server.route("POST", "auth/bind", call -> {
            String token = call.param("type");
            if (token != null && store.phoneTokens.containsKey(token)) return bindChecked(store, call, token);
            String phone = call.param("username");
            if (!codeMatches(store, phone, call.param("credential"))) return Reply.error(400, "验证码错误");
            store.smsCodes.remove(phone);
            JsonObject user = store.userByPhone(phone);
            return session(store, user != null ? user : store.newUser(defaultName(phone), phone));
        });
        server.route("POST", "auth/social", call -> {
            String openId = call.param("open_id");
            if (openId == null) return Reply.error(400, "open_id missing");
            JsonObject user = null;
            for (JsonObject u : store.users.values()) {
                if (u.has("open_id") && u.get("open_id").getAsString().equals(openId)) user = u;
            }
            if (user == null) {
                user = store.newUser(call.param("platform") + "用户", null);
                user.addProperty("open_id", openId);
                user.addProperty("platform", call.param("platform"));
                if (call.param("gender") != null) user.addProperty("gender", call.param("gender"));
            }
            JsonObject data = session(store, user);
            data.addProperty("need_bind_phone", !user.has("phone_number"));
            return data;
        });
        server.route("POST", "auth/logout", call -> {
            String atk = call.clientInfo().has("atk") ? call.clientInfo().get("atk").getAsString() : null;
            if (atk != null) store.sessions.remove(atk);
            return "ok";
        });

        // Users and follows.
        server.route("POST", "user/update", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            for (String key : new String[]{"name", "icon"}) {
                if (call.param(key) != null) me.addProperty(key, call.param(key));
            }
            return publicUser(store, me, me);
        });
        server.route("GET", "user/{user_id}/info", call -> {
            JsonObject user = userById(store, call.param("user_id"));
            if (user == null) return Reply.error(404, "用户不存在");
            JsonObject json = publicUser(store, user, call.user());
            if (call.param("host_id") != null) {
                // in a host's room: whether the user is one of the host's managers, or muted there
                LiveRoomRoutes.Data live = LiveRoomRoutes.data(store);
                json.addProperty("live_manager", live.managers.contains(call.param("host_id") + ":" + user.get("id")) ? 1 : 0);
                boolean muted = false;
                for (LiveRoomRoutes.Room room : new java.util.ArrayList<>(live.rooms.values())) {
                    if (String.valueOf(room.hostId).equals(call.param("host_id"))) muted |= live.mutes.contains(room.id + ":" + user.get("id"));
                }
                json.addProperty("live_mute", muted);
            }
            if (user == call.user()) {
                // The entries of the user's own "mine" page, as set in the config (POST /__stub/config).
                for (String key : new String[]{"grid_items", "list_items", "banners"}) {
                    if (store.config.has(key)) json.add(key, store.config.get(key));
                }
            }
            return json;
        });
        server.route("POST", "user/{user_id}/follow", call -> follow(store, call, true));
        server.route("POST", "user/{user_id}/unfollow", call -> follow(store, call, false));

        // Uploads: a signature per path, then the file itself, which the CDN serves from then on.
        server.route("POST", "upload/signs", call -> {
            JsonArray signs = new JsonArray();
            JsonElement files = call.jsonObject().get("files");
            if (files == null || !files.isJsonArray()) return Reply.error(400, "files missing");
            for (JsonElement file : files.getAsJsonArray()) {
                String path = file.getAsJsonObject().get("path").getAsString();
                String sign = store.newToken();
                store.uploadSigns.put(path, sign);
                JsonObject entry = new JsonObject();
                entry.addProperty("path", path);
                entry.addProperty("sign", sign);
                entry.addProperty("terminal", "qiniu");
                signs.add(entry);
            }
            JsonObject data = new JsonObject();
            data.add("signs", signs);
            return data;
        });
        server.route("PUT", "upload/**", call -> {
            String path = call.param("path");
            String sign = store.uploadSigns.get(path);
            if (sign == null || !sign.equals(call.headers.get("sign"))) {
                return Reply.raw(403, "text/plain", "no valid signature".getBytes(StandardCharsets.UTF_8));
            }
            store.files.put(path, call.body);
            return Reply.raw(200, "text/plain", new byte[0]);
        });
        // The web pages the app opens on the API host (the help and rule pages, the agreement, the
        // score list): the page the server holds under that path (store.files), else none.
        for (String pages : new String[]{"help/**", "pages/**", "score/**"}) {
            server.route("GET", pages, call -> {
                byte[] page = store.files.get(call.path);
                return page == null ? Reply.raw(404, "text/html; charset=UTF-8", new byte[0])
                        : Reply.raw(200, "text/html; charset=UTF-8", page);
            });
        }
        server.route("GET", "cdn/**", call -> {
            byte[] file = store.files.get(call.param("path"));
            if (file == null) return Reply.raw(404, "text/plain", new byte[0]);
            if (call.query.containsKey("qhash/md5")) {
                JsonObject hash = new JsonObject();
                hash.addProperty("hash", md5(file));
                hash.addProperty("fsize", file.length);
                return Reply.json(hash);
            }
            return Reply.raw(200, "application/octet-stream", file);
        });
    }

    /**
     * Follows (or unfollows) the user for the logged-in one; the answer's follow_state is 1, 2
     * when they follow each other, 0 after unfollowing.
     */
    private static Object follow(Store store, Call call, boolean follow) {
        JsonObject me = call.user();
        if (me == null) return Reply.error(401, "请先登录");
        JsonObject target = userById(store, call.param("user_id"));
        if (target == null) return Reply.error(404, "用户不存在");
        String key = me.get("id").getAsInt() + ":" + target.get("id").getAsInt();
        if (follow) {
            store.follows.put(key, Boolean.TRUE);
        } else {
            store.follows.remove(key);
        }
        JsonObject data = new JsonObject();
        data.addProperty("follow_state", followState(store, me, target));
        return data;
    }

    private static int followState(Store store, JsonObject me, JsonObject other) {
        if (me == null) return 0;
        int a = me.get("id").getAsInt(), b = other.get("id").getAsInt();
        boolean following = store.follows.containsKey(a + ":" + b);
        boolean followed = store.follows.containsKey(b + ":" + a);
        return following ? (followed ? 2 : 1) : 0;
    }

    /**
     * The user as others see it: without its session, with its follow counts and, for the asking
     * user, the follow state.
     */
    static JsonObject publicUser(Store store, JsonObject user, JsonObject asking) {
        JsonObject json = user.deepCopy();
        json.remove("atk");
        int id = user.get("id").getAsInt();
        int followers = 0, followings = 0;
        for (String key : store.follows.keySet()) {
            if (key.endsWith(":" + id)) followers++;
            if (key.startsWith(id + ":")) followings++;
        }
        json.addProperty("followers_count", followers);
        json.addProperty("followings_count", followings);
        json.addProperty("follow_state", followState(store, asking, user));
        return json;
    }

    /**
     * A bind after an SMS check (BindPhoneActivity, VerifyPhoneNumActivity): "username" is the
     * account, "credential" its platform, "type" the token auth/phone/verify gave for the checked
     * phone, "key" the union id. A phone is bound to the logged-in user (taken from a user that
     * held it) or, with nobody logged in, logs its user in; another platform's account is bound to
     * the logged-in user whose own phone was checked.
     */
    private static Object bindChecked(Store store, Call call, String token) {
        String account = call.param("username");
        String checked = store.phoneTokens.get(token);
        JsonObject me = call.user();
        if ("phone".equals(call.param("credential"))) {
            if (!checked.equals(account)) return Reply.error(400, "验证已过期，请重新获取验证码");
            store.phoneTokens.remove(token);
            JsonObject holder = store.userByPhone(account);
            if (me == null) return session(store, holder != null ? holder : store.newUser(defaultName(account), account));
            if (holder != null && holder != me) holder.remove("phone_number");
            me.addProperty("phone_number", account);
            return session(store, me);
        }
        if (me == null) return Reply.error(401, "请先登录");
        if (!checked.equals(ownPhone(call))) return Reply.error(400, "验证已过期，请重新获取验证码");
        store.phoneTokens.remove(token);
        for (JsonObject user : store.users.values()) {
            if (user != me && user.has("open_id") && user.get("open_id").getAsString().equals(account)) user.remove("open_id");
        }
        me.addProperty("open_id", account);
        me.addProperty("platform", call.param("credential"));
        return session(store, me);
    }

    /**
     * The phone bound to the logged-in user, or null.
     */
    private static String ownPhone(Call call) {
        JsonObject me = call.user();
        return me != null && me.has("phone_number") ? me.get("phone_number").getAsString() : null;
    }

    private static JsonObject session(Store store, JsonObject user) {
        String atk = store.login(user);
        JsonObject data = new JsonObject();
        data.add("user", publicUser(store, user, user));
        data.addProperty("atk", atk);
        return data;
    }

    private static JsonObject userById(Store store, String id) {
        try {
            return id == null ? null : store.users.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean codeMatches(Store store, String phone, String code) {
        return phone != null && code != null && code.equals(store.smsCodes.get(phone));
    }

    private static Map<String, String> passwords(Store store) {
        return store.bucket("passwords", java.util.concurrent.ConcurrentHashMap::new);
    }

    private static String defaultName(String phone) {
        return "用户" + phone.substring(Math.max(0, phone.length() - 4));
    }

    private static String udid(Call call) {
        String udid = call.param("udid");
        if (udid == null && call.clientInfo().has("udid")) udid = call.clientInfo().get("udid").getAsString();
        return udid;
    }

    private static JsonObject deviceOf(Store store, String udid) {
        return store.devices.computeIfAbsent(udid, k -> {
            JsonObject device = new JsonObject();
            device.addProperty("udid", k);
            return device;
        });
    }

    private static void addDefault(JsonObject json, String key, String value) {
        if (!json.has(key)) json.addProperty(key, value);
    }

    private static JsonObject toJson(Map<String, String> map) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> e : map.entrySet()) json.addProperty(e.getKey(), e.getValue());
        return json;
    }

    private static String md5(byte[] data) throws NoSuchAlgorithmException {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
