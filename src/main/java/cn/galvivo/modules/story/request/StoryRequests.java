/*
 * Turns the story held in the StoryDataPool singleton into the payloads the story flow needs.
 * buildRenderJson makes the segment and audio JSON for local rendering, and buildCloudRequest
 * makes the cloud render request, including file sizes and MD5 etags of local media.
 * toUploadRequest and toStoryConfig reshape that request for upload and for the saved
 * configuration. Every method is static and reads only the pool and its arguments; toStoryConfig
 * needs at least one audio entry, which buildCloudRequest adds only when music is set.
 */
package cn.galvivo.modules.story.request;

import android.text.TextUtils;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.media.MediaProbe;
import cn.galvivo.modules.story.model.bean.StoryConfig;
import cn.galvivo.modules.story.model.bean.StoryDataPool;
import cn.galvivo.modules.story.model.bean.StoryItem;
import cn.galvivo.modules.story.model.bean.StoryMusic;
import cn.galvivo.modules.story.model.bean.StorySourceUploadRequest;
import cn.galvivo.ormlite.bean.VideoCouldAskRequest;
import cn.galvivo.ormlite.bean.VideoSrcUploadRequest;
import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.Md5Util;

import java.io.File;
import java.util.ArrayList;

public class StoryRequests {
    
    public static JsonValue buildRenderJson() {
        JsonValue json = new JsonValue();
        json.init();
        JsonValue segments = new JsonValue();
        segments.init();
        // With no story items, the returned object has neither segments nor audios.
        if (EmptyCheckUtil.hasCollectionItems(StoryDataPool.INSTANCE.storyItems)) {
            // A failure inside is logged and the partly built JSON is returned. A null item type
            // throws before segments is attached, leaving an empty object, while a null storyMusic
            // throws after it, leaving segments without audios.
            try {
                for (int i = 0; i < StoryDataPool.INSTANCE.storyItems.size(); i++) {
                    StoryItem storyItem = StoryDataPool.INSTANCE.storyItems.get(i);
                    JsonValue item = new JsonValue();
                    item.init();
                    // Items whose type matches neither branch get no element at index i.
                    if (storyItem.type.equals("phototype")) {
                        item.set("type", "photo");
                        // A zero duration becomes 3.0 for photos and 5.0 for videos, and null or
                        // empty strings become "".
                        item.set("duration", storyItem.duration == 0 ? 3.0 : storyItem.duration);
                        item.set("path", TextUtils.isEmpty(storyItem.storyPhoto.localPath) ? "" : storyItem.storyPhoto.localPath);
                        item.set("text", TextUtils.isEmpty(storyItem.subtitle) ? "" : storyItem.subtitle);
                        item.set("filter", TextUtils.isEmpty(storyItem.filter) ? "" : storyItem.filter);
                        item.set("transition", TextUtils.isEmpty(storyItem.transition) ? "" : storyItem.transition);
                        segments.set(i, item);
                    } else if (storyItem.type.equals("videotype")) {
                        item.set("type", "video");
                        item.set("duration", storyItem.duration == 0 ? 5.0 : storyItem.duration);
                        item.set("path", TextUtils.isEmpty(storyItem.storyVideo.localPath) ? "" : storyItem.storyVideo.localPath);
                        item.set("text", TextUtils.isEmpty(storyItem.subtitle) ? "" : storyItem.subtitle);
                        item.set("filter", TextUtils.isEmpty(storyItem.filter) ? "" : storyItem.filter);
                        item.set("transition", TextUtils.isEmpty(storyItem.transition) ? "" : storyItem.transition);
                        segments.set(i, item);
                    }
                }
                json.set("segments", segments);
                JsonValue audios = new JsonValue();
                audios.init();
                JsonValue audio = new JsonValue();
                audio.init();
                audio.set("type", "local");
                audio.set("path", TextUtils.isEmpty(StoryDataPool.INSTANCE.storyMusic.localPath) ? "" : StoryDataPool.INSTANCE.storyMusic.localPath);
                audio.set("start", StoryDataPool.INSTANCE.storyMusic.start);
                audio.set("end", StoryDataPool.INSTANCE.storyMusic.end);
                // Exactly one audio entry is written, at index 0.
                audios.set(0, audio);
                json.set("audios", audios);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public static VideoCouldAskRequest buildCloudRequest() {
        VideoCouldAskRequest request = new VideoCouldAskRequest();
        // The hd value and the template id are fixed constants rather than read from the story.
        request.hd = 10;
        request.render_version = AppConfig.chatPort;
        request.mp4_duration = StoryDataPool.INSTANCE.duration;
        request.template_data = new VideoCouldAskRequest.Template();
        request.template_data.template_id = "1000";

        request.user_data = new VideoCouldAskRequest.UserData();
        // The audios list is created only when music is set, so without music it is not filled
        // here.
        if (StoryDataPool.INSTANCE.storyMusic != null) {
            request.user_data.audios = new ArrayList<>();
            StoryMusic music = StoryDataPool.INSTANCE.storyMusic;
            VideoCouldAskRequest.Audio audio = new VideoCouldAskRequest.Audio();
            audio.type = music.type;
            audio.path = music.couldPath;
            audio.url = music.url;
            audio.name = music.musicName;
            audio.artist = music.artist;
            if (EmptyCheckUtil.hasText(music.localPath)) {
                File file = new File(music.localPath);
                if (file.exists()) {
                    // Size is stored in whole kilobytes, for example 1,536,000 bytes gives 1500,
                    // and the etag is the MD5 of the file; both are set only when the local file
                    // exists.
                    audio.size = (int) (file.length() / 1024);
                    audio.etag = Md5Util.fileMd5(music.localPath);
                }
            }
            audio.start = music.start;
            audio.end = music.end;

            // The probed duration is divided by 1000 in floating point, for example 60000 gives
            // 60.0.
            audio.length = MediaProbe.getDuration(music.localPath) * 1.0f / 1000.0f;
            audio.audio_type = FileUtil.getFileExt(music.localPath);
            // Example: size 1500 and length 60.0 give 1500*1024/60 = 25600. A zero length makes
            // the floating division infinite, or NaN when size is also zero, which the int cast
            // turns into Integer.MAX_VALUE or 0.
            audio.bit_rate = (int) (audio.size * 1024 / audio.length);

            audio.localPath = music.localPath;
            request.user_data.audios.add(audio);
        }

        request.user_data.segments = new ArrayList<>();
        if (EmptyCheckUtil.hasCollectionItems(StoryDataPool.INSTANCE.storyItems)) {
            for (int i = 0; i < StoryDataPool.INSTANCE.storyItems.size(); i++) {
                StoryItem storyItem = StoryDataPool.INSTANCE.storyItems.get(i);
                // The null-safe equals skips items with a null type, whereas buildRenderJson
                // throws on them.
                if ("phototype".equals(storyItem.type)) {
                    VideoCouldAskRequest.Source source = new VideoCouldAskRequest.Source();
                    source.type = "photo";
                    source.path = storyItem.storyPhoto.couldPath;
                    // The duration is passed on as stored, without the 3.0 default that the render
                    // JSON applies.
                    source.duration = storyItem.duration;
                    source.text = storyItem.subtitle;
                    source.filter = storyItem.filter;
                    source.localPath = storyItem.storyPhoto.localPath;
                    source.transition = storyItem.transition;
                    if (EmptyCheckUtil.hasText(storyItem.storyPhoto.localPath)) {
                        File file = new File(storyItem.storyPhoto.localPath);
                        if (file.exists()) {
                            source.size = (int) (file.length() / 1024);
                            source.etag = Md5Util.fileMd5(storyItem.storyPhoto.localPath);
                        }
                    }
                    request.user_data.segments.add(source);
                } else if ("videotype".equals(storyItem.type)) {
                    VideoCouldAskRequest.Source source = new VideoCouldAskRequest.Source();
                    source.type = "video";
                    source.path = storyItem.storyVideo.couldPath;
                    source.text = storyItem.subtitle;
                    source.duration = storyItem.duration;
                    source.filter = storyItem.filter;
                    source.transition = storyItem.transition;
                    source.localPath = storyItem.storyVideo.localPath;
                    if (EmptyCheckUtil.hasText(storyItem.storyVideo.localPath)) {
                        File file = new File(storyItem.storyVideo.localPath);
                        if (file.exists()) {
                            source.size = (int) (file.length() / 1024);
                            source.etag = Md5Util.fileMd5(storyItem.storyVideo.localPath);
                        }
                    }
                    // Video segments carry fixed media values rather than probed ones: length 5.0,
                    // bitrate 800000, 720x1280, start 0 and end -1.
                    source.length = 5.0f;
                    source.bit_rate = 800000;
                    source.width_pixel = 720;
                    source.height_pixel = 1280;
                    source.start = 0;
                    source.end = -1;
                    request.user_data.segments.add(source);
                }
            }
        }
        return request;
    }

    public static StorySourceUploadRequest toUploadRequest(VideoCouldAskRequest request) {
        // The MP4 info and the template id are fixed constants that mirror the values
        // buildCloudRequest uses.
        StorySourceUploadRequest uploadRequest = new StorySourceUploadRequest();
        uploadRequest.mp4_info = new VideoSrcUploadRequest.MP4Info();
        uploadRequest.mp4_info.bit_rate = 800000;
        uploadRequest.mp4_info.hd = 10;
        uploadRequest.mp4_info.width_pixel = 720;
        uploadRequest.mp4_info.height_pixel = 1280;

        uploadRequest.template_data = new VideoCouldAskRequest.Template();
        uploadRequest.template_data.template_id = "1000";

        uploadRequest.user_data = new VideoCouldAskRequest.UserData();
        // This replaces the UserData created above with the request's own object, so setting
        // original_sound to false also changes the UserData seen through request.
        uploadRequest.user_data = request.user_data;
        uploadRequest.user_data.original_sound = false;

        return uploadRequest;
    }

    public static StoryConfig toStoryConfig(VideoCouldAskRequest request) {
        StoryConfig config = new StoryConfig();
        config.audio = new StoryConfig.StoryAudio();
        // Requires a non-empty audios list, otherwise get(0) throws; buildCloudRequest leaves it
        // unfilled when there is no music.
        VideoCouldAskRequest.Audio audio = request.user_data.audios.get(0);
        // Both code and etag receive the file MD5, and the type is always set to "cloud" whatever
        // the source audio's type.
        config.audio.code = audio.etag;
        config.audio.start = audio.start;
        config.audio.length = audio.length;
        config.audio.end = audio.end;
        config.audio.etag = audio.etag;
        config.audio.path = audio.path;
        config.audio.url = audio.url;
        config.audio.artist = audio.artist;
        config.audio.name = audio.name;
        config.audio.type = "cloud";

        config.audio_edit_disable = StoryDataPool.INSTANCE.audio_edit_disable;
        config.photo_edit_disable = StoryDataPool.INSTANCE.photo_edit_disable;

        config.photos = new ArrayList<>();
        // Every segment, photo or video, becomes a StoryPhoto that keeps its original type and its
        // cloud path, not its local path.
        for (VideoCouldAskRequest.Source source : request.user_data.segments) {
            StoryConfig.StoryPhoto photo = new StoryConfig.StoryPhoto();
            photo.duration = source.duration;
            photo.filter = source.filter;
            photo.path = source.path;
            photo.text = source.text;
            photo.type = source.type;
            photo.transition = source.transition;
            config.photos.add(photo);
        }
        return config;
    }

}
