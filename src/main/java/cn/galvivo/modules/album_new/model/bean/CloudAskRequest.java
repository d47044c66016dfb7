/*
 * Builds the render request for a music album from the current edit state. getCloudAskBean reads
 * MediaSingleInstance.INSTANCE and turns it into a tree of public-field beans. Device and app
 * fields are filled when the object is constructed, and template codes go into TemplateData. Each
 * selected media item becomes one Photo segment in UserData, of type photo, video or subtitle.
 * Local files are identified by their MD5, which also names their render path through MediaPaths.
 * Music comes from the selected music list, or, when an MV accompaniment is active, from a single
 * cloud Audio entry plus an MVAudio template reference.
 */
package cn.galvivo.modules.album_new.model.bean;

import android.os.Build;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.media.MediaProbe;
import cn.galvivo.modules.album_new.media.VideoUtils;
import cn.galvivo.modules.short_film.bean.TextFontBean;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.activity.hanlder.MediaPaths;
import cn.galvivo.util.AppInfoUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudAskRequest implements BaseBean {

    /**
     * Quality flag that starts at 10. getCloudAskBean sets it to 20 when MediaSingleInstance
     * reports HD and leaves it at 10 otherwise.
     */
    public int hd = 10;
    public int render_version = AppConfig.chatPort;
    public String name = Build.MANUFACTURER;
    public String device_type = Build.MODEL;
    /**
     * The release string is appended to a fixed prefix, so release 13 gives android13.
     */
    public String os = "android" + Build.VERSION.RELEASE;
    public String app_version = AppInfoUtil.getVersionName();
    /**
     * getCloudAskBean copies this as-is from MediaSingleInstance.INSTANCE.duration.
     */
    public int mp4_duration;
    public UserData user_data;
    public TemplateData template_data;


    public static class TemplateData implements BaseBean {
        public String template_cloud_code;
        public String mv_cloud_code;
        public String color_cloud_code;
        public String font_cloud_code;
        public String style_cloud_code;
        public int video_text_type;
    }

    /**
     * getCloudAskBean creates segments and audios only when it has something to add, so a null
     * list means there was nothing to send.
     */
    public static class UserData implements BaseBean {
        public List<Photo> segments;
        public Header header;
        public Tail tail;
        public List<Audio> audios;
        public MVAudio mv;
        public boolean original_sound;
    }

    public static class Header implements BaseBean {
        public String text;
    }

    public static class Tail implements BaseBean {
        public String author;   //以固定前缀开头
    }

    /**
     * path is the MV template path with .gz removed, and etag is the MD5 of that file under
     * AppConfig.rootDir.
     */
    public static class MVAudio implements BaseBean {
        public String path;
        public String etag;
    }

    /**
     * end defaults to -1, which is also the value written explicitly for the MV accompaniment.
     */
    public static class Audio implements BaseBean {
        public String id;
        public String name;
        public String code;
        public float start;
        public float end = -1;
        /**
         * For the MV accompaniment this holds the negated MusicBean offset, so 300 becomes -300.
         */
        public int offset;
        public String path;
        /**
         * Computed as the file length divided by 1024 with truncation, so a 1,500-byte file gives
         * 1.
         */
        public long size;   //kb
        public long length; //s
        /**
         * Computed as size divided by length and left at 0 when length is not positive, which
         * avoids a division by zero. For example, 2929 KB over 180 s gives 16.
         */
        public int bit_rate;
        public String etag;
        public String lyrics_type;
        public String lyrics_path;
        public String type;
        /**
         * getCloudAskBean fills this only for the MV accompaniment.
         */
        public int duration;
        public String url;
        public TextFontBean.Font font;
        public String krc_path;

    }

    /**
     * One timeline segment. Despite the class name, it also carries videos and subtitle entries,
     * which are told apart by type.
     */
    public static class Photo implements BaseBean {
        public String type;
        public String path;
        public long size;
        public long length;
        public float start;
        /**
         * Photos and subtitles keep the default of -1, while videos get their clip range or crop
         * range.
         */
        public float end = -1;
        public int bit_rate;
        /**
         * Photos send picRotateCount. Videos send quarter turns, viewRotateDegree / 90, so 270
         * gives 3. Cropped videos send 0.
         */
        public int rotate;
        public int top;    //距顶部距离 占测试窗口百分比
        public String text;
        public String etag;
        public String absolute_path;
        /**
         * Left null when all four crop edges are 0.
         */
        public Rect rect;
    }

    /**
     * Built from edge coordinates, with width = right - left and height = bottom - top.
     */
    public static class Rect implements BaseBean {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    public static class CloudAudio implements BaseBean {
        public String id;
        public String name;
        public String code;
        public int start;
        public int end;
        public int offset;
        public float size;
        public int duration;
        public String path;
        public String etag;
        public String url;
        public TextFontBean.Font font_data;
        public String lyrics_type;
        public String lyrics_path;
        public boolean local;   //资源在本地
    }


    /**
     * Each call builds a fresh request and hashes, measures and probes the files it references, so
     * its cost grows with the number and size of the selected media.
     */
    public static CloudAskRequest getCloudAskBean() {
        CloudAskRequest cloudAskRequest = new CloudAskRequest();
        cloudAskRequest.hd = MediaSingleInstance.INSTANCE.isHD ? 20 : 10;
        cloudAskRequest.mp4_duration = MediaSingleInstance.INSTANCE.duration;

        cloudAskRequest.template_data = new TemplateData();
        cloudAskRequest.template_data.template_cloud_code = MediaSingleInstance.INSTANCE.templateCouldCode;
        cloudAskRequest.template_data.color_cloud_code = MediaSingleInstance.INSTANCE.colorCloudCode;
        cloudAskRequest.template_data.font_cloud_code = MediaSingleInstance.INSTANCE.fontCloudCode;
        cloudAskRequest.template_data.style_cloud_code = MediaSingleInstance.INSTANCE.textEffectCloudCode;
        cloudAskRequest.template_data.video_text_type = MediaSingleInstance.INSTANCE.videoTextStyleId;

        cloudAskRequest.user_data = new UserData();
        cloudAskRequest.user_data.original_sound = MediaSingleInstance.INSTANCE.videoOpen;
        cloudAskRequest.user_data.header = new Header();
        // A missing or blank studio title falls back to a fixed default title.
        cloudAskRequest.user_data.header.text = EmptyCheckUtil.hasText(MediaSingleInstance.INSTANCE.studioTitle) ?
                MediaSingleInstance.INSTANCE.studioTitle : "我的星影音乐相册";
        cloudAskRequest.user_data.tail = new Tail();
        // With no logged-in user, only the fixed prefix remains.
        String nickName = "星影" + (ServerApi.getCurrentUser() != null ? ServerApi.getCurrentUser().getName() : "");
        cloudAskRequest.user_data.tail.author = nickName;
        List<MediaInfo> selectedPhotoList = MediaSingleInstance.INSTANCE.selectMediaList;
        // segments stays null when nothing is selected.
        if (EmptyCheckUtil.hasCollectionItems(selectedPhotoList)) {
            cloudAskRequest.user_data.segments = new ArrayList<>();
            for (MediaInfo mediaInfo : selectedPhotoList) {
                Photo photo = new Photo();
                // Items are matched against the MediaInfo type constants. An item of any other
                // type adds no segment.
                if (mediaInfo.type.equals(MediaInfo.TYPE_PHOTO)) {
                    photo.type = "photo";
                    // The temporary edited image takes priority over the cropped image. Its MD5
                    // serves both as the etag and as the key for the render path, so identical
                    // content maps to the same path.
                    if (EmptyCheckUtil.hasText(mediaInfo.imageTempPath)) {
                        photo.etag = Md5Util.fileMd5(mediaInfo.imageTempPath);
                        photo.path = MediaPaths.renderPhotoPath(photo.etag);
                    } else {
                        photo.etag = Md5Util.fileMd5(mediaInfo.imageCropPath);
                        photo.path = MediaPaths.renderPhotoPath(photo.etag);
                    }
                    photo.rotate = mediaInfo.picRotateCount;
                    // A rect is sent only when at least one edge is nonzero. For example, left 10,
                    // top 20, right 110 and bottom 220 give x 10, y 20, width 100, height 200.
                    if (mediaInfo.picLeft != 0 || mediaInfo.picTop != 0 || mediaInfo.picRight != 0 || mediaInfo.picBottom != 0) {
                        photo.rect = new Rect();
                        photo.rect.x = mediaInfo.picLeft;
                        photo.rect.y = mediaInfo.picTop;
                        photo.rect.width = mediaInfo.picRight - mediaInfo.picLeft;
                        photo.rect.height = mediaInfo.picBottom - mediaInfo.picTop;
                    }

                    if (EmptyCheckUtil.hasText(mediaInfo.subText)) {
                        photo.text = mediaInfo.subText;
                    }
                    cloudAskRequest.user_data.segments.add(photo);
                } else if (mediaInfo.type.equals(MediaInfo.TYPE_VIDEO)) {
                    photo.type = "video";
                    File videoFile = null;
                    // The temporary file takes priority here as well. videoFile keeps whichever
                    // file was hashed, so size and duration describe that same file.
                    if (EmptyCheckUtil.hasText(mediaInfo.videoTempPath)) {
                        photo.etag = Md5Util.fileMd5(mediaInfo.videoTempPath);
                        photo.path = MediaPaths.renderVideoPath(photo.etag);
                        videoFile = new File(mediaInfo.videoTempPath);
                    } else {
                        photo.etag = Md5Util.fileMd5(mediaInfo.videoPath);
                        photo.path = MediaPaths.renderVideoPath(photo.etag);
                        videoFile = new File(mediaInfo.videoPath);
                    }
                    // An uncropped video sends the user's clip range and on-screen rotation. A
                    // cropped video is sent from 0 to cropDuration with no rotation.
                    if (!mediaInfo.videoCrop) {
                        photo.start = mediaInfo.videoClipStart;
                        photo.end = mediaInfo.videoClipEnd;
                        photo.rotate = mediaInfo.viewRotateDegree / 90;
                    } else {
                        photo.start = 0;
                        photo.end = mediaInfo.cropDuration;
                        photo.rotate = 0;
                    }

                    photo.top = mediaInfo.videoTop;
                    if (EmptyCheckUtil.hasText(mediaInfo.subText)) {
                        photo.text = mediaInfo.subText;
                    }
                    if (null != videoFile) {
                        VideoInfo videoInfo = VideoUtils.readVideoInfo(videoFile.getPath());
                        photo.length = (long) videoInfo.videoDuration;
                        // size is in KB by integer division. bit_rate divides it by the probed
                        // duration, but only when that duration is nonzero.
                        photo.size = videoFile.length() / 1024;
                        if (videoInfo.videoDuration != 0) {
                            photo.bit_rate = (int) (photo.size / videoInfo.videoDuration);
                        }
                    }
                    cloudAskRequest.user_data.segments.add(photo);
                } else if (mediaInfo.type.equals(MediaInfo.TYPE_TEXT)) {
                    // Subtitle segments carry only their text; etag, path and rect stay unset.
                    photo.type = "subtitle";
                    photo.text = mediaInfo.subText;
                    cloudAskRequest.user_data.segments.add(photo);
                }
            }
        }

        List<MusicBean> musicBeanList = MediaSingleInstance.INSTANCE.musicBeanList;
        // audios stays null when there is no music, unless the MV branch below creates it.
        if (EmptyCheckUtil.hasCollectionItems(musicBeanList)) {
            cloudAskRequest.user_data.audios = new ArrayList<>();
            for (int i = 0; i < MediaSingleInstance.INSTANCE.musicBeanList.size(); i++) {
                MusicBean musicBean = MediaSingleInstance.INSTANCE.musicBeanList.get(i);
                Audio audio = new Audio();
                // The etag is the MD5 of the local file even when the path sent is the cloud URL.
                audio.etag = Md5Util.fileMd5(musicBean.musicPath);
                // A non-empty musicSubUrl makes this a cloud entry with that URL as its path.
                // Otherwise the entry is local and uses the render path derived from the etag.
                if (EmptyCheckUtil.hasText(musicBean.musicSubUrl)) {
                    audio.path = musicBean.musicSubUrl;
                    audio.type = "cloud";
                } else {
                    audio.path = MediaPaths.renderAudioPath(audio.etag);
                    audio.type = "local";
                }
                audio.size = new File(musicBean.musicPath).length() / 1024;
                audio.start = musicBean.startTime;
                audio.end = musicBean.endTime;
                // The probed duration is divided by 1000 to match the seconds noted on
                // Audio.length. bit_rate is skipped when the length is zero or negative.
                audio.length = MediaProbe.getDuration(musicBean.musicPath) / 1000;
                if (audio.length > 0) {
                    audio.bit_rate = (int) (audio.size / audio.length);
                }
                audio.krc_path = musicBean.krcPath;
                cloudAskRequest.user_data.audios.add(audio);
            }
        }
        // This branch needs both the MV flag and a non-null bean. It then replaces any audios list
        // built above with a single accompaniment entry.
        if (MediaSingleInstance.INSTANCE.isMvMusic && null != MediaSingleInstance.INSTANCE.mvMusicBean) {
            cloudAskRequest.user_data.mv = new MVAudio();
            if (null != MediaSingleInstance.INSTANCE.mvTemplatePath) {
                // Every occurrence of .gz is removed from the stored template path. The etag is
                // then the MD5 of that path under AppConfig.rootDir.
                cloudAskRequest.user_data.mv.path = MediaSingleInstance.INSTANCE.mvTemplatePath.replace(".gz", "");
            }
            cloudAskRequest.user_data.mv.etag = Md5Util.fileMd5(AppConfig.rootDir + cloudAskRequest.user_data.mv.path);

            cloudAskRequest.user_data.audios = new ArrayList<>();
            MusicNetBeanResponse.MusicBean audioBean = MediaSingleInstance.INSTANCE.mvMusicBean;
            CloudAskRequest.Audio audio = new CloudAskRequest.Audio();
            // audio_path is relative. It is joined to AppConfig.rootDir for hashing, sizing and
            // probing, but sent as-is.
            audio.etag = Md5Util.fileMd5(AppConfig.rootDir + audioBean.audio_path);
            audio.type = "cloud";
            audio.path = audioBean.audio_path;
            audio.size = new File(AppConfig.rootDir + audioBean.audio_path).length() / 1024;
            audio.start = 0;
            audio.end = -1;
            audio.offset = -MediaSingleInstance.INSTANCE.mvMusicBean.offset;
            audio.duration = (int) (MediaProbe.getDuration(AppConfig.rootDir + audioBean.audio_path) / 1000);
            if (audio.length > 0) {
                audio.bit_rate = (int) (audio.size / audio.length);
            }
            // KRC lyrics are preferred over LRC. When neither is present, both lyrics fields stay
            // null.
            if (null != audioBean.krc_path) {
                audio.lyrics_path = audioBean.krc_path;
                audio.lyrics_type = "krc";
            } else if (null != audioBean.lrc_path) {
                audio.lyrics_path = audioBean.lrc_path;
                audio.lyrics_type = "lrc";
            }
            audio.offset = -MediaSingleInstance.INSTANCE.mvMusicBean.offset;
            audio.name = MediaSingleInstance.INSTANCE.mvMusicBean.name;
            audio.id = MediaSingleInstance.INSTANCE.mvMusicBean.id;
            audio.code = MediaSingleInstance.INSTANCE.mvMusicBean.code;
            audio.url = MediaSingleInstance.INSTANCE.mvMusicBean.audio_url;
            audio.font = MediaSingleInstance.INSTANCE.mvMusicBean.fontInfo;
            cloudAskRequest.user_data.audios.add(audio);

            // The MV code is set only in this branch; otherwise mv_cloud_code stays null.
            cloudAskRequest.template_data.mv_cloud_code = MediaSingleInstance.INSTANCE.mvTemplateCloudCode;
        }
        return cloudAskRequest;
    }
}
