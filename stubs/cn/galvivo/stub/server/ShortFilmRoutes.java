package cn.galvivo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints of the API server stand-in: the short-film editor's catalogues (templates by
 * type, text fonts and colours, the "add" panel items, and the templates an old draft's scenes
 * convert to), the custom ("定制") templates with their
 * render tasks, the cloud render of a short film, and saving and sharing the finished video.
 *
 * The catalogues are the store lists tests or POST /__stub/list/{name} fill: "film_templates"
 * (ShortFilmTemplateItemBean objects with a "type": head, photo, normal, text, transition, mv...),
 * "text_fonts", "text_colors", "film_add_items" ({type, logo_url}) and "ae_templates" (a
 * CustomListDetailInfo with its template_id, plus the template's files on the CDN: mask_video_path,
 * config_path, and its cloud_code). Template files themselves are what was put on the CDN
 * (store.files).
 *
 * The render farm is a stand-in: it draws nothing. A cloud render checks that every photo, video
 * and audio the film uses is held (uploaded) and writes a description of the render (its
 * scenarios and sources, not a video) as the output file on the CDN; a custom render writes the
 * user's lines as its text video. The config key "cloud_render": false makes the server refuse
 * cloud renders (the app then encodes locally).
 */
public class ShortFilmRoutes implements Routes {

    static final class Data {
        /** Cloud renders by temp_id. */
        final Map<String, JsonObject> renders = new LinkedHashMap<>();
        /** The mp4_duration (seconds) each cloud ask posted, by the temp_id it was given. */
        final Map<String, JsonElement> askedDurations = new LinkedHashMap<>();
        /** Custom render tasks by task_id; each is also the user's custom video (ae_id = task_id). */
        final Map<String, JsonObject> aeTasks = new LinkedHashMap<>();
        int seq = 5000;

        synchronized String next() {
            return String.valueOf(++seq);
        }
    }

    static Data data(Store store) {
        return store.bucket("short_film_data", Data::new);
    }

    @Override
    public void register(StubServer server) {
        Store store = server.store();
        registerCatalogues(server, store);
        registerCustom(server, store);
        registerCloudRender(server, store);
        registerVideos(server, store);
    }

    // ---------------------------------------------------------------- catalogues

    private void registerCatalogues(StubServer server, Store store) {
        server.route("GET", "video/template/table", call -> {
            String type = call.param("type");
            JsonArray table = new JsonArray();
            for (JsonElement item : store.<JsonElement>list("film_templates")) {
                JsonObject template = item.getAsJsonObject();
                if (type == null || type.equals(text(template, "type"))) table.add(withUrl(server, template, "config"));
            }
            return table(table);
        });
        // An old draft's scenes (OldDraftRestorer): each old template, by its type and config path,
        // is the catalogue's template of that type whose config_path is that path (or that names it
        // as its old_path), and its transition the "transition" template of the transition path;
        // one answer per scene, in order, none where the catalogue has no such template.
        server.route("POST", "video/template/convert", call -> {
            JsonArray scenarios = new JsonArray();
            for (JsonObject old : objects(call.jsonObject(), "scenarios")) {
                JsonObject scenario = new JsonObject();
                scenario.add("type", old.get("type"));
                for (String[] part : new String[][]{{"template", text(old, "type"), text(old, "path")},
                        {"transition_template", "transition", text(old, "transition_path")}}) {
                    for (JsonElement item : new ArrayList<>(store.<JsonElement>list("film_templates"))) {
                        JsonObject template = item.getAsJsonObject();
                        if (part[1] == null || part[2] == null || part[2].isEmpty() || !part[1].equals(text(template, "type"))) continue;
                        if (part[2].equals(text(template, "config_path")) || part[2].equals(text(template, "old_path"))) {
                            scenario.add(part[0], withUrl(server, template, "config"));
                        }
                    }
                }
                scenarios.add(scenario);
            }
            JsonObject data = new JsonObject();
            data.add("scenarios", scenarios);
            return data;
        });
        server.route("GET", "video/text/font/table", call -> table(urls(server, store.list("text_fonts"), "config")));
        server.route("GET", "video/text/color/table", call -> table(urls(server, store.list("text_colors"), null)));
        // The hot tags a published work may carry: the server's lists "hot_categories"
        // (category_id, category_title) and "hot_tags" (tag_id, tag_title, category_id).
        server.route("GET", "video/hot/categories", call -> {
            JsonArray categories = new JsonArray();
            store.<JsonElement>list("hot_categories").forEach(categories::add);
            JsonObject data = new JsonObject();
            data.add("categories", categories);
            if (store.config.has("hot_tag_help_url")) data.add("help_url", store.config.get("hot_tag_help_url"));
            return data;
        });
        server.route("GET", "video/hot/tags", call -> {
            JsonArray tags = new JsonArray();
            for (JsonElement tag : store.<JsonElement>list("hot_tags")) {
                if (String.valueOf(call.param("category_id")).equals(text(tag.getAsJsonObject(), "category_id"))) tags.add(tag);
            }
            JsonObject data = new JsonObject();
            data.add("tags", tags);
            return data;
        });
        server.route("GET", "video/config", call -> {
            JsonObject data = new JsonObject();
            data.add("add_items", urls(server, store.list("film_add_items"), null));
            return data;
        });
    }

    // ---------------------------------------------------------------- custom templates

    private void registerCustom(StubServer server, Store store) {
        server.route("GET", "v1/video/ae/template/list", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement item : store.<JsonElement>list("ae_templates")) {
                JsonObject template = item.getAsJsonObject();
                JsonObject entry = new JsonObject();
                entry.add("template_id", template.get("template_id"));
                entry.add("name", template.get("name"));
                entry.add("logo_url", template.get("logo_url"));
                list.add(entry);
            }
            JsonObject data = new JsonObject();
            data.add("template_list", list);
            return data;
        });
        server.route("GET", "v1/video/ae/template/{template_id}/info", call -> {
            JsonObject template = aeTemplate(store, call.param("template_id"));
            if (template == null) return Reply.error(404, "模板不存在");
            return template;
        });
        server.route("POST", "v1/video/ae/template/{template_id}/render", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject template = aeTemplate(store, call.param("template_id"));
            if (template == null) return Reply.error(404, "模板不存在");
            JsonArray rules = template.has("content") ? template.getAsJsonArray("content") : new JsonArray();
            JsonElement content = call.jsonObject().get("content");
            JsonArray lines = content != null && content.isJsonArray() ? content.getAsJsonArray() : new JsonArray();
            if (lines.size() != rules.size()) return Reply.error(400, "文字行数不符");
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < rules.size(); i++) {
                JsonObject rule = rules.get(i).getAsJsonObject();
                String value = text(lines.get(i).getAsJsonObject(), "value");
                int length = value == null ? 0 : value.length();
                if (length < number(rule, "min") || length > number(rule, "max")) {
                    return Reply.error(400, "第" + (i + 1) + "行文字不符合规则");
                }
                text.append(value).append('\n');
            }
            Data data = data(store);
            String taskId = data.next();
            JsonObject task = new JsonObject();
            task.addProperty("ae_id", taskId);
            task.addProperty("task_id", taskId);
            task.add("user_id", me.get("id"));
            task.add("template_id", template.get("template_id"));
            task.add("name", template.get("name"));
            task.add("logo_url", template.get("logo_url"));
            task.add("cloud_code", template.get("cloud_code"));
            task.addProperty("status", "1");
            task.addProperty("lines", text.toString());
            synchronized (data) {
                data.aeTasks.put(taskId, task);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("task_id", taskId);
            answer.addProperty("estimated_time", template.has("estimated_time") ? template.get("estimated_time").getAsDouble() : 1);
            return answer;
        });
        // The render runs between the submit and the first check: the task is done (3) then,
        // unless it was killed (2) or the template's files are no longer on the CDN (2).
        server.route("GET", "v1/video/ae/task/{task_id}/check", call -> {
            JsonObject task = aeTask(store, call.param("task_id"));
            if (task == null) return Reply.error(404, "任务不存在");
            if ("1".equals(text(task, "status"))) finishCustomRender(server, store, task);
            return taskInfo(server, task);
        });
        server.route("GET", "v1/video/ae/task/{task_id}/kill", call -> {
            JsonObject task = aeTask(store, call.param("task_id"));
            if (task == null) return Reply.error(404, "任务不存在");
            if ("1".equals(text(task, "status"))) task.addProperty("status", "2");
            return "ok";
        });
        server.route("GET", "v1/video/ae/mine/list", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            int start = call.intParam("start", 0);
            int length = call.intParam("length", 20);
            List<JsonObject> mine = new ArrayList<>();
            Data data = data(store);
            synchronized (data) {
                for (JsonObject task : data.aeTasks.values()) {
                    if (task.get("user_id").equals(me.get("id")) && "3".equals(text(task, "status"))) mine.add(0, task);
                }
            }
            JsonArray list = new JsonArray();
            for (int i = start; i < mine.size() && i < start + length; i++) {
                JsonObject entry = new JsonObject();
                entry.add("ae_id", mine.get(i).get("ae_id"));
                entry.add("name", mine.get(i).get("name"));
                entry.add("logo_url", mine.get(i).get("logo_url"));
                list.add(entry);
            }
            JsonObject answer = new JsonObject();
            answer.add("ae_video_list", list);
            return answer;
        });
        server.route("GET", "v1/video/ae/mine/{ae_id}/info", call -> {
            JsonObject task = myTask(store, call);
            if (task == null) return Reply.error(404, "作品不存在");
            return taskInfo(server, task);
        });
        server.route("GET", "v1/video/ae/mine/{ae_id}/delete", call -> {
            JsonObject task = myTask(store, call);
            if (task == null) return Reply.error(404, "作品不存在");
            Data data = data(store);
            synchronized (data) {
                data.aeTasks.remove(text(task, "task_id"));
            }
            return "ok";
        });
    }

    private static void finishCustomRender(StubServer server, Store store, JsonObject task) {
        JsonObject template = aeTemplate(store, text(task, "template_id"));
        String mask = template == null ? null : text(template, "mask_video_path");
        String config = template == null ? null : text(template, "config_path");
        if (mask == null || config == null || !store.files.containsKey(mask) || !store.files.containsKey(config)) {
            task.addProperty("status", "2");
            return;
        }
        String textVideo = "ae/" + text(task, "task_id") + "/text_video.mp4";
        byte[] rendered = ("custom render of template " + text(task, "template_id") + "\n" + text(task, "lines"))
                .getBytes(StandardCharsets.UTF_8);
        store.files.put(textVideo, rendered);
        task.addProperty("text_video_path", textVideo);
        task.addProperty("text_video_etag", md5(rendered));
        task.addProperty("mask_video_path", mask);
        task.addProperty("mask_video_etag", md5(store.files.get(mask)));
        task.addProperty("config_path", config);
        task.addProperty("config_etag", md5(store.files.get(config)));
        task.addProperty("status", "3");
    }

    private static JsonObject taskInfo(StubServer server, JsonObject task) {
        JsonObject info = task.deepCopy();
        info.remove("lines");
        info.remove("user_id");
        for (String file : new String[]{"text_video", "mask_video", "config"}) {
            String path = text(task, file + "_path");
            if (path != null) info.addProperty(file + "_url", server.baseUrl() + "cdn/" + path);
        }
        return info;
    }

    private static JsonObject aeTemplate(Store store, String templateId) {
        if (templateId == null) return null;
        for (JsonElement item : store.<JsonElement>list("ae_templates")) {
            if (templateId.equals(text(item.getAsJsonObject(), "template_id"))) return item.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject aeTask(Store store, String taskId) {
        Data data = data(store);
        synchronized (data) {
            return taskId == null ? null : data.aeTasks.get(taskId);
        }
    }

    private static JsonObject myTask(Store store, Call call) {
        JsonObject me = call.user();
        JsonObject task = aeTask(store, call.param("ae_id"));
        return me == null || task == null || !task.get("user_id").equals(me.get("id")) ? null : task;
    }

    // ---------------------------------------------------------------- cloud render

    /** Starts the cloud render of what was uploaded; the checks follow it by its temp id. */
    static void startRender(Store store, String tempId, JsonObject userData, JsonElement duration, boolean hd) {
        JsonObject render = new JsonObject();
        render.addProperty("temp_id", tempId);
        render.add("user_data", userData);
        render.addProperty("progress", 0);
        render.addProperty("video_state", 1);
        render.add("duration", duration);
        render.addProperty("hd", hd);
        Data data = data(store);
        synchronized (data) {
            data.renders.put(tempId, render);
        }
    }

    /**
     * The start of a cloud render's answer (film, story, album): the output size, and whether the
     * cloud renders it (unless the config key "cloud_render" is false).
     */
    static JsonObject cloudAnswer(Store store, int width, int height, int bitRate) {
        JsonObject answer = new JsonObject();
        answer.addProperty("width_pixel", width);
        answer.addProperty("height_pixel", height);
        answer.addProperty("bit_rate", bitRate);
        answer.addProperty("hardware", true);
        answer.addProperty("position", "qiniu");
        JsonElement enabled = store.config.get("cloud_render");
        answer.addProperty("cloud", enabled == null || enabled.getAsBoolean());
        return answer;
    }

    private void registerCloudRender(StubServer server, Store store) {
        server.route("POST", "v3/video/cloud/ask", call -> {
            JsonObject info = call.jsonObject();
            boolean hd = info.has("hd") && info.get("hd").getAsInt() == 20;
            JsonObject answer = cloudAnswer(store, hd ? 1704 : 852, hd ? 960 : 480, hd ? 2000000 : 1000000);
            answer.addProperty("cdn_url", server.baseUrl() + "cdn/");
            if (!answer.get("cloud").getAsBoolean()) {
                answer.addProperty("cloud_code_msg", "云端生成暂不可用");
                return answer;
            }
            String tempId = store.newToken();
            answer.addProperty("temp_id", tempId);
            keepAskedDuration(store, tempId, info.get("mp4_duration"));
            // What the server doesn't hold yet is listed for upload; what it holds gets its path.
            JsonObject userData = info.has("user_data") ? info.getAsJsonObject("user_data") : new JsonObject();
            JsonObject audioCheck = new JsonObject();
            for (JsonObject audio : userAudios(userData)) {
                audioCheck.add(text(audio, "etag"), check(store, audio));
            }
            JsonObject sourceCheck = new JsonObject();
            for (JsonObject source : userSources(userData)) {
                sourceCheck.add(text(source, "etag"), check(store, source));
            }
            answer.add("audio_check", audioCheck);
            answer.add("source_check", sourceCheck);
            return answer;
        });
        server.route("POST", "v3/video/cloud/source/upload", call -> {
            JsonObject request = call.jsonObject();
            String tempId = text(request, "temp_id");
            JsonObject answer = new JsonObject();
            answer.addProperty("temp_id", tempId);
            JsonObject userData = request.has("user_data") ? request.getAsJsonObject("user_data") : new JsonObject();
            List<JsonObject> sources = userSources(userData);
            sources.addAll(userAudios(userData));
            for (JsonObject source : sources) {
                if (!store.files.containsKey(String.valueOf(text(source, "path")))) {
                    answer.addProperty("video_state", 2);
                    answer.addProperty("error_msg", "素材缺失: " + text(source, "path"));
                    return answer;
                }
            }
            startRender(store, tempId, userData, askedDuration(store, tempId), request.has("hd") && request.get("hd").getAsInt() == 20);
            answer.addProperty("video_state", 1);
            return answer;
        });
        // Each check renders half of the film; the second one finishes it.
        server.route("GET", "newalbum/cloud/video/check", call -> {
            Data data = data(store);
            JsonObject render;
            synchronized (data) {
                render = data.renders.get(String.valueOf(call.param("temp_id")));
            }
            if (render == null) return Reply.error(404, "任务不存在");
            synchronized (render) {
                if (render.get("video_state").getAsInt() == 1) {
                    int progress = render.get("progress").getAsInt() + 50;
                    render.addProperty("progress", progress);
                    if (progress >= 100) finishCloudRender(server, store, render);
                }
                JsonObject answer = render.deepCopy();
                answer.remove("user_data");
                answer.remove("hd");
                return answer;
            }
        });
        Handler kill = call -> {
            Data data = data(store);
            JsonObject render;
            synchronized (data) {
                render = data.renders.get(String.valueOf(call.param("temp_id")));
            }
            if (render == null) return Reply.error(404, "任务不存在");
            synchronized (render) {
                if (render.get("video_state").getAsInt() == 1) render.addProperty("video_state", 2);
            }
            return new JsonObject();
        };
        server.route("GET", "v2/video/cloud/video/kill", kill);
        // the album and story exports stop their renders the same way
        server.route("GET", "newalbum/cloud/video/kill", kill);
    }

    /** Keeps the length a cloud ask posted (its mp4_duration) under the temp_id the ask was given (StoryAndDramaRoutes too). */
    static void keepAskedDuration(Store store, String tempId, JsonElement duration) {
        Data data = data(store);
        synchronized (data) {
            if (duration != null && !duration.isJsonNull()) data.askedDurations.put(tempId, duration);
        }
    }

    /** The length the cloud ask of this temp_id posted, which its render lasts; null when none was posted. */
    static JsonElement askedDuration(Store store, String tempId) {
        Data data = data(store);
        synchronized (data) {
            return tempId == null ? null : data.askedDurations.get(tempId);
        }
    }

    private static void finishCloudRender(StubServer server, Store store, JsonObject render) {
        JsonObject userData = render.getAsJsonObject("user_data");
        JsonObject description = new JsonObject();
        description.addProperty("renderer", "cloud render stand-in");
        JsonArray scenarios = new JsonArray();
        for (JsonObject scenario : objects(userData, "scenarios")) scenarios.add(scenario.get("type"));
        description.add("scenarios", scenarios);
        JsonArray sources = new JsonArray();
        for (JsonObject source : userSources(userData)) sources.add(source.get("path"));
        for (JsonObject audio : objects(userData, "audios")) sources.add(audio.get("path"));
        description.add("sources", sources);
        byte[] output = description.toString().getBytes(StandardCharsets.UTF_8);
        String path = "render/" + text(render, "temp_id") + ".mp4";
        store.files.put(path, output);
        boolean hd = render.get("hd").getAsBoolean();
        render.addProperty("video_state", 3);
        render.addProperty("mp4_path", path);
        render.addProperty("mp4_url", server.baseUrl() + "cdn/" + path);
        render.addProperty("mp4_etag", md5(output));
        render.addProperty("mp4_width", hd ? 1704 : 852);
        render.addProperty("mp4_height", hd ? 960 : 480);
        render.addProperty("cdn", server.baseUrl() + "cdn/");
        render.addProperty("storage", "qiniu");
        render.addProperty("version", "1");
        render.addProperty("renderer", 30001);
    }

    /**
     * The user's own media in a film's user_data: photos, scene videos and background videos
     * (each an object with etag and path). Template configs are the server's own.
     */
    private static List<JsonObject> userSources(JsonObject userData) {
        List<JsonObject> sources = new ArrayList<>();
        for (JsonObject scenario : objects(userData, "scenarios")) {
            JsonElement data = scenario.get("data");
            if (data == null || !data.isJsonObject()) continue;
            JsonObject d = data.getAsJsonObject();
            if ("video".equals(text(scenario, "type")) && text(d, "etag") != null) sources.add(d);
            if (d.has("background_video") && d.get("background_video").isJsonObject()
                    && text(d.getAsJsonObject("background_video"), "etag") != null) {
                sources.add(d.getAsJsonObject("background_video"));
            }
            for (JsonObject photo : objects(d, "photos")) {
                if (text(photo, "etag") != null) sources.add(photo);
            }
        }
        return sources;
    }

    /** The user's own music; "cloud" audio is the server's music library, which it holds. */
    private static List<JsonObject> userAudios(JsonObject userData) {
        List<JsonObject> audios = new ArrayList<>();
        for (JsonObject audio : objects(userData, "audios")) {
            if (!"cloud".equals(text(audio, "type"))) audios.add(audio);
        }
        return audios;
    }

    /** What the server answers for one of the user's files: its path when it holds the file (StoryAndDramaRoutes too). */
    static JsonObject check(Store store, JsonObject source) {
        JsonObject trans = new JsonObject();
        String path = text(source, "path");
        byte[] held = path == null ? null : store.files.get(path);
        if (held != null && md5(held).equalsIgnoreCase(String.valueOf(text(source, "etag")))) {
            trans.addProperty("path", path);
        }
        trans.addProperty("is_crop", false);
        trans.addProperty("is_convert", false);
        return trans;
    }

    // ---------------------------------------------------------------- videos

    private void registerVideos(StubServer server, Store store) {
        // save, submit, sync and update all create the work or change the logged-in owner's own.
        server.route("POST", "video/save", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject body = call.jsonObject();
            List<JsonObject> videos = store.list("videos");
            JsonObject video = null;
            synchronized (videos) {
                JsonElement id = body.get("id");
                if (id != null && !id.isJsonNull() && id.getAsInt() > 0) {
                    for (JsonObject v : videos) {
                        if (v.get("id").getAsInt() == id.getAsInt()) video = v;
                    }
                    if (video == null) return Reply.error(404, "作品不存在");
                    if (!video.get("user_id").equals(me.get("id"))) return Reply.error(403, "不是你的作品");
                } else {
                    video = new JsonObject();
                    video.addProperty("id", store.newId());
                    video.add("user_id", me.get("id"));
                    videos.add(video);
                }
                for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                    if (!e.getKey().equals("id") && !e.getValue().isJsonNull()) video.add(e.getKey(), e.getValue());
                }
                if (!video.has("code")) video.addProperty("code", store.newToken());
                video.addProperty("title", text(video, "name"));
            }
            JsonObject answer = new JsonObject();
            answer.add("id", video.get("id"));
            answer.add("code", video.get("code"));
            return answer;
        });
        server.route("POST", "video/{video_id}/share", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject video = null;
            for (JsonObject v : store.<JsonObject>list("videos")) {
                if (v.get("id").getAsString().equals(call.param("video_id"))) video = v;
            }
            if (video == null) return Reply.error(404, "作品不存在");
            JsonObject body = call.jsonObject();
            String channel = text(body, "channel");
            JsonObject share = body.deepCopy();
            share.addProperty("kind", "video");
            share.add("id", video.get("id"));
            share.add("user_id", me.get("id"));
            store.<JsonObject>list("shares").add(share);
            JsonObject data = new JsonObject();
            data.addProperty("id", video.get("id").getAsString());
            data.addProperty("kind", "video");
            data.addProperty("channel", channel);
            data.addProperty("title", text(video, "name"));
            data.addProperty("desc", text(video, "name"));
            data.addProperty("url", server.baseUrl() + "share/video/" + video.get("id").getAsString());
            String logo = text(video, "logo_path");
            data.addProperty("logo_url", logo == null ? null : server.baseUrl() + "cdn/" + logo);
            data.addProperty("type", "normal");
            return data;
        });
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject table(JsonArray table) {
        JsonObject data = new JsonObject();
        data.add("table", table);
        return data;
    }

    private static JsonArray urls(StubServer server, List<JsonElement> items, String file) {
        JsonArray array = new JsonArray();
        for (JsonElement item : items) array.add(file == null ? item : withUrl(server, item.getAsJsonObject(), file));
        return array;
    }

    /** A copy with the CDN address of its file (config_path gives config_url) when it has none. */
    private static JsonObject withUrl(StubServer server, JsonObject item, String file) {
        JsonObject copy = item.deepCopy();
        String path = text(item, file + "_path");
        if (path != null && !copy.has(file + "_url")) copy.addProperty(file + "_url", server.baseUrl() + "cdn/" + path);
        return copy;
    }

    private static List<JsonObject> objects(JsonObject parent, String name) {
        List<JsonObject> list = new ArrayList<>();
        JsonElement array = parent == null ? null : parent.get(name);
        if (array != null && array.isJsonArray()) {
            for (JsonElement e : array.getAsJsonArray()) {
                if (e.isJsonObject()) list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int number(JsonObject object, String key) {
        try {
            return Integer.parseInt(text(object, key).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
