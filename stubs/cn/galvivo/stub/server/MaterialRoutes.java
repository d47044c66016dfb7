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
 * "material_cats" (each {id, name, logo_url, parent_id for a sub-category, more: true for the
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
                if (!cat.has("parent_id")) cats.add(cat);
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
