package cn.galvivo.stub.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * What the API server stand-in holds, in memory only: the devices that registered, the users and
 * their sessions, the SMS codes it sent, the files uploaded to it, the config it gives clients,
 * and collections other route files keep under their own names (bucket).
 */
public final class Store {
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextId = new AtomicInteger(10001);

    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    public final Map<Integer, JsonObject> users = new ConcurrentHashMap<>();
    /** atk -> user id */
    public final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    /** phone -> the last SMS code sent to it */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** register token -> phone */
    public final Map<String, String> phoneTokens = new ConcurrentHashMap<>();
    /** file path -> content */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** file path -> upload signature issued for it */
    public final Map<String, String> uploadSigns = new ConcurrentHashMap<>();
    /** "follower:followed" pairs */
    public final Map<String, Boolean> follows = new ConcurrentHashMap<>();
    /** the config answered to config/any (Settings keys); empty until something is put in */
    public final JsonObject config = new JsonObject();
    private final Map<String, Object> buckets = new ConcurrentHashMap<>();

    public int newId() {
        return nextId.getAndIncrement();
    }

    public String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A fresh six-digit SMS code for the phone; it replaces the one sent before.
     */
    public String newSmsCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        return code;
    }

    public JsonObject userByAtk(String atk) {
        Integer id = atk == null ? null : sessions.get(atk);
        return id == null ? null : users.get(id);
    }

    public JsonObject userByPhone(String phone) {
        for (JsonObject user : users.values()) {
            if (user.has("phone_number") && user.get("phone_number").getAsString().equals(phone)) return user;
        }
        return null;
    }

    /**
     * Creates a user with this name, registered today, and opens a session for it (its atk is in the user object).
     */
    public JsonObject newUser(String name, String phone) {
        JsonObject user = new JsonObject();
        int id = newId();
        user.addProperty("id", id);
        user.addProperty("name", name);
        if (phone != null) user.addProperty("phone_number", phone);
        user.addProperty("icon", "users/default/logo.png");
        user.addProperty("vip", "0");
        user.addProperty("followers_count", 0);
        user.addProperty("followings_count", 0);
        user.addProperty("registration_time", java.time.LocalDate.now().toString());
        users.put(id, user);
        return user;
    }

    /**
     * A new session (access token) for the user.
     */
    public String login(JsonObject user) {
        String atk = newToken();
        sessions.put(atk, user.get("id").getAsInt());
        user.addProperty("atk", atk);
        return atk;
    }

    /**
     * A collection a route file keeps for itself, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T> T bucket(String name, Supplier<T> creator) {
        return (T) buckets.computeIfAbsent(name, k -> creator.get());
    }

    public <T> List<T> list(String name) {
        return bucket(name, () -> java.util.Collections.synchronizedList(new ArrayList<T>()));
    }

    void clear() {
        devices.clear();
        users.clear();
        sessions.clear();
        smsCodes.clear();
        phoneTokens.clear();
        files.clear();
        uploadSigns.clear();
        follows.clear();
        for (String key : new ArrayList<>(config.keySet())) config.remove(key);
        buckets.clear();
    }
}
