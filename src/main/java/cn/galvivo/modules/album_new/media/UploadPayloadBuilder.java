/*
 * Builds two upload payloads from the shared MediaSingleInstance state. buildProjectJson turns the
 * selected media list into a JSON project made of ordered segments (text pages, photos, videos), a
 * header title, an author tail, audio tracks and the original-sound flag. buildSourceUpload copies
 * template and user data from a cloud request and fills mp4 settings from the shared state. Then,
 * for each entry of the photo and music maps, which are keyed by MD5, it rewrites the first
 * segment or audio whose etag matches, giving it the file's MD5, a render path, timing and size
 * figures. Those rewrites change cloudAskRequest's own objects, which the returned request holds.
 */
package cn.galvivo.modules.album_new.media;

import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.model.bean.CloudAskRequest;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.model.bean.MusicBean;
import cn.galvivo.modules.album_new.model.bean.SourceUploadRequest;
import cn.galvivo.modules.album_new.model.bean.VideoInfo;
import cn.galvivo.modules.short_film.manager.ShortFilmJsonCache;
import cn.galvivo.modules.short_film.util.DraftPathUtil;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.bean.VideoSrcUploadRequest;
import cn.galvivo.ui.activity.hanlder.MediaPaths;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Md5Util;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传请求体构建器。
 */
public class UploadPayloadBuilder {

    public static JSONObject buildProjectJson() {
        List<MediaInfo> mediaList = MediaSingleInstance.INSTANCE.selectMediaList;
        // An empty or missing selection gives null, not an empty project.
        if (!EmptyCheckUtil.hasCollectionItems(mediaList)) return null;

        try {
            JSONObject temp = new JSONObject();
            JSONArray segments = new JSONArray();
            // Segment order follows the selection list, and media of any other type adds no
            // segment.
            for (MediaInfo media : mediaList) {
                JSONObject obj = new JSONObject();
                if (media.type.equals("type_text")) {
                    obj.put("type", "text_page");
                    if (media.subText != null && !media.subText.equals("")) {
                        obj.put("text", media.subText);
                    }
                    segments.put(obj);
                } else if (media.type.equals("type_photo")) {
                    obj.put("type", "photo");
                    if (media.subText != null && !media.subText.equals("")) {
                        obj.put("text", media.subText);
                    }
                    // The cropped image is preferred; the temp path is used only when the crop
                    // path has no text.
                    String photoUrl = media.imageCropPath;
                    if (!EmptyCheckUtil.hasText(photoUrl)) {
                        photoUrl = media.imageTempPath;
                    }
                    obj.put("path", photoUrl);
                    segments.put(obj);
                } else if (media.type.equals("type_video")) {
                    obj.put("type", "video");
                    if (media.subText != null && !media.subText.equals("")) {
                        obj.put("text", media.subText);
                    }
                    // The temp copy of a video is preferred over its original path.
                    if (EmptyCheckUtil.hasText(media.videoTempPath)) {
                        obj.put("path", media.videoTempPath);
                    } else {
                        obj.put("path", media.videoPath);
                    }
                    // Clip bounds and rotation are written only for uncropped videos. Rotations
                    // are divided by 90 into quarter turns using integer division, so 270 becomes
                    // 3 and 45 becomes 0.
                    if (!media.videoCrop) {
                        obj.put("start", media.videoClipStart);
                        obj.put("end", media.videoClipEnd);
                        obj.put("rotate", media.viewRotateDegree / 90);
                        obj.put("videodegree", media.videoDegree / 90);
                    }
                    // A top of -1 or less is left out of the segment.
                    if (media.videoTop > -1) {
                        obj.put("top", media.videoTop);
                    }
                    segments.put(obj);
                }
            }
            temp.put("segments", segments);
            // The author is the brand text, followed by "@" and the user name only when a user is
            // signed in.
            final String attribute = "悦映" +
                    (ServerApi.getCurrentUser() == null ? "" : "@" + ServerApi.getCurrentUser().getName());
            JSONObject jsonObject_tail = new JSONObject();
            jsonObject_tail.put("author", attribute);
            JSONObject jsonObject_head = new JSONObject();
            // Falls back to the default album title when studioTitle has no text.
            jsonObject_head.put("text",
                    EmptyCheckUtil.hasText(MediaSingleInstance.INSTANCE.studioTitle) ? MediaSingleInstance.INSTANCE.studioTitle
                            : "我的悦映音乐相册");
            temp.put("header", jsonObject_head);
            temp.put("tail", jsonObject_tail);

            JSONArray musicArray = new JSONArray();
            // In MV mode at most one track is sent, from mvMusicBean, with lyrics; otherwise every
            // music bean becomes a track without lyrics.
            if (MediaSingleInstance.INSTANCE.isMvMusic) {
                if (MediaSingleInstance.INSTANCE.mvMusicBean != null) {
                    JSONObject musicObject = new JSONObject();
                    musicObject.put("lyrics_type", "krc");
                    MusicNetBeanResponse.MusicBean musicBean = MediaSingleInstance.INSTANCE.mvMusicBean;
                    // Duration is scaled by 1000, so 215 becomes 215000.
                    musicObject.put("duration", musicBean.duration * 1000);
                    String audioPath = musicBean.audio_path;
                    File file = new File(audioPath);
                    // A path that does not exist as given is taken as relative to
                    // AppConfig.rootDir; the prefixed path is not checked again. The lyrics path
                    // below follows the same rule.
                    if (!file.exists()) {
                        audioPath = AppConfig.rootDir + audioPath;
                    }
                    musicObject.put("path", audioPath);
                    String krcPath = musicBean.krc_path;
                    file = new File(krcPath);
                    if (!file.exists()) {
                        krcPath = AppConfig.rootDir + krcPath;
                    }
                    musicObject.put("lyrics_path", krcPath);
                    // The stored offset is sent with its sign flipped.
                    musicObject.put("offset", -MediaSingleInstance.INSTANCE.mvMusicBean.offset);
                    if (MediaSingleInstance.INSTANCE.mvMusicBean.fontInfo != null) {
                        String path = MediaSingleInstance.INSTANCE.mvMusicBean.fontInfo.config_path;
                        // The font config path has ".gz" removed before it is made absolute. The
                        // cached JSON is turned into a string and parsed again, so the project
                        // gets its own JSONObject.
                        String isPath = DraftPathUtil.toAbsolutePath(path.replace(".gz", ""));
                        String fontJson = ShortFilmJsonCache.getInstance().getJsonObject(isPath).toString();
                        musicObject.put("font", new JSONObject(fontJson));
                    }
                    musicArray.put(musicObject);
                }
            } else {
                if (EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.musicBeanList)) {
                    for (MusicBean musicBean : MediaSingleInstance.INSTANCE.musicBeanList) {
                        JSONObject musicObject = new JSONObject();
                        // Unlike start and end, duration is endTime times 1000 as a float, e.g. an
                        // endTime of 12.5 gives 12500.0.
                        musicObject.put("duration", musicBean.endTime * 1000.0F);
                        String mp = musicBean.musicPath;
                        File file = new File(mp);
                        if (!file.exists()) {
                            mp = AppConfig.rootDir + mp;
                        }
                        musicObject.put("path", mp);
                        musicObject.put("start", musicBean.startTime);
                        musicObject.put("end", musicBean.endTime);
                        musicArray.put(musicObject);
                    }
                }
            }
            temp.put("audios", musicArray);
            // videoOpen is sent as the original_sound flag.
            temp.put("original_sound", MediaSingleInstance.INSTANCE.videoOpen);
            return temp;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * cloudAskRequest must be non-null, because its fields are read below before any null check.
     */
    public static SourceUploadRequest buildSourceUpload(CloudAskRequest cloudAskRequest,
                                                        Map<String, MediaInfo> photoMap,
                                                        Map<String, MusicBean> musicMap,
                                                        String tempId) {
        SourceUploadRequest sourceUploadRequest = new SourceUploadRequest();
        sourceUploadRequest.temp_id = tempId;
        // template_data and user_data are the same objects as in cloudAskRequest, so the segment
        // and audio edits below show through both requests.
        sourceUploadRequest.template_data = cloudAskRequest.template_data;
        sourceUploadRequest.user_data = cloudAskRequest.user_data;

        // Besides the hd flag, the mp4 settings come from the shared instance.
        sourceUploadRequest.mp4_info = new VideoSrcUploadRequest.MP4Info();
        sourceUploadRequest.mp4_info.hd = cloudAskRequest.hd;
        sourceUploadRequest.mp4_info.bit_rate = MediaSingleInstance.INSTANCE.bitRate;
        sourceUploadRequest.mp4_info.profile_type = MediaSingleInstance.INSTANCE.profile_type;
        sourceUploadRequest.mp4_info.width_pixel = MediaSingleInstance.INSTANCE.createWidthPixel;
        sourceUploadRequest.mp4_info.height_pixel = MediaSingleInstance.INSTANCE.createHeightPixel;

        if (photoMap != null && !photoMap.isEmpty()) {
            // For each MD5 key only the first segment whose etag equals it is rewritten, and the
            // break stops the search. Null media and missing request parts skip the key.
            for (String md5 : photoMap.keySet()) {
                MediaInfo media = photoMap.get(md5);
                if (media == null) continue;
                if (cloudAskRequest == null) continue;
                if (cloudAskRequest.user_data == null) continue;
                if (cloudAskRequest.user_data.segments == null) continue;
                for (int i = 0; i < cloudAskRequest.user_data.segments.size(); i++) {
                    CloudAskRequest.Photo seg = cloudAskRequest.user_data.segments.get(i);
                    if (seg == null) continue;
                    if (EmptyCheckUtil.hasText(seg.etag) && seg.etag.equals(md5)) {
                        // For photos the MD5 is taken from the temp file first and from the
                        // cropped file otherwise; this is the reverse of buildProjectJson's
                        // preference. The render path is derived from that new etag.
                        if (media.type.equals("type_photo")) {
                            seg.type = "photo";
                            if (EmptyCheckUtil.hasText(media.imageTempPath)) {
                                seg.etag = Md5Util.fileMd5(media.imageTempPath);
                                seg.path = MediaPaths.renderPhotoPath(seg.etag);
                            } else {
                                seg.etag = Md5Util.fileMd5(media.imageCropPath);
                                seg.path = MediaPaths.renderPhotoPath(seg.etag);
                            }
                            seg.rotate = media.picRotateCount;
                            // A rect is sent only when some edge is nonzero. Width and height are
                            // differences of edges, e.g. left 10 and right 110 give width 100.
                            if (media.picLeft != 0 || media.picTop != 0 || media.picRight != 0 || media.picBottom != 0) {
                                seg.rect = new CloudAskRequest.Rect();
                                seg.rect.x = media.picLeft;
                                seg.rect.y = media.picTop;
                                seg.rect.width = media.picRight - media.picLeft;
                                seg.rect.height = media.picBottom - media.picTop;
                            }
                            if (EmptyCheckUtil.hasText(media.subText)) {
                                seg.text = media.subText;
                            }
                        } else if (media.type.equals("type_video")) {
                            seg.type = "video";
                            File videoFile = null;
                            // The video etag is the MD5 of the temp file when it has text,
                            // otherwise of the original; the render path is derived from that
                            // etag.
                            if (EmptyCheckUtil.hasText(media.videoTempPath)) {
                                seg.etag = Md5Util.fileMd5(media.videoTempPath);
                                seg.path = MediaPaths.renderVideoPath(seg.etag);
                                videoFile = new File(seg.path);
                            } else {
                                seg.etag = Md5Util.fileMd5(media.videoPath);
                                seg.path = MediaPaths.renderVideoPath(seg.etag);
                                videoFile = new File(seg.path);
                            }
                            // Uncropped videos keep their clip range and quarter turns. Cropped
                            // ones run from 0 to cropDuration with no rotation.
                            if (!media.videoCrop) {
                                seg.start = media.videoClipStart;
                                seg.end = media.videoClipEnd;
                                seg.rotate = media.viewRotateDegree / 90;
                            } else {
                                seg.start = 0;
                                seg.end = media.cropDuration;
                                seg.rotate = 0;
                            }
                            seg.top = media.videoTop;
                            if (EmptyCheckUtil.hasText(media.subText)) {
                                seg.text = media.subText;
                            }
                            if (videoFile != null) {
                                // Metadata and size are read from the rendered path, not from the
                                // source file. Size is in KB, and bit_rate is KB per unit of
                                // duration, e.g. 5120 KB over 10 gives 512. A zero duration skips
                                // bit_rate and avoids dividing by it.
                                VideoInfo videoInfo = VideoUtils.readVideoInfo(seg.path);
                                seg.length = (long) videoInfo.videoDuration;
                                seg.size = videoFile.length() / 1024;
                                if (videoInfo.videoDuration != 0) {
                                    seg.bit_rate = (int) (seg.size / videoInfo.videoDuration);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }

        if (musicMap != null && !musicMap.isEmpty()) {
            for (String md5 : musicMap.keySet()) {
                MusicBean musicBean = musicMap.get(md5);
                if (musicBean == null) continue;
                if (cloudAskRequest == null) continue;
                if (cloudAskRequest.user_data == null) continue;
                if (cloudAskRequest.user_data.audios == null) continue;
                for (int i = 0; i < cloudAskRequest.user_data.audios.size(); i++) {
                    CloudAskRequest.Audio audio = cloudAskRequest.user_data.audios.get(i);
                    if (audio == null) continue;
                    if (EmptyCheckUtil.hasText(audio.etag)
                            && audio.etag.equals(md5)) {
                        // The etag becomes the MD5 of the local music file. A musicSubUrl with
                        // text makes the audio "local" at that URL; otherwise it is "cloud" at the
                        // render path for the new etag.
                        audio.etag = Md5Util.fileMd5(musicBean.musicPath);
                        if (EmptyCheckUtil.hasText(musicBean.musicSubUrl)) {
                            audio.path = musicBean.musicSubUrl;
                            audio.type = "local";
                        } else {
                            audio.path = MediaPaths.renderAudioPath(audio.etag);
                            audio.type = "cloud";
                        }
                        audio.size = new File(musicBean.musicPath).length() / 1024;
                        audio.start = musicBean.startTime;
                        audio.end = musicBean.endTime;
                        // The probed duration is divided by 1000 before use. bit_rate is set only
                        // for a positive duration, e.g. 4096 KB over 256 gives 16.
                        long duration = MediaProbe.getDuration(musicBean.musicPath) / 1000;
                        audio.length = duration;
                        if (duration > 0L) {
                            audio.bit_rate = (int) (audio.size / duration);
                        }
                        audio.krc_path = musicBean.krcPath;
                        break;
                    }
                }
            }
        }

        return sourceUploadRequest;
    }
}
