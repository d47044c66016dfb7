package cn.galvivo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Endpoints of the API server stand-in: liking a work (the story video page), the story
 * catalogues and a story's own works, the drama ("model_opera") templates and the works made on
 * them, the album's text styles, fonts and colours, the story pages (stories and the works made on
 * them), and the web picture search the story editor calls.
 *
 * Works are FeedAndProfileRoutes' "videos" list (ShortFilmRoutes' video/save adds to it); a work made on a drama template
 * carries that template's model_name as its "activity_name". The catalogues are store lists that
 * tests or POST /__stub/list/{name} fill: "drama_templates" (DramaTemplate objects with their
 * "cat_id"), "stories" (Story objects), "story_topics" (TopicBean objects), "subtitle_effects",
 * "subtitle_colors", "subtitle_typefaces" and "web_pictures" ({"thumbURL", "objURL", "fromPageTitle"}:
 * the pictures the search answers from, matched on their title).
 */
public class StoryAndDramaRoutes implements Routes {

    static final class Data {
        /** Liked works by user id. */
        final Map<String, Boolean> likes = new ConcurrentHashMap<>();
    }

    static Data data(Store store) {
        return store.bucket("story_and_drama_data", Data::new);
    }

    @Override
    public void register(StubServer server) {
        Store store = server.store();
        registerStory(server, store);
        registerStoryRender(server, store);
        registerDrama(server, store);
        registerAlbum(server, store);
        registerStoryPages(server, store);
        registerMvMusic(server, store);
        server.route("*", "video/{video_id}/like", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject video = video(store, call.param("video_id"));
            if (video == null) return Reply.error(404, "作品不存在");
            return like(store, me, video, "1".equals(call.param("liked")));
        });
    }

    // ---------------------------------------------------------------- story

    private void registerStory(StubServer server, Store store) {
        // A story shot from scratch: the base conf the config key "story_base_conf" holds, or an
        // open one (no rows to fill, photos and music free to change).
        server.route("GET", "story/create/baseconf", call -> {
            JsonElement base = store.config.get("story_base_conf");
            if (base != null && base.isJsonObject()) return base;
            JsonObject conf = new JsonObject();
            conf.add("photos", new JsonArray());
            conf.addProperty("audio_edit_disable", false);
            conf.addProperty("photo_edit_disable", false);
            JsonObject answer = new JsonObject();
            answer.addProperty("story_id", 0);
            answer.addProperty("story_name", "");
            answer.add("conf", conf);
            return answer;
        });
    }

    private void registerStoryRender(StubServer server, Store store) {
        // The topics a story can be filed under, paged by start.
        server.route("GET", "story/topic_list", call -> {
            List<JsonElement> topics = store.list("story_topics");
            int start = call.intParam("start", 0);
            int length = call.intParam("length", 20);
            JsonArray page = new JsonArray();
            synchronized (topics) {
                for (int i = start; i < topics.size() && page.size() < length; i++) page.add(topics.get(i));
            }
            JsonObject answer = new JsonObject();
            answer.add("topics", page);
            return answer;
        });
        // A story is rendered in the cloud unless the config key "cloud_render" is false; the
        // photos, clips and music the server doesn't hold yet are listed for upload.
        server.route("POST", "v1/story/cloud/ask", call -> {
            JsonObject info = call.jsonObject();
            JsonObject answer = ShortFilmRoutes.cloudAnswer(store, 720, 1280, 1000000);
            if (!answer.get("cloud").getAsBoolean()) return answer;
            JsonObject userData = info.has("user_data") ? info.getAsJsonObject("user_data") : new JsonObject();
            JsonObject audioCheck = new JsonObject();
            for (JsonObject audio : objects(userData, "audios")) {
                if (!"could".equals(text(audio, "type")) && text(audio, "etag") != null) {
                    audioCheck.add(text(audio, "etag"), ShortFilmRoutes.check(store, audio));
                }
            }
            JsonObject sourceCheck = new JsonObject();
            for (JsonObject source : objects(userData, "segments")) {
                if (text(source, "etag") != null) sourceCheck.add(text(source, "etag"), ShortFilmRoutes.check(store, source));
            }
            answer.add("audio_check", audioCheck);
            answer.add("source_check", sourceCheck);
            return answer;
        });
        // The render starts once every segment and the music are held; ShortFilmRoutes' cloud check route
        // then reports it, and finishes it on its second check.
        server.route("POST", "v1/story/cloud/source/upload", call -> {
            JsonObject request = call.jsonObject();
            JsonObject userData = request.has("user_data") ? request.getAsJsonObject("user_data") : new JsonObject();
            JsonObject answer = new JsonObject();
            String tempId = store.newToken();
            answer.addProperty("temp_id", tempId);
            List<JsonObject> sources = objects(userData, "segments");
            for (JsonObject audio : objects(userData, "audios")) {
                // music without a file of its own (no etag) is left out of the render
                if (!"could".equals(text(audio, "type")) && text(audio, "etag") != null) sources.add(audio);
            }
            for (JsonObject source : sources) {
                if (!store.files.containsKey(String.valueOf(text(source, "path")))) {
                    answer.addProperty("video_state", 2);
                    answer.addProperty("error_msg", "素材缺失: " + text(source, "path"));
                    return answer;
                }
            }
            ShortFilmRoutes.startRender(store, tempId, userData, new JsonPrimitive(number(userData, "segments")), false);
            answer.addProperty("video_state", 1);
            return answer;
        });
        // The story conf a work was made with, kept for "shoot the same" (拍同款).
        server.route("POST", "story/{video_id}/conf/save", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject video = video(store, call.param("video_id"));
            if (video == null) return Reply.error(404, "作品不存在");
            if (!video.get("user_id").equals(me.get("id"))) return Reply.error(403, "不是你的作品");
            JsonObject saved = call.jsonObject();
            JsonObject conf = new JsonObject();
            conf.addProperty("story_id", saved.has("story_id") ? saved.get("story_id").getAsInt() : 0);
            conf.add("story_name", saved.get("story_name"));
            conf.add("conf", saved.get("conf"));
            video.add("story_conf", conf);
            return null;
        });
        server.route("GET", "story/{video_id}/conf/get", call -> {
            JsonObject video = video(store, call.param("video_id"));
            if (video == null || !video.has("story_conf")) return Reply.error(404, "该作品不能拍同款");
            return video.get("story_conf");
        });
    }

    // ---------------------------------------------------------------- album

    private void registerAlbum(StubServer server, Store store) {
        // The album templates ("album_templates": TemplateItem objects whose config_path is a
        // file on the CDN), each with the CDN address of its config.
        server.route("GET", "newalbum/template/table", call -> textTable(server, store, "album_templates"));
        // The subtitle styles, fonts and colours of the album's editor.
        server.route("GET", "newalbum/text/style/table", call -> textTable(server, store, "subtitle_effects"));
        server.route("GET", "newalbum/text/font/table", call -> textTable(server, store, "subtitle_typefaces"));
        server.route("GET", "newalbum/text/color/table", call -> textTable(server, store, "subtitle_colors"));
        // Like the story's ask, with the album's own answer keys and a temp id for the render.
        server.route("POST", "v1/newalbum/cloud/ask", call -> {
            JsonObject info = call.jsonObject();
            boolean hd = info.has("hd") && info.get("hd").getAsInt() == 20;
            JsonObject answer = ShortFilmRoutes.cloudAnswer(store, hd ? 1280 : 720, hd ? 960 : 540, hd ? 2000000 : 1000000);
            answer.addProperty("cdn_url", server.baseUrl() + "cdn/");
            if (!answer.get("cloud").getAsBoolean()) return answer;
            String tempId = store.newToken();
            answer.addProperty("temp_id", tempId);
            ShortFilmRoutes.keepAskedDuration(store, tempId, info.get("mp4_duration"));
            JsonObject userData = info.has("user_data") ? info.getAsJsonObject("user_data") : new JsonObject();
            JsonObject audioCheck = new JsonObject();
            for (JsonObject audio : objects(userData, "audios")) {
                if (text(audio, "etag") != null) audioCheck.add(text(audio, "etag"), albumCheck(store, audio));
            }
            JsonObject sourceCheck = new JsonObject();
            for (JsonObject source : objects(userData, "segments")) {
                if (text(source, "etag") != null) sourceCheck.add(text(source, "etag"), albumCheck(store, source));
            }
            answer.add("audio_check", audioCheck);
            answer.add("source_check", sourceCheck);
            return answer;
        });
        // HD albums are a super-VIP right (vip level "3", as the studio reads it).
        server.route("GET", "newalbum/hd/ask", call -> {
            JsonObject me = call.user();
            JsonObject answer = new JsonObject();
            answer.addProperty("hd", me != null && "3".equals(WalletAndTaskRoutes.vipOf(store, me)));
            return answer;
        });
        // Sharing a work needs a bound phone: a user without one is sent to bind it first.
        server.route("GET", "check/need_bind_phone", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject answer = new JsonObject();
            answer.addProperty("need_bind_phone", text(me, "phone_number") == null);
            return answer;
        });
        server.route("POST", "v1/newalbum/cloud/source/upload", call -> {
            JsonObject request = call.jsonObject();
            JsonObject userData = request.has("user_data") ? request.getAsJsonObject("user_data") : new JsonObject();
            String tempId = text(request, "temp_id") != null ? text(request, "temp_id") : store.newToken();
            JsonObject answer = new JsonObject();
            answer.addProperty("temp_id", tempId);
            List<JsonObject> sources = objects(userData, "segments");
            sources.addAll(objects(userData, "audios"));
            for (JsonObject source : sources) {
                String path = text(source, "path");
                if (text(source, "etag") != null && (path == null || !store.files.containsKey(path))) {
                    answer.addProperty("video_state", 2);
                    answer.addProperty("error_msg", "素材缺失: " + path);
                    return answer;
                }
            }
            JsonObject mp4 = request.has("mp4_info") ? request.getAsJsonObject("mp4_info") : new JsonObject();
            ShortFilmRoutes.startRender(store, tempId, userData, ShortFilmRoutes.askedDuration(store, tempId),
                    mp4.has("hd") && mp4.get("hd").getAsInt() == 20);
            answer.addProperty("video_state", 1);
            return answer;
        });
    }

    /** The album's check of one file: its remote path when the server holds it. */
    private static JsonObject albumCheck(Store store, JsonObject source) {
        JsonObject check = new JsonObject();
        JsonObject held = ShortFilmRoutes.check(store, source);
        if (held.has("path")) check.add("remotePath", held.get("path"));
        check.addProperty("degree", 0);
        check.addProperty("needsConvert", false);
        check.addProperty("needsClip", false);
        return check;
    }

    // ---------------------------------------------------------------- MV music

    /**
     * The music an album's or a film's MV is set to (MvMusicSelectActivity): the music library (the
     * "music" list VisitorAndPostRoutes answers from: id, code, name, artist, duration, audio_path on
     * the CDN), all of it or what a word finds in names and artists, paged by start; each with its
     * lyrics (krc_path, krc_url on the CDN).
     */
    private void registerMvMusic(StubServer server, Store store) {
        server.route("GET", "audio_v2/mv/list", call -> mvMusic(server, store, call, null));
        server.route("GET", "audio_v2/mv/fq", call -> {
            String word = call.param("w");
            if (word == null || word.trim().isEmpty()) return Reply.error(400, "请输入搜索内容");
            return mvMusic(server, store, call, word.trim());
        });
    }

    private static JsonObject mvMusic(StubServer server, Store store, Call call, String word) {
        List<JsonObject> found = new java.util.ArrayList<>();
        List<JsonObject> music = store.list("music");
        synchronized (music) {
            for (JsonObject item : music) {
                String name = text(item, "name") == null ? "" : text(item, "name");
                String artist = text(item, "artist") == null ? "" : text(item, "artist");
                if (word == null || name.contains(word) || artist.contains(word)) found.add(item);
            }
        }
        int start = Math.max(0, call.intParam("start", 0));
        int length = call.intParam("length", 20);
        JsonArray list = new JsonArray();
        for (int i = start; i < found.size() && list.size() < length; i++) {
            JsonObject item = found.get(i).deepCopy();
            // library music: played and downloaded from the CDN, used whole
            item.addProperty("type", 2);
            item.addProperty("audio_url", server.baseUrl() + "cdn/" + (text(item, "audio_path") == null ? "" : text(item, "audio_path")));
            item.addProperty("start", 0);
            item.addProperty("end", count(item, "duration"));
            // an MV shows the song's lyrics (KRC text, on the CDN): the file the server holds for
            // it, else its name sung over its length ("[start,duration]<offset,duration,0>word", ms)
            String krc = "audio/krc/" + text(item, "id") + ".krc";
            int ms = count(item, "duration") * 1000;
            store.files.putIfAbsent(krc, ("[0," + ms + "]<0," + ms + ",0>" + text(item, "name")).getBytes(StandardCharsets.UTF_8));
            item.addProperty("krc_path", krc);
            item.addProperty("krc_url", server.baseUrl() + "cdn/" + krc);
            list.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("mv_list", list);
        return answer;
    }

    // ---------------------------------------------------------------- drama (model_opera)

    private void registerDrama(StubServer server, Store store) {
        // The templates of a category, with the look of the category the config key
        // "drama_style" gives.
        server.route("GET", "model_opera/model_list", call -> {
            JsonObject answer = new JsonObject();
            JsonArray res = new JsonArray();
            for (JsonElement item : store.<JsonElement>list("drama_templates")) {
                JsonObject template = item.getAsJsonObject();
                if (call.param("cat_id") == null || call.param("cat_id").equals(text(template, "cat_id"))) res.add(template);
            }
            answer.add("res", res);
            JsonElement style = store.config.get("drama_style");
            if (style != null && style.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : style.getAsJsonObject().entrySet()) answer.add(e.getKey(), e.getValue());
            }
            return answer;
        });
        // A drama work goes straight out (no cloud render): it joins the works with its race.
        server.route("POST", "video/push", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject body = call.jsonObject();
            if (text(body, "mp4_path") == null || !store.files.containsKey(text(body, "mp4_path"))) {
                return Reply.error(400, "视频未上传");
            }
            JsonObject video = new JsonObject();
            video.addProperty("id", store.newId());
            video.add("user_id", me.get("id"));
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                if (!e.getKey().equals("id") && !e.getValue().isJsonNull()) video.add(e.getKey(), e.getValue());
            }
            video.addProperty("code", store.newToken());
            video.addProperty("play_count", 0);
            store.<JsonObject>list("videos").add(video);
            JsonObject answer = new JsonObject();
            answer.add("id", video.get("id"));
            return answer;
        });
        // The works made on a template: drama works whose name starts with the template's
        // keywords (the app names them so), "hot" by plays, "latest" newest first.
        server.route("GET", "video/activity_videos/explore", call -> {
            String keywords = call.param("keywords") == null ? "" : call.param("keywords");
            List<JsonObject> works = new java.util.ArrayList<>();
            for (JsonObject video : store.<JsonObject>list("videos")) {
                String name = text(video, "name");
                if ("mod_opera".equals(text(video, "race")) && name != null && name.startsWith(keywords)) works.add(video);
            }
            if ("hot".equals(call.param("kind"))) {
                works.sort((a, b) -> Integer.compare(count(b, "play_count"), count(a, "play_count")));
            } else {
                works.sort((a, b) -> Integer.compare(b.get("id").getAsInt(), a.get("id").getAsInt()));
            }
            int start = call.intParam("start", 0);
            int length = call.intParam("length", 20);
            JsonArray res = new JsonArray();
            for (int i = start; i < works.size() && res.size() < length; i++) {
                JsonObject video = works.get(i);
                JsonObject item = new JsonObject();
                item.addProperty("id", video.get("id").getAsString());
                item.add("name", video.get("name"));
                if (video.has("logo_path")) item.addProperty("logo_url", server.baseUrl() + "cdn/" + text(video, "logo_path"));
                item.addProperty("play_count", count(video, "play_count"));
                item.addProperty("like_count", count(video, "like_count"));
                item.add("mp4_width", video.get("mp4_width"));
                item.add("mp4_height", video.get("mp4_height"));
                JsonObject owner = store.users.get(video.get("user_id").getAsInt());
                if (owner != null) item.add("user", AccountRoutes.publicUser(store, owner, call.user()));
                res.add(item);
            }
            JsonObject answer = new JsonObject();
            answer.add("res", res);
            return answer;
        });
    }

    private static int count(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    /**
     * The length of a story: the durations of its segments added up; a segment posted without one
     * lasts the story renderer's default for its type (StoryRequests.buildRenderJson: a photo 3 s,
     * a video 5 s).
     */
    private static float number(JsonObject userData, String segments) {
        float total = 0;
        for (JsonObject segment : objects(userData, segments)) {
            float duration = segment.has("duration") ? segment.get("duration").getAsFloat() : 0;
            total += duration != 0 ? duration : "video".equals(text(segment, "type")) ? 5 : 3;
        }
        return total;
    }

    private static List<JsonObject> objects(JsonObject parent, String name) {
        List<JsonObject> list = new java.util.ArrayList<>();
        JsonElement array = parent == null ? null : parent.get(name);
        if (array != null && array.isJsonArray()) {
            for (JsonElement e : array.getAsJsonArray()) {
                if (e.isJsonObject()) list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The story pages: the stories ("stories": story_id, story_name, story_desc, user) with the
     * works made on each (works whose story_conf names the story), the works made as stories for
     * the recommend tab, a work's story, and deleting one's own work.
     */
    private void registerStoryPages(StubServer server, Store store) {
        server.route("GET", "story/explore", call -> {
            List<JsonObject> stories = new ArrayList<>();
            for (JsonElement story : store.<JsonElement>list("stories")) stories.add(withWorks(store, story.getAsJsonObject()));
            JsonArray page = new JsonArray();
            for (int i = Math.max(0, call.intParam("start", 0)); i < stories.size() && page.size() < call.intParam("length", 20); i++) {
                page.add(stories.get(i));
            }
            JsonObject answer = new JsonObject();
            answer.add("story_list", page);
            answer.add("banners", store.config.has("story_banners") ? store.config.get("story_banners") : new JsonArray());
            answer.addProperty("total_count_desc", stories.size() + "个故事");
            return answer;
        });
        server.route("GET", "story/recommend", call -> {
            List<JsonObject> works = storyWorks(store, null);
            JsonArray page = new JsonArray();
            for (int i = Math.max(0, call.intParam("start", 0)); i < works.size() && page.size() < call.intParam("length", 20); i++) {
                page.add(storyVideo(store, works.get(i)));
            }
            JsonObject answer = new JsonObject();
            answer.add("videos", page);
            return answer;
        });
        // A story's works: newest first ("new") or most liked first, after the work seq.
        server.route("GET", "story/{story_id}/video_list", call -> {
            List<JsonObject> works = storyWorks(store, call.param("story_id"));
            if (!"new".equals(call.param("strategy"))) {
                works.sort((a, b) -> count(b, "like_count") - count(a, "like_count"));
            }
            int after = call.intParam("seq", 0);
            JsonArray page = new JsonArray();
            boolean past = after == 0;
            for (JsonObject work : works) {
                if (past && page.size() < call.intParam("length", 20)) page.add(storyVideo(store, work));
                if (work.get("id").getAsInt() == after) past = true;
            }
            JsonObject answer = new JsonObject();
            answer.add("video_list", page);
            return answer;
        });
        server.route("GET", "story/info", call -> {
            JsonObject video = video(store, call.param("video_id"));
            if (video == null || !video.has("story_conf")) return Reply.error(404, "该作品没有故事");
            String storyId = text(video.getAsJsonObject("story_conf"), "story_id");
            for (JsonElement story : store.<JsonElement>list("stories")) {
                if (String.valueOf(storyId).equals(text(story.getAsJsonObject(), "story_id"))) return withWorks(store, story.getAsJsonObject());
            }
            return Reply.error(404, "故事不存在");
        });
        server.route("GET", "v3/video/{video_id}/delete", call -> {
            JsonObject me = call.user();
            if (me == null) return Reply.error(401, "请先登录");
            JsonObject video = video(store, call.param("video_id"));
            if (video == null) return Reply.error(404, "作品不存在");
            if (!video.get("user_id").equals(me.get("id"))) return Reply.error(403, "不是你的作品");
            store.<JsonObject>list("videos").remove(video);
            return new JsonObject();
        });
    }

    /** The works made as stories (of this story, or of any), newest first. */
    private static List<JsonObject> storyWorks(Store store, String storyId) {
        List<JsonObject> works = new ArrayList<>();
        for (JsonObject video : new ArrayList<>(store.<JsonObject>list("videos"))) {
            if (!video.has("story_conf")) continue;
            if (storyId != null && !storyId.equals(text(video.getAsJsonObject("story_conf"), "story_id"))) continue;
            works.add(0, video);
        }
        return works;
    }

    private static JsonObject withWorks(Store store, JsonObject story) {
        JsonObject answer = story.deepCopy();
        List<JsonObject> works = storyWorks(store, text(story, "story_id"));
        JsonArray videos = new JsonArray();
        for (int i = 0; i < Math.min(3, works.size()); i++) videos.add(storyVideo(store, works.get(i)));
        answer.add("video_times", videos);
        answer.addProperty("story_total_count_desc", works.size() + "个作品");
        return answer;
    }

    /** A work as the story pages show it, opening the work's page. */
    private static JsonObject storyVideo(Store store, JsonObject video) {
        JsonObject item = new JsonObject();
        item.addProperty("title", text(video, "title") != null ? text(video, "title") : text(video, "name"));
        if (video.has("logo_path")) item.addProperty("logo_url", StubServer.get().baseUrl() + "cdn/" + text(video, "logo_path"));
        item.addProperty("count", count(video, "play_count"));
        item.addProperty("like_count", count(video, "like_count"));
        item.add("seq", video.get("id"));
        JsonObject owner = store.users.get(video.get("user_id").getAsInt());
        JsonObject user = new JsonObject();
        user.addProperty("id", text(owner, "id"));
        user.addProperty("name", text(owner, "name"));
        user.addProperty("icon", text(owner, "icon"));
        item.add("user", user);
        item.add("route", GroupAndTopicRoutes.route("video", "id", video.get("id").getAsString()));
        return item;
    }

    /** A catalogue of the album's (templates, subtitle styles, fonts, colours), with its configs' CDN addresses. */
    private static JsonObject textTable(StubServer server, Store store, String list) {
        JsonArray table = new JsonArray();
        for (JsonElement item : store.<JsonElement>list(list)) {
            JsonObject entry = item.getAsJsonObject().deepCopy();
            String path = text(entry, "config_path");
            if (path != null && !entry.has("config_url")) entry.addProperty("config_url", server.baseUrl() + "cdn/" + path);
            if (path != null && store.files.containsKey(path)) entry.addProperty("config_etag", ShortFilmRoutes.md5(unzipped(path, store.files.get(path))));
            table.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("table", table);
        return answer;
    }

    /** A config as the app keeps it once downloaded (and checks it against its etag): a ".gz" one unzipped. */
    private static byte[] unzipped(String path, byte[] file) {
        if (!path.endsWith(".gz")) return file;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(file))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return file;
        }
    }

    /** The user likes the work (or no longer does); the answer has its likes. */
    static JsonObject like(Store store, JsonObject me, JsonObject video, boolean liked) {
        String key = me.get("id").getAsString() + "/" + video.get("id").getAsString();
        synchronized (video) {
            boolean was = data(store).likes.containsKey(key);
            if (liked) data(store).likes.put(key, true);
            else data(store).likes.remove(key);
            int count = video.has("like_count") ? video.get("like_count").getAsInt() : 0;
            if (liked != was) video.addProperty("like_count", Math.max(0, count + (liked ? 1 : -1)));
            JsonObject answer = new JsonObject();
            answer.add("like_count", video.get("like_count"));
            answer.addProperty("liked", liked);
            return answer;
        }
    }

    static JsonObject video(Store store, String id) {
        if (id == null) return null;
        for (JsonObject video : store.<JsonObject>list("videos")) {
            if (video.get("id").getAsString().equals(id)) return video;
        }
        return null;
    }

    static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
