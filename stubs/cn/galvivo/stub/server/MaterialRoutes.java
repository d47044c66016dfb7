package cn.galvivo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Endpoints of the API server stand-in: the material library of the short-film editor.
 * It answers from the lists put into the store:
 * "material_cats" (each {id, name, logo_url or logo_path, parent_id for a sub-category, more: true for the
 * sub-categories shown under "更多"}), "materials" (each as the server gives a material: id, code, name,
 * cat_id, logo_url, logo_path, mp4_path, mp4_etag, hd_mp4_path, hd_mp4_etag, duration...; mp4_url
 * and hd_mp4_url point at the stand-in's CDN when not given) and "material_hot_words" (strings).
 * Favourites are kept per user. A video's materials are those whose video_id (made of) or
 * refer_video_id (borrowed) names it.
 */
public class MaterialRoutes implements Routes {

    @Override
    public void register(StubServer server) {
        final Store store = server.store();
        // Later routes win: the category list comes first so the named lists below take precedence.
        server.route("GET", "material_v2/{cat_id}/list", call -> page(server, call, inCat(store, call.param("cat_id"), true)));

        server.route("GET", "material_v3/parent_cats", call -> {
            JsonObject data = new JsonObject();
            data.add("hot_list", hotWords(store));
            JsonArray cats = new JsonArray();
            for (JsonObject cat : cats(store)) {
                if (!cat.has("parent_id")) cats.add(withLogo(server, cat));
            }
            data.add("cat_list", cats);
            return data;
        });
        server.route("GET", "material_v3/{parent_id}/sub_cats", call -> {
            JsonArray main = new JsonArray();
            JsonArray more = new JsonArray();
            for (JsonObject cat : cats(store)) {
                if (cat.has("parent_id") && call.param("parent_id").equals(cat.get("parent_id").getAsString())) {
                    (cat.has("more") && cat.get("more").getAsBoolean() ? more : main).add(cat);
                }
            }
            JsonObject data = new JsonObject();
            data.add("cat_list", main);
            data.add("more_cat_list", more);
            return data;
        });
        server.route("GET", "material_v3/{cat_id}/list", call -> page(server, call, inCat(store, call.param("cat_id"), false)));
        server.route("GET", "material_v2/recommend_text/list", call -> {
            JsonObject data = new JsonObject();
            data.add("text_list", hotWords(store));
            return data;
        });
        server.route("GET", "material_v2/search_result/list", call -> {
            String word = call.param("w");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject material : materials(store)) {
                if (word != null && !word.isEmpty() && material.get("name").getAsString().contains(word)) found.add(material);
            }
            return page(server, call, found);
        });
        server.route("GET", "material_v2/fav/list", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            Set<String> favs = favs(store, me);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject material : materials(store)) {
                if (favs.contains(material.get("id").getAsString())) found.add(material);
            }
            return page(server, call, found);
        });
        server.route("GET", "material_v2/list", call -> page(server, call, materials(store)));
        server.route("GET", "material_v2/{id}/fav", call -> fav(store, call, true));
        server.route("GET", "material_v2/{id}/unfav", call -> fav(store, call, false));
        registerScenesAndFavs(server, store);
        // The materials a video was made of ("video_id") and those it borrowed ("refer_video_id").
        server.route("GET", "video/{video_id}/materials", call -> {
            JsonArray self = new JsonArray();
            JsonArray refer = new JsonArray();
            for (JsonObject material : materials(store)) {
                if (call.param("video_id").equals(string(material, "video_id"))) self.add(material);
                if (call.param("video_id").equals(string(material, "refer_video_id"))) refer.add(material);
            }
            JsonObject data = new JsonObject();
            data.add("self", self);
            data.add("refer", refer);
            return data;
        });
    }

    /**
     * The scene search (the search screen's materials tab, and a material's tags) and the works a
     * user keeps as favourites (MyFavsActivity): a work of the "videos" list faved with
     * video/{id}/fav joins its user's "video_favs" ({user_id, video_id, seq}), newest first, and
     * leaves it when deleted from the list.
     */
    private void registerScenesAndFavs(StubServer server, Store store) {
        // The materials whose name holds the word (w), of a category (cat_id) and its
        // sub-categories when one is given; "page" is how many were shown already.
        server.route("GET", "search/scenes", call -> search(server, store, call, call.intParam("page", 0)));
        // The same search from a material's tag (SearchMaterialActivity): the word is in the name
        // or is one of its tags; "start" is how many were shown already.
        server.route("GET", "search/materials", call -> search(server, store, call, call.intParam("start", 0)));
        server.route("*", "video/{video_id}/fav", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject video = StoryAndDramaRoutes.video(store, call.param("video_id"));
            if (video == null) return Reply.error(404, "作品不存在");
            boolean faved = "1".equals(call.param("faved"));
            List<JsonObject> all = store.list("video_favs");
            synchronized (all) {
                JsonObject kept = null;
                for (JsonObject fav : all) {
                    if (fav.get("user_id").equals(me.get("id")) && fav.get("video_id").equals(video.get("id"))) kept = fav;
                }
                if (faved && kept == null) {
                    JsonObject fav = new JsonObject();
                    fav.add("user_id", me.get("id"));
                    fav.add("video_id", video.get("id"));
                    fav.addProperty("seq", store.newId());
                    all.add(fav);
                } else if (!faved && kept != null) {
                    all.remove(kept);
                }
                int count = 0;
                for (JsonObject fav : all) {
                    if (fav.get("video_id").equals(video.get("id"))) count++;
                }
                video.addProperty("fav_count", count);
                JsonObject answer = new JsonObject();
                answer.addProperty("fav_count", count);
                answer.addProperty("faved", faved);
                return answer;
            }
        });
        // The works chosen in the favourites list (ids, place "my_fav") leave the user's favourites.
        server.route("POST", "video/order", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            if (!"my_fav".equals(call.param("place"))) return Reply.error(400, "未知的列表");
            JsonElement ids = call.jsonObject().get("ids");
            if (ids == null || !ids.isJsonArray()) return Reply.error(400, "ids missing");
            List<JsonObject> all = store.list("video_favs");
            synchronized (all) {
                for (JsonElement id : ids.getAsJsonArray()) {
                    JsonObject video = StoryAndDramaRoutes.video(store, id.getAsString());
                    all.removeIf(fav -> fav.get("user_id").equals(me.get("id")) && fav.get("video_id").getAsString().equals(id.getAsString()));
                    if (video == null) continue;
                    int count = 0;
                    for (JsonObject fav : all) {
                        if (fav.get("video_id").equals(video.get("id"))) count++;
                    }
                    video.addProperty("fav_count", count);
                }
            }
            return new JsonObject();
        });
        // A user's favourite works, newest first, paged by seq (the last one shown).
        server.route("GET", "user/{user_id}/materials", call -> {
            int before = call.intParam("seq", Integer.MAX_VALUE);
            int length = call.intParam("length", 20);
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject fav : snapshot(store.<JsonObject>list("video_favs"))) {
                if (fav.get("user_id").getAsString().equals(call.param("user_id")) && fav.get("seq").getAsInt() < before) mine.add(fav);
            }
            mine.sort((a, b) -> Integer.compare(b.get("seq").getAsInt(), a.get("seq").getAsInt()));
            JsonArray list = new JsonArray();
            for (JsonObject fav : mine) {
                if (list.size() >= length) break;
                JsonObject video = StoryAndDramaRoutes.video(store, fav.get("video_id").getAsString());
                if (video == null) continue;
                JsonObject work = video.deepCopy();
                for (String kind : new String[]{"logo", "mp4"}) {
                    if (!work.has(kind + "_url") && work.has(kind + "_path")) {
                        work.addProperty(kind + "_url", server.baseUrl() + "cdn/" + work.get(kind + "_path").getAsString());
                    }
                }
                work.addProperty("faved", true);
                JsonObject owner = store.users.get(video.get("user_id").getAsInt());
                if (owner != null) work.add("user", AccountRoutes.publicUser(store, owner, call.user()));
                JsonObject item = new JsonObject();
                item.addProperty("seq", fav.get("seq").getAsString());
                item.add("video", work);
                list.add(item);
            }
            return list;
        });
    }

    private static JsonArray search(StubServer server, Store store, Call call, int from) {
        String word = call.param("w") == null ? "" : call.param("w").trim();
        List<JsonObject> found = new ArrayList<>();
        List<JsonObject> candidates = call.param("cat_id") == null ? materials(store) : inCat(store, call.param("cat_id"), true);
        for (JsonObject material : candidates) {
            boolean tagged = material.has("tags") && material.get("tags").isJsonArray() && material.getAsJsonArray("tags").contains(new com.google.gson.JsonPrimitive(word));
            if (string(material, "name") != null && string(material, "name").contains(word) || tagged) found.add(material);
        }
        JsonObject me = call.user();
        Set<String> favs = me == null ? Collections.<String>emptySet() : favs(store, me);
        int start = Math.max(0, from);
        int length = call.intParam("length", 20);
        JsonArray list = new JsonArray();
        for (int i = start; i < found.size() && list.size() < length; i++) {
            JsonObject material = found.get(i).deepCopy();
            material.addProperty("faved", favs.contains(material.get("id").getAsString()));
            for (String kind : new String[]{"logo", "mp4", "hd_mp4"}) {
                if (!material.has(kind + "_url") && material.has(kind + "_path")) {
                    material.addProperty(kind + "_url", server.baseUrl() + "cdn/" + material.get(kind + "_path").getAsString());
                }
            }
            list.add(material);
        }
        return list;
    }

    /**
     * A category as the app reads it: its logo_url (MaterialParentCatItemBean needs one) given, or
     * its logo_path on the CDN, or empty for a category without a logo.
     */
    private static JsonObject withLogo(StubServer server, JsonObject cat) {
        if (cat.has("logo_url")) return cat;
        JsonObject copy = cat.deepCopy();
        String path = string(cat, "logo_path");
        copy.addProperty("logo_url", path == null ? "" : server.baseUrl() + "cdn/" + path);
        return copy;
    }

    private static void rename(JsonObject object, String from, String to) {
        if (object.has(from)) object.add(to, object.remove(from));
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static List<JsonObject> cats(Store store) {
        return snapshot(store.<JsonObject>list("material_cats"));
    }

    private static List<JsonObject> materials(Store store) {
        return snapshot(store.<JsonObject>list("materials"));
    }

    private static <T> List<T> snapshot(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static JsonArray hotWords(Store store) {
        JsonArray words = new JsonArray();
        for (JsonElement word : snapshot(store.<JsonElement>list("material_hot_words"))) words.add(word);
        return words;
    }

    private static Set<String> favs(Store store, JsonObject user) {
        Map<String, Set<String>> all = store.bucket("material_favs", ConcurrentHashMap::new);
        return all.computeIfAbsent(user.get("id").getAsString(), k -> Collections.synchronizedSet(new HashSet<>()));
    }

    /**
     * The materials of a category; with subCats, also those of its sub-categories.
     */
    private static List<JsonObject> inCat(Store store, String catId, boolean subCats) {
        Set<String> ids = new HashSet<>();
        ids.add(catId);
        if (subCats) {
            for (JsonObject cat : cats(store)) {
                if (cat.has("parent_id") && catId.equals(cat.get("parent_id").getAsString())) ids.add(cat.get("id").getAsString());
            }
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject material : materials(store)) {
            if (material.has("cat_id") && ids.contains(material.get("cat_id").getAsString())) found.add(material);
        }
        return found;
    }

    private static Object fav(Store store, Call call, boolean fav) {
        JsonObject me = call.user();
        if (me == null) return Reply.error(401, "请先登录");
        String id = call.param("id");
        boolean known = false;
        for (JsonObject material : materials(store)) known |= material.get("id").getAsString().equals(id);
        if (!known) return Reply.error(404, "素材不存在");
        if (fav) favs(store, me).add(id);
        else favs(store, me).remove(id);
        return new JsonObject();
    }

    /**
     * One page (start, length) of the materials as the app reads them, with the parent
     * categories the list header shows.
     */
    private static JsonObject page(StubServer server, Call call, List<JsonObject> found) {
        JsonObject me = call.user();
        Set<String> favs = me == null ? Collections.<String>emptySet() : favs(server.store(), me);
        int start = Math.max(0, call.intParam("start", 0));
        int end = Math.min(found.size(), start + Math.max(0, call.intParam("length", 20)));
        JsonArray list = new JsonArray();
        for (int i = start; i < end; i++) {
            JsonObject material = found.get(i).deepCopy();
            String id = material.get("id").getAsString();
            // These lists are read field by field into the app's Material (idInServer,
            // materialCode, logoPath); its own "id" is the local database key.
            rename(material, "id", "idInServer");
            rename(material, "code", "materialCode");
            rename(material, "logo_path", "logoPath");
            material.addProperty("faved", favs.contains(id));
            for (String kind : new String[]{"mp4", "hd_mp4"}) {
                if (!material.has(kind + "_url") && material.has(kind + "_path")) {
                    material.addProperty(kind + "_url", server.baseUrl() + "cdn/" + material.get(kind + "_path").getAsString());
                }
            }
            list.add(material);
        }
        JsonArray cats = new JsonArray();
        for (JsonObject cat : cats(server.store())) {
            if (cat.has("parent_id")) continue;
            JsonObject entry = new JsonObject();
            entry.add("cat_id", cat.get("id"));
            entry.add("cat_name", cat.get("name"));
            if (cat.has("logo_url")) entry.add("cat_icon_url", cat.get("logo_url"));
            cats.add(entry);
        }
        JsonObject data = new JsonObject();
        data.add("material_list", list);
        data.add("cats", cats);
        return data;
    }
}
