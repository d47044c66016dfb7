/*
 * Gathers the local files and builds the request configuration that a cloud render needs from a
 * saved video or draft, and turns a configuration returned by the cloud back into a local
 * short-film draft. Two formats are handled. Album projects are a serialized DraftBean loaded from
 * a .ser file, chosen by race "new_album" or by slide type DraftFactory.SLIDE_TYPE. Short films
 * are a JSON config read through ShortFilmDraftManager and parsed into a ShortFilmJSONBean, chosen
 * by slide type 4396. Every collected file becomes a FileCloudBean pairing the absolute local
 * path, its size, an etag from Md5Util.md5 and a cloud path from MediaPaths, and the config
 * builders must produce the same etags so the server can match them. The reverse direction parses
 * the JSON "param" twice, converts it back to local beans, downloads templates, writes the draft
 * file and then updates the database row.
 */
package cn.galvivo.modules.main.cloud;

import android.os.Build;
import android.text.TextUtils;

import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.media.DraftFactory;
import cn.galvivo.modules.album_new.media.MediaProbe;
import cn.galvivo.modules.album_new.media.VideoUtils;
import cn.galvivo.modules.album_new.model.bean.CloudAskRequest;
import cn.galvivo.modules.album_new.model.bean.DraftBean;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.model.bean.MusicBean;
import cn.galvivo.modules.album_new.model.bean.VideoInfo;
import cn.galvivo.modules.main.model.bean.CloudVideoConfig;
import cn.galvivo.modules.main.model.bean.FileCloudBean;
import cn.galvivo.modules.short_film.bean.AudioJSONBean;
import cn.galvivo.modules.short_film.bean.CustomJSONBean;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmCache;
import cn.galvivo.modules.short_film.bean.ShortFilmJSONBean;
import cn.galvivo.modules.short_film.bean.TailJSONBean;
import cn.galvivo.modules.short_film.bean.TextJSONBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.BiliTextInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.CustomDataInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.HeadDataInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.PhotoDataInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.PhotoInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.Rect;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TailInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TextInfo;
import cn.galvivo.modules.short_film.bean.cloud.CustomScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.HeadScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.PhotoScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.ScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.TailScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.TextScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.VideoScenariosInfo;
import cn.galvivo.modules.short_film.manager.ShortFilmTemplateManager;
import cn.galvivo.modules.short_film.util.DraftPathUtil;
import cn.galvivo.modules.short_film.util.FileSizeUtil;
import cn.galvivo.modules.short_film.util.ShortFilmDraftManager;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.util.ShortFilmScenarioParser;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.activity.hanlder.MediaPaths;
import cn.galvivo.ui.handler.FilmCacheHelper;
import cn.galvivo.util.AppInfoUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.galmelix.zhang.gles20.utils.Md5Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 云端文件收集服务
 *
 * 从视频或草稿中提取云端视频服务所需的配置和所需文件
 */
public class CloudFileCollector {

    ////////////////////////////// region 1. 收集视频云端转换所需文件 //////////////////////////////

    /**
     * 收集视频的所有云端文件信息
     */
    public static List<FileCloudBean> collectFiles(Video video) {
        // A null video gives null, not an empty list, so callers must treat null as "nothing could
        // be collected" and an empty list as "loaded, but no file found on disk".
        if (video == null) {
            return null;
        }

        // Only the exact race "new_album" takes the album path; a null or any other race falls
        // through to the short-film path, which reads the video's JSON config.
        if (video.getRace() != null && video.getRace().equals("new_album")) {
            return collectAlbumFiles(video);
        } else {
            return collectShortFilmFiles(video);
        }
    }

    /**
     * 收集草稿的所有云端文件信息
     */
    public static List<FileCloudBean> collectFiles(Draft draft) {
        if (draft == null) {
            return null;
        }

        // Only two slide types are recognised: the album type and 4396 for short films. Any other
        // value falls through to the final return null.
        if (draft.getSlideType() == DraftFactory.SLIDE_TYPE) {
            return collectAlbumFiles(draft);
        } else if (draft.getSlideType() == 4396) {
            return collectShortFilmDraftFiles(draft);
        }

        return null;
    }

    /**
     * 构建云端视频 config 配置信息
     */
    public static CloudVideoConfig.ConfigParam buildConfig(Video video) {
        // The album cache sits next to the rendered video: ".mp4" is swapped for ".ser" in the
        // stored relative path and AppConfig.rootDir is prefixed. For example "v/a.mp4" becomes
        // rootDir + "v/a.ser". String.replace swaps every occurrence, not just the extension.
        if (video.getRace() != null && video.getRace().equals("new_album")) {
            String cacheUrl = video.getMp4Path().replace(".mp4", ".ser");
            return buildAlbumConfig(AppConfig.rootDir + cacheUrl);
        } else {
            return buildFilmConfig(video);
        }
    }

    /**
     * 构建云端视频 config 配置信息
     */
    public static CloudVideoConfig.ConfigParam buildConfig(Draft draft) {
        // Unlike the file-collection overload, this one null-checks the slide type before
        // comparing, so a draft with no type returns null instead of failing.
        if (draft.getSlideType() != null && draft.getSlideType() == DraftFactory.SLIDE_TYPE) {
            return buildAlbumConfig(AppConfig.rootDir + draft.getSerPath());
        } else if (draft.getSlideType() != null && draft.getSlideType() == 4396) {
            return buildFilmConfig(draft);
        }

        return null;
    }

    /**
     * Entries are appended in a fixed order: music (either the MV track with its lyrics or every
     * plain music entry), then photos and videos, then the logo. Returns null only when the .ser
     * file cannot be loaded as a DraftBean.
     */
    private static List<FileCloudBean> collectAlbumFiles(Draft draft) {
        DraftBean draftBean = (DraftBean) FilmCacheHelper.loadObject(AppConfig.rootDir + draft.getSerPath());
        if (draftBean != null) {
            List<FileCloudBean> fileCloudBeans = new ArrayList<>();

            // MV music takes precedence: when isMvMusic is set and an MV bean exists,
            // musicBeanList is not looked at at all, and the else branch handles only the plain
            // music list.
            if (draftBean.isMvMusic && draftBean.mvMusicBean != null) {
                String audioPath = draftBean.mvMusicBean.audio_path;

                // audio_path is first tried as an absolute path. If that file exists, its cloud
                // path is derived from the etag, just like any other uploaded audio.
                File file = new File(audioPath);
                if (file.exists()) {
                    FileCloudBean item = new FileCloudBean();
                    item.absolute_path = file.getAbsolutePath();
                    item.file_size = file.length();
                    item.etag = Md5Util.md5(file.getAbsolutePath());
                    item.path = MediaPaths.cloudAudioPath(item.etag);
                    fileCloudBeans.add(item);
                } else {
                    // Fallback that treats audio_path as relative to rootDir. This entry is added
                    // without an existence check, so a missing file yields file_size 0 from
                    // File.length. Here the cloud path keeps the stored relative audio_path
                    // instead of an etag-derived one.
                    file = new File(AppConfig.rootDir + audioPath);
                    FileCloudBean item = new FileCloudBean();
                    item.absolute_path = file.getAbsolutePath();
                    item.file_size = file.length();
                    item.etag = Md5Util.md5(file.getAbsolutePath());
                    if (draftBean.mvMusicBean.audio_path != null) {
                        item.path = draftBean.mvMusicBean.audio_path;
                    } else {
                        item.path = MediaPaths.cloudAudioPath(item.etag);
                    }

                    fileCloudBeans.add(item);
                }

                //针对歌词文件
                if (draftBean.mvMusicBean.krc_path != null) {
                    // Lyrics are always resolved under rootDir and are added only if the file
                    // exists. Their cloud path is the stored relative krc_path, so the server sees
                    // the same relative name the draft refers to.
                    String krcPath = draftBean.mvMusicBean.krc_path;
                    File krcFile = new File(AppConfig.rootDir + krcPath);
                    if (krcFile.exists()) {
                        FileCloudBean item = new FileCloudBean();
                        item.absolute_path = krcFile.getAbsolutePath();
                        item.file_size = krcFile.length();
                        item.etag = Md5Util.md5(krcFile.getAbsolutePath());
                        item.path = draftBean.mvMusicBean.krc_path;
                        fileCloudBeans.add(item);
                    }
                }
            } else {
                //收集音频信息
                if (CollectionUtil.isNotEmpty(draftBean.musicBeanList)) {
                    // Each music entry is tried as an absolute path, then as rootDir-relative. If
                    // neither exists the entry is silently skipped. The FileCloudBean is created
                    // first but added to the list only once a file is found.
                    for (MusicBean musicBean : draftBean.musicBeanList) {
                        FileCloudBean item = new FileCloudBean();
                        String audioPath = musicBean.musicPath;

                        File file = new File(audioPath);
                        if (file.exists()) {
                            item.absolute_path = file.getAbsolutePath();
                            item.file_size = file.length();
                            item.etag = Md5Util.md5(file.getAbsolutePath());
                            item.path = MediaPaths.cloudAudioPath(item.etag);
                            fileCloudBeans.add(item);
                        } else {
                            file = new File(AppConfig.rootDir + audioPath);
                            if (file.exists()) {
                                item.absolute_path = file.getAbsolutePath();
                                item.file_size = file.length();
                                item.etag = Md5Util.md5(file.getAbsolutePath());
                                item.path = MediaPaths.cloudAudioPath(item.etag);
                                fileCloudBeans.add(item);
                            }
                        }

                    }
                }
            }

            //收集视频和图片信息
            List<MediaInfo> mediaInfos = draftBean.selectMediaList;
            if (CollectionUtil.isNotEmpty(mediaInfos)) {
                for (MediaInfo mediaInfo : mediaInfos) {
                    // Only "type_photo" and "type_video" entries contribute files; other media
                    // types such as subtitle text have nothing to upload.
                    if (mediaInfo.type.equals("type_photo")) {
                        // Prefers the temp image when its path is non-empty and otherwise uses the
                        // cropped image. buildAlbumConfig makes the same choice, so both sides
                        // point at the same file.
                        String path = CollectionUtil.isNotEmpty(mediaInfo.imageTempPath) ? mediaInfo.imageTempPath : mediaInfo.imageCropPath;
                        File file = new File(path);
                        if (file.exists()) {
                            FileCloudBean item = new FileCloudBean();
                            item.absolute_path = file.getAbsolutePath();
                            item.etag = Md5Util.md5(file.getAbsolutePath());
                            item.file_size = file.length();
                            item.path = MediaPaths.cloudPhotoPath(item.etag);
                            fileCloudBeans.add(item);
                        }
                    } else if (mediaInfo.type.equals("type_video")) {
                        // Same rule for video: a non-empty temp path wins over the original video
                        // path. buildAlbumConfig mirrors this choice when it computes the segment
                        // etag.
                        String path = CollectionUtil.isNotEmpty(mediaInfo.videoTempPath) ? mediaInfo.videoTempPath : mediaInfo.videoPath;
                        File file = new File(path);
                        if (file.exists()) {
                            FileCloudBean item = new FileCloudBean();
                            item.absolute_path = file.getAbsolutePath();
                            item.etag = Md5Util.md5(file.getAbsolutePath());
                            item.file_size = file.length();
                            item.path = MediaPaths.cloudVideoPath(item.etag);
                            fileCloudBeans.add(item);
                        }
                    }
                }
            }

            //收集 logo 信息
            if (draft.getLogoPath() != null) {
                // The logo path is stored relative to rootDir. It is uploaded under that same
                // relative path rather than under an etag-derived cloud path.
                String logoPath = AppConfig.rootDir + draft.getLogoPath();
                File file = new File(logoPath);
                if (file.exists()) {
                    FileCloudBean item = new FileCloudBean();
                    item.absolute_path = file.getAbsolutePath();
                    item.etag = Md5Util.md5(file.getAbsolutePath());
                    item.file_size = file.length();
                    item.path = draft.getLogoPath();
                    fileCloudBeans.add(item);
                }
            }

            return fileCloudBeans;
        }

        return null;
    }

    /**
     * 收集视频的所有云端文件信息
     */
    private static List<FileCloudBean> collectAlbumFiles(Video video) {
        // Same collection as the Draft overload, except that the .ser path is derived from the
        // video's mp4 path and the rendered mp4 itself is appended as the last entry.
        DraftBean draftBean = (DraftBean) FilmCacheHelper.loadObject(AppConfig.rootDir + video.getMp4Path().replace(".mp4", ".ser"));
        if (draftBean != null) {
            List<FileCloudBean> fileCloudBeans = new ArrayList<>();
            if (draftBean.isMvMusic && draftBean.mvMusicBean != null) {
                String audioPath = draftBean.mvMusicBean.audio_path;

                File file = new File(audioPath);
                if (file.exists()) {
                    FileCloudBean item = new FileCloudBean();
                    item.absolute_path = file.getAbsolutePath();
                    item.file_size = file.length();
                    item.etag = Md5Util.md5(file.getAbsolutePath());
                    item.path = MediaPaths.cloudAudioPath(item.etag);
                    fileCloudBeans.add(item);
                } else {
                    file = new File(AppConfig.rootDir + audioPath);
                    FileCloudBean item = new FileCloudBean();
                    item.absolute_path = file.getAbsolutePath();
                    item.file_size = file.length();
                    item.etag = Md5Util.md5(file.getAbsolutePath());
                    if (draftBean.mvMusicBean.audio_path != null) {
                        item.path = draftBean.mvMusicBean.audio_path;
                    } else {
                        item.path = MediaPaths.cloudAudioPath(item.etag);
                    }

                    fileCloudBeans.add(item);
                }

                //针对歌词文件
                if (draftBean.mvMusicBean.krc_path != null) {
                    String krcPath = draftBean.mvMusicBean.krc_path;
                    File krcFile = new File(AppConfig.rootDir + krcPath);
                    if (krcFile.exists()) {
                        FileCloudBean item = new FileCloudBean();
                        item.absolute_path = krcFile.getAbsolutePath();
                        item.file_size = krcFile.length();
                        item.etag = Md5Util.md5(krcFile.getAbsolutePath());
                        item.path = draftBean.mvMusicBean.krc_path;
                        fileCloudBeans.add(item);
                    }
                }
            } else {
                //收集音频信息
                if (CollectionUtil.isNotEmpty(draftBean.musicBeanList)) {
                    for (MusicBean musicBean : draftBean.musicBeanList) {
                        FileCloudBean item = new FileCloudBean();
                        String audioPath = musicBean.musicPath;

                        File file = new File(audioPath);
                        if (file.exists()) {
                            item.absolute_path = file.getAbsolutePath();
                            item.file_size = file.length();
                            item.etag = Md5Util.md5(file.getAbsolutePath());
                            item.path = MediaPaths.cloudAudioPath(item.etag);
                            fileCloudBeans.add(item);
                        } else {
                            file = new File(AppConfig.rootDir + audioPath);
                            if (file.exists()) {
                                item.absolute_path = file.getAbsolutePath();
                                item.file_size = file.length();
                                item.etag = Md5Util.md5(file.getAbsolutePath());
                                item.path = MediaPaths.cloudAudioPath(item.etag);
                                fileCloudBeans.add(item);
                            }
                        }

                    }
                }
            }

            //收集视频和图片信息
            List<MediaInfo> mediaInfos = draftBean.selectMediaList;
            if (CollectionUtil.isNotEmpty(mediaInfos)) {
                for (MediaInfo mediaInfo : mediaInfos) {
                    if (mediaInfo.type.equals("type_photo")) {
                        String path = CollectionUtil.isNotEmpty(mediaInfo.imageTempPath) ? mediaInfo.imageTempPath : mediaInfo.imageCropPath;
                        File file = new File(path);
                        if (file.exists()) {
                            FileCloudBean item = new FileCloudBean();
                            item.absolute_path = file.getAbsolutePath();
                            item.etag = Md5Util.md5(file.getAbsolutePath());
                            item.file_size = file.length();
                            item.path = MediaPaths.cloudPhotoPath(item.etag);
                            fileCloudBeans.add(item);
                        }
                    } else if (mediaInfo.type.equals("type_video")) {
                        String path = CollectionUtil.isNotEmpty(mediaInfo.videoTempPath) ? mediaInfo.videoTempPath : mediaInfo.videoPath;
                        File file = new File(path);
                        if (file.exists()) {
                            FileCloudBean item = new FileCloudBean();
                            item.absolute_path = file.getAbsolutePath();
                            item.etag = Md5Util.md5(file.getAbsolutePath());
                            item.file_size = file.length();
                            item.path = MediaPaths.cloudVideoPath(item.etag);
                            fileCloudBeans.add(item);
                        }
                    }
                }
            }

            //收集 logo 信息
            if (video.getLogoPath() != null) {
                String logoPath = AppConfig.rootDir + video.getLogoPath();
                File file = new File(logoPath);
                if (file.exists()) {
                    FileCloudBean item = new FileCloudBean();
                    item.absolute_path = file.getAbsolutePath();
                    item.etag = Md5Util.md5(file.getAbsolutePath());
                    item.file_size = file.length();
                    item.path = video.getLogoPath();
                    fileCloudBeans.add(item);
                }
            }

            //收集 mp4 信息
            if (video.getMp4Path() != null) {
                // The rendered mp4 keeps its stored relative path as the cloud path, the same way
                // the logo does.
                String mp4Path = AppConfig.rootDir + video.getMp4Path();
                File file = new File(mp4Path);
                if (file.exists()) {
                    FileCloudBean item = new FileCloudBean();
                    item.absolute_path = file.getAbsolutePath();
                    item.etag = Md5Util.md5(file.getAbsolutePath());
                    item.file_size = file.length();
                    item.path = video.getMp4Path();
                    fileCloudBeans.add(item);
                }
            }

            return fileCloudBeans;
        }

        return null;
    }

    /**
     * 收集影戏视频转云端视频所需的所有资源信息
     * <p>
     * 根据视频的 config 文件，去查找所有场景引用的资源文件
     */
    private static List<FileCloudBean> collectShortFilmFiles(Video video) {
        // Short-film collection starts from the config file. If collectConfigFiles returns null
        // (config missing or unparsable), that null is passed on unchanged and the logo and mp4
        // are not added.
        List<FileCloudBean> fileCloudBeans = collectConfigFiles(video.getConfigPath());
        if (fileCloudBeans == null) {
            return null;
        }

        // 收集视频logo和mp4所在的资源实体信息
        if (video.getLogoPath() != null) {
            // Unlike the album path, short-film paths are resolved with
            // DraftPathUtil.toAbsolutePath, and the logo and mp4 get etag-derived cloud paths in
            // the photo and video folders.
            String logoPath = DraftPathUtil.toAbsolutePath(video.getLogoPath());
            File file = new File(logoPath);
            if (file.exists()) {
                FileCloudBean item = new FileCloudBean();
                item.absolute_path = file.getAbsolutePath();
                item.etag = Md5Util.md5(file.getAbsolutePath());
                item.file_size = file.length();
                item.path = MediaPaths.cloudPhotoPath(item.etag);
                fileCloudBeans.add(item);
            }
        }

        if (video.getMp4Path() != null) {
            String mp4Path = DraftPathUtil.toAbsolutePath(video.getMp4Path());
            File file = new File(mp4Path);
            if (file.exists()) {
                FileCloudBean item = new FileCloudBean();
                item.absolute_path = file.getAbsolutePath();
                item.etag = Md5Util.md5(file.getAbsolutePath());
                item.file_size = file.length();
                item.path = MediaPaths.cloudVideoPath(item.etag);
                fileCloudBeans.add(item);
            }
        }

        return fileCloudBeans;
    }

    /**
     * For a short-film draft the config lives at the draft's ser path. Only the logo is added on
     * top of the config files, because a draft has no rendered mp4.
     */
    private static List<FileCloudBean> collectShortFilmDraftFiles(Draft draft) {

        List<FileCloudBean> fileCloudBeans = collectConfigFiles(draft.getSerPath());
        if (fileCloudBeans == null) {
            return null;
        }

        if (draft.getLogoPath() != null) {
            String logoPath = DraftPathUtil.toAbsolutePath(draft.getLogoPath());
            File file = new File(logoPath);
            if (file.exists()) {
                FileCloudBean item = new FileCloudBean();
                item.absolute_path = file.getAbsolutePath();
                item.etag = Md5Util.md5(file.getAbsolutePath());
                item.file_size = file.length();
                item.path = MediaPaths.cloudPhotoPath(item.etag);
                fileCloudBeans.add(item);
            }
        }

        return fileCloudBeans;
    }

    /**
     * Reads and parses a short-film config and lists every local file it references. Returns null
     * when the file is missing, when the cache JSON cannot be parsed, or when scenario parsing
     * fails; otherwise it returns a list that may be empty. Order: MV template, audio tracks, then
     * per-scenario files.
     */
    private static List<FileCloudBean> collectConfigFiles(String configPath) {
        String configFile = DraftPathUtil.toAbsolutePath(configPath);

        List<FileCloudBean> fileCloudBeans = new ArrayList<>();

        File file = new File(configFile);
        if (!file.exists()) {
            return null;
        }

        String draftContent = ShortFilmDraftManager.getInstance().readDraftFile(configFile);
        ShortFilmCache shortFilmCache = ShortFilmJsonUtil.fromJsonCache(draftContent);
        if (shortFilmCache == null) {
            return null;
        }

        //获取每一幕的配置信息
        ShortFilmJSONBean shortFilmJSONBean = ShortFilmScenarioParser.parseAllScenarios(shortFilmCache.mShortFilmJSON);
        if (shortFilmJSONBean == null) {
            return null;
        }

        //收集Mv信息
        if (shortFilmJSONBean.hasMv) {
            // The MV template file is uploaded into the template folder. buildMvAudio computes its
            // etag from the same absolute path, so the two stay in step.
            String mvPath = DraftPathUtil.toAbsolutePath(shortFilmJSONBean.mvPath);
            File mvFile = new File(mvPath);
            if (mvFile.exists()) {
                FileCloudBean fileCloudBean = new FileCloudBean();
                fileCloudBean.absolute_path = mvFile.getAbsolutePath();
                fileCloudBean.etag = Md5Util.md5(mvFile.getAbsolutePath());
                fileCloudBean.file_size = mvFile.length();
                fileCloudBean.path = MediaPaths.cloudTemplatePath(fileCloudBean.etag);
                fileCloudBeans.add(fileCloudBean);
            }
        }

        //收集音频信息
        if (CollectionUtil.isNotEmpty(shortFilmJSONBean.audios)) {
            // Each audio path is made absolute before the existence check, and missing files are
            // skipped. buildCloudAudios later recomputes an etag from the same absolute path only
            // when the stored etag is empty.
            for (AudioJSONBean audioJSONBean : shortFilmJSONBean.audios) {
                String audioPath = DraftPathUtil.toAbsolutePath(audioJSONBean.path);

                File audioFile = new File(audioPath);
                if (audioFile.exists()) {
                    FileCloudBean fileCloudBean = new FileCloudBean();
                    fileCloudBean.absolute_path = audioFile.getAbsolutePath();
                    fileCloudBean.file_size = audioFile.length();
                    fileCloudBean.etag = Md5Util.md5(audioFile.getAbsolutePath());
                    fileCloudBean.path = MediaPaths.cloudAudioPath(fileCloudBean.etag);
                    fileCloudBeans.add(fileCloudBean);
                }
            }
        }

        //收集每一幕视频信息
        if (CollectionUtil.isNotEmpty(shortFilmJSONBean.scenarios)) {
            for (ScenariosJSONBean scenario : shortFilmJSONBean.scenarios) {
                // A vista path starting with "http" is already remote and has no local file to
                // upload. A local vista image is uploaded as a photo; note that it is used as-is,
                // without DraftPathUtil.toAbsolutePath.
                if (CollectionUtil.isNotEmpty(scenario.vista_path) && !scenario.vista_path.startsWith("http")) {
                    File logoFile = new File(scenario.vista_path);
                    if (logoFile.exists()) {
                        FileCloudBean fileCloudBean = new FileCloudBean();
                        fileCloudBean.absolute_path = logoFile.getAbsolutePath();
                        fileCloudBean.file_size = logoFile.length();
                        fileCloudBean.etag = Md5Util.md5(logoFile.getAbsolutePath());
                        fileCloudBean.path = MediaPaths.cloudPhotoPath(fileCloudBean.etag);
                        fileCloudBeans.add(fileCloudBean);
                    }
                }

                String type = scenario.type;
                // The switch on a String throws NullPointerException for a null type. The "text"
                // and "tail" scenarios reference no files here, so they fall through with nothing
                // added.
                switch (type) {
                    case "header":
                        ScenariosJSONBean.HeadJSONBean headData = (ScenariosJSONBean.HeadJSONBean) scenario.data;
                        // A header scenario uploads only its background video, and only when one
                        // is set with a non-empty path that exists on disk.
                        if (headData.background_video != null && CollectionUtil.isNotEmpty(headData.background_video.path)) {
                            String backPath = DraftPathUtil.toAbsolutePath(headData.background_video.path);
                            File bgFile = new File(backPath);
                            if (bgFile.exists()) {
                                FileCloudBean fileCloudBean = new FileCloudBean();
                                fileCloudBean.absolute_path = bgFile.getAbsolutePath();
                                fileCloudBean.file_size = bgFile.length();
                                fileCloudBean.etag = Md5Util.md5(bgFile.getAbsolutePath());
                                fileCloudBean.path = MediaPaths.cloudVideoPath(fileCloudBean.etag);
                                fileCloudBeans.add(fileCloudBean);
                            }
                        }
                        break;
                    case "photo":
                        // A photo scenario contributes every photo that exists on disk, then its
                        // optional background video. Each file is resolved with
                        // DraftPathUtil.toAbsolutePath first.
                        PhotoJSONBean photoData = (PhotoJSONBean) scenario.data;
                        List<PhotoJSONBean.Photo> photos = photoData.photos;
                        for (PhotoJSONBean.Photo photo : photos) {
                            String photoPath = DraftPathUtil.toAbsolutePath(photo.path);
                            File photoFile = new File(photoPath);
                            if (photoFile.exists()) {
                                FileCloudBean fileCloudBean = new FileCloudBean();
                                fileCloudBean.absolute_path = photoFile.getAbsolutePath();
                                fileCloudBean.file_size = photoFile.length();
                                fileCloudBean.etag = Md5Util.md5(photoFile.getAbsolutePath());
                                fileCloudBean.path = MediaPaths.cloudPhotoPath(fileCloudBean.etag);
                                fileCloudBeans.add(fileCloudBean);
                            }
                        }
                        if (photoData.background_video != null && CollectionUtil.isNotEmpty(photoData.background_video.path)) {
                            String backPath = DraftPathUtil.toAbsolutePath(photoData.background_video.path);
                            File bgFile = new File(backPath);
                            if (bgFile.exists()) {
                                FileCloudBean fileCloudBean = new FileCloudBean();
                                fileCloudBean.absolute_path = bgFile.getAbsolutePath();
                                fileCloudBean.file_size = bgFile.length();
                                fileCloudBean.etag = Md5Util.md5(bgFile.getAbsolutePath());
                                fileCloudBean.path = MediaPaths.cloudVideoPath(fileCloudBean.etag);
                                fileCloudBeans.add(fileCloudBean);
                            }
                        }
                        break;
                    case "video":
                        VideoJSONBean videoData = (VideoJSONBean) scenario.data;
                        String videoPath = DraftPathUtil.toAbsolutePath(videoData.path);
                        File videoFile = new File(videoPath);
                        if (videoFile.exists()) {
                            FileCloudBean fileCloudBean = new FileCloudBean();
                            fileCloudBean.absolute_path = videoFile.getAbsolutePath();
                            fileCloudBean.file_size = videoFile.length();
                            fileCloudBean.etag = Md5Util.md5(videoFile.getAbsolutePath());
                            fileCloudBean.path = MediaPaths.cloudVideoPath(fileCloudBean.etag);
                            fileCloudBeans.add(fileCloudBean);
                        }
                        break;
                    case "ae": //收集AE特殊场景信息
                        // The "ae" scenario references three videos (text, mask and background),
                        // each uploaded into the video folder only if its absolute path exists.
                        CustomJSONBean aeData = (CustomJSONBean) scenario.data;
                        String textVideoPath = DraftPathUtil.toAbsolutePath(aeData.text_video);
                        File textVideoFile = new File(textVideoPath);
                        if (textVideoFile.exists()) {
                            FileCloudBean fileCloudBean = new FileCloudBean();
                            fileCloudBean.absolute_path = textVideoFile.getAbsolutePath();
                            fileCloudBean.file_size = textVideoFile.length();
                            fileCloudBean.etag = Md5Util.md5(textVideoFile.getAbsolutePath());
                            fileCloudBean.path = MediaPaths.cloudVideoPath(fileCloudBean.etag);
                            fileCloudBeans.add(fileCloudBean);
                        }
                        String maskVideoPath = DraftPathUtil.toAbsolutePath(aeData.mask_video);
                        File maskVideoFile = new File(maskVideoPath);
                        if (maskVideoFile.exists()) {
                            FileCloudBean fileCloudBean = new FileCloudBean();
                            fileCloudBean.absolute_path = maskVideoFile.getAbsolutePath();
                            fileCloudBean.file_size = maskVideoFile.length();
                            fileCloudBean.etag = Md5Util.md5(maskVideoFile.getAbsolutePath());
                            fileCloudBean.path = MediaPaths.cloudVideoPath(fileCloudBean.etag);
                            fileCloudBeans.add(fileCloudBean);
                        }
                        String backgroundVideoPath = DraftPathUtil.toAbsolutePath(aeData.background_video.path);
                        File backgroundVideoFile = new File(backgroundVideoPath);
                        if (backgroundVideoFile.exists()) {
                            FileCloudBean fileCloudBean = new FileCloudBean();
                            fileCloudBean.absolute_path = backgroundVideoFile.getAbsolutePath();
                            fileCloudBean.file_size = backgroundVideoFile.length();
                            fileCloudBean.etag = Md5Util.md5(backgroundVideoFile.getAbsolutePath());
                            fileCloudBean.path = MediaPaths.cloudVideoPath(fileCloudBean.etag);
                            fileCloudBeans.add(fileCloudBean);
                        }
                        break;
                }
            }
        }

        return fileCloudBeans;
    }

    /**
     * Builds the album render request from a serialized DraftBean at an absolute .ser path,
     * returning null if it cannot be loaded. The header, tail, media segments, audio and MV
     * sections are filled in turn, and the style and template data are copied through unchanged.
     */
    private static CloudVideoConfig.AlbumConfigParam buildAlbumConfig(String serPath) {

        DraftBean draftBean = (DraftBean) FilmCacheHelper.loadObject(serPath);
        if (draftBean == null) {
            return null;
        }

        CloudVideoConfig.AlbumConfigParam albumConfigParam = new CloudVideoConfig.AlbumConfigParam();

        //收集 header 信息
        CloudAskRequest.Header header = new CloudAskRequest.Header();
        // Falls back to a fixed default title when the user never set a studio title.
        header.text = CollectionUtil.isNotEmpty(draftBean.studioTitle) ? draftBean.studioTitle : "我的悦影音乐相册";
        albumConfigParam.header = header;

        //收集 tail 信息
        CloudAskRequest.Tail tail = new CloudAskRequest.Tail();
        // The tail author is a fixed prefix followed by the logged-in user's name, or just the
        // prefix when no user is logged in. getCurrentUser is called twice, so both calls must
        // agree.
        String author = "悦影" + (ServerApi.getCurrentUser() != null ? ServerApi.getCurrentUser().getName() : "");
        tail.author = author;
        albumConfigParam.tail = tail;

        //收集场景信息
        List<MediaInfo> mediaInfos = draftBean.selectMediaList;
        if (CollectionUtil.isNotEmpty(mediaInfos)) {
            // The segments list is created only when there is media. With no media the field keeps
            // whatever the AlbumConfigParam default is.
            albumConfigParam.segments = new ArrayList<>();
            for (MediaInfo mediaInfo : mediaInfos) {
                CloudAskRequest.Photo photo = new CloudAskRequest.Photo();
                if (mediaInfo.type.equals("type_photo")) {
                    photo.type = "photo";
                    if (CollectionUtil.isNotEmpty(mediaInfo.imageTempPath)) {
                        // The etag hashes the stored path string as-is. It matches the etag from
                        // collectAlbumFiles, which hashes File.getAbsolutePath, only when the
                        // stored path is already absolute.
                        photo.etag = Md5Util.md5(mediaInfo.imageTempPath);
                        photo.absolute_path = mediaInfo.imageTempPath;
                        photo.path = MediaPaths.cloudPhotoPath(photo.etag);
                    } else {
                        photo.etag = Md5Util.md5(mediaInfo.imageCropPath);
                        photo.absolute_path = mediaInfo.imageCropPath;
                        photo.path = MediaPaths.cloudPhotoPath(photo.etag);
                    }
                    photo.rotate = mediaInfo.picRotateCount;
                    // A crop rect is sent only when at least one edge is non-zero. Width and
                    // height come from the edges: left 10, top 20, right 110, bottom 220 gives x
                    // 10, y 20, width 100, height 200.
                    if (mediaInfo.picLeft != 0 || mediaInfo.picTop != 0 || mediaInfo.picRight != 0 || mediaInfo.picBottom != 0) {
                        photo.rect = new CloudAskRequest.Rect();
                        photo.rect.x = mediaInfo.picLeft;
                        photo.rect.y = mediaInfo.picTop;
                        photo.rect.width = mediaInfo.picRight - mediaInfo.picLeft;
                        photo.rect.height = mediaInfo.picBottom - mediaInfo.picTop;
                    }
                    if (CollectionUtil.isNotEmpty(mediaInfo.subText)) {
                        photo.text = mediaInfo.subText;
                    }
                    albumConfigParam.segments.add(photo);
                } else if (mediaInfo.type.equals("type_video")) {
                    photo.type = "video";
                    File videoFile;
                    if (CollectionUtil.isNotEmpty(mediaInfo.videoTempPath)) {
                        photo.etag = Md5Util.md5(mediaInfo.videoTempPath);
                        photo.path = MediaPaths.cloudVideoPath(photo.etag);
                        photo.absolute_path = mediaInfo.videoTempPath;
                        videoFile = new File(mediaInfo.videoTempPath);
                    } else {
                        photo.etag = Md5Util.md5(mediaInfo.videoPath);
                        photo.path = MediaPaths.cloudVideoPath(photo.etag);
                        videoFile = new File(mediaInfo.videoPath);
                        photo.absolute_path = mediaInfo.videoPath;
                    }
                    //非快速模式
                    if (!mediaInfo.videoCrop) {
                        photo.start = mediaInfo.videoClipStart;
                        photo.end = mediaInfo.videoClipEnd;
                        photo.rotate = mediaInfo.viewRotateDegree / 90;
                    } else { //快速模式
                        photo.start = 0;
                        photo.end = mediaInfo.cropDuration;
                        photo.rotate = 0;
                    }
                    photo.top = mediaInfo.videoTop;
                    if (CollectionUtil.isNotEmpty(mediaInfo.subText)) {
                        photo.text = mediaInfo.subText;
                    }
                    // Length is the probed duration cast to long, and size is in KB (bytes /
                    // 1024). The bit rate is size divided by duration, guarded against zero. For
                    // example, 5,242,880 bytes is 5120 KB, and over a duration of 10 that gives
                    // 512.
                    VideoInfo videoInfo = VideoUtils.readVideoInfo(videoFile.getPath());
                    photo.length = (long) videoInfo.videoDuration;
                    photo.size = videoFile.length() / 1024;
                    if (videoInfo.videoDuration != 0) {
                        photo.bit_rate = (int) (photo.size / videoInfo.videoDuration);
                    }
                    albumConfigParam.segments.add(photo);
                } else if (mediaInfo.type.equals("type_text")) {
                    // A text segment carries only its type and subtitle text; it has no file, etag
                    // or timing.
                    photo.type = "subtitle";
                    photo.text = mediaInfo.subText;
                    albumConfigParam.segments.add(photo);
                }
            }
        }

        //收集音频信息
        if (CollectionUtil.isNotEmpty(draftBean.musicBeanList)) {
            albumConfigParam.audios = new ArrayList<>();
            for (int i = 0; i < draftBean.musicBeanList.size(); i++) {
                MusicBean musicBean = draftBean.musicBeanList.get(i);
                CloudAskRequest.Audio audio = new CloudAskRequest.Audio();
                // A non-empty musicSubUrl marks a track that already lives in the cloud: its URL
                // becomes the path and the type is "cloud". Otherwise the track is "local" and its
                // path is derived from the etag of the raw musicPath.
                audio.etag = Md5Util.md5(musicBean.musicPath);
                if (CollectionUtil.isNotEmpty(musicBean.musicSubUrl)) {
                    audio.path = musicBean.musicSubUrl;
                    audio.type = "cloud";
                } else {
                    audio.path = MediaPaths.cloudAudioPath(audio.etag);
                    audio.type = "local";
                }
                // Size is in KB and length is MediaProbe's duration divided by 1000. For example,
                // 180000 gives length 180, and 3600 KB over 180 gives bit_rate 20. The bit rate is
                // skipped when the length is not positive.
                audio.size = new File(musicBean.musicPath).length() / 1024;
                audio.start = musicBean.startTime;
                audio.end = musicBean.endTime;
                audio.length = MediaProbe.getDuration(musicBean.musicPath) / 1000;
                if (audio.length > 0) {
                    audio.bit_rate = (int) (audio.size / audio.length);
                }
                audio.krc_path = musicBean.krcPath;
                albumConfigParam.audios.add(audio);
            }
        }

        // In MV mode the audios list is replaced by a new list holding only the MV track, so any
        // plain-music entries built above are dropped.
        if (draftBean.isMvMusic && draftBean.mvMusicBean != null) {
            CloudAskRequest.MVAudio mvAudio = new CloudAskRequest.MVAudio();
            if (draftBean.mvTemplatePath != null) {
                // Removes ".gz" so the path names the unpacked template, for example
                // "mv/t.json.gz" becomes "mv/t.json". The etag is then taken from rootDir plus
                // that relative path.
                String templatePath = draftBean.mvTemplatePath.replace(".gz", "");
                mvAudio.path = templatePath;
            }

            mvAudio.etag = Md5Util.md5(AppConfig.rootDir + mvAudio.path);

            albumConfigParam.mv = mvAudio;

            albumConfigParam.audios = new ArrayList<>();

            MusicNetBeanResponse.MusicBean mvMusicBean = draftBean.mvMusicBean;

            CloudAskRequest.Audio audio = new CloudAskRequest.Audio();
            audio.etag = Md5Util.md5(AppConfig.rootDir + mvMusicBean.audio_path);
            audio.type = "cloud";
            audio.path = mvMusicBean.audio_path;
            audio.size = new File(AppConfig.rootDir + mvMusicBean.audio_path).length() / 1024;

            // The MV track is sent with a fixed range, start 0 and end -1, rather than a user
            // trim. Alignment is carried by the offset instead.
            audio.start = 0.0f;
            audio.end = -1.0f;

            audio.offset = draftBean.mvMusicBean.offset;
            audio.id = draftBean.mvMusicBean.id;
            audio.code = draftBean.mvMusicBean.code;
            audio.name = draftBean.mvMusicBean.name;
            audio.url = draftBean.mvMusicBean.audio_url;
            audio.font = draftBean.mvMusicBean.fontInfo;
            // Duration is MediaProbe's value divided by 1000 and truncated to int, so a value of
            // 215500 becomes 215.
            audio.duration = (int) (MediaProbe.getDuration(AppConfig.rootDir + mvMusicBean.audio_path) / 1000);
            if (audio.length > 0) {
                audio.bit_rate = (int) (audio.size / audio.length);
            }
            // KRC lyrics take precedence over LRC; when neither path is set, no lyrics fields are
            // sent.
            if (mvMusicBean.krc_path != null) {
                audio.lyrics_path = mvMusicBean.krc_path;
                audio.lyrics_type = "krc";
            } else if (mvMusicBean.lrc_path != null) {
                audio.lyrics_path = mvMusicBean.lrc_path;
                audio.lyrics_type = "lrc";
            }

            albumConfigParam.audios.add(audio);
        }

        //收集一些额外配置信息
        albumConfigParam.original_sound = draftBean.videoOpen;
        albumConfigParam.video_text_style = draftBean.videoTextStyleId;
        albumConfigParam.template_data = draftBean.template_data;
        albumConfigParam.style_data = draftBean.style_data;
        albumConfigParam.font_data = draftBean.font_data;
        albumConfigParam.color_data = draftBean.color_data;
        albumConfigParam.mv_data = draftBean.mv_data;

        return albumConfigParam;
    }

    /**
     * 构建云端影戏配置信息
     */
    private static CloudVideoConfig.ConfigParam buildFilmConfig(Draft draft) {
        // For a draft, the short-film config is the file at its ser path; for a saved video it is
        // the video's config path. Both go through the same builder.
        return buildFilmConfigParam(draft.getSerPath());
    }

    private static CloudVideoConfig.FilmConfigParam buildFilmConfig(Video video) {
        return buildFilmConfigParam(video.getConfigPath());
    }

    /**
     * Builds the short-film render request from the JSON config. Returns null if the file is
     * missing or the cache cannot be parsed. Device details come from android.os.Build and the app
     * version from AppInfoUtil.
     */
    private static CloudVideoConfig.FilmConfigParam buildFilmConfigParam(String configPath) {
        String config = DraftPathUtil.toAbsolutePath(configPath);
        CloudVideoConfig.FilmConfigParam configParam = new CloudVideoConfig.FilmConfigParam();

        File file = new File(config);
        if (!file.exists()) {
            return null;
        }

        String draftContent = ShortFilmDraftManager.getInstance().readDraftFile(config);
        ShortFilmCache shortFilmCache = ShortFilmJsonUtil.fromJsonCache(draftContent);
        if (shortFilmCache == null) {
            return null;
        }

        //获取每一幕的配置信息
        ShortFilmJSONBean shortFilmJSONBean = ShortFilmScenarioParser.parseAllScenarios(shortFilmCache.mShortFilmJSON);
        configParam.mp4_duration = shortFilmJSONBean.videoDuration;
        configParam.hd = shortFilmJSONBean.hd;

        //配置渲染服务版本
        configParam.render_version = String.valueOf(AppConfig.sessionPort);
        configParam.name = Build.MANUFACTURER;
        configParam.device_type = Build.MODEL;
        configParam.os = "android" + Build.VERSION.RELEASE;
        configParam.app_version = AppInfoUtil.getVersionName();

        //组装音频信息
        configParam.audios = buildCloudAudios(shortFilmJSONBean);
        configParam.mv = buildMvAudio(shortFilmJSONBean);

        configParam.scenarios = buildScenarios(shortFilmJSONBean);

        //组装 mv 信息
        configParam.mv_data = shortFilmJSONBean.mvTemplate;

        return configParam;
    }

    /**
     * Maps each local scenario to its cloud form by type, keeping the original order. Unknown
     * types, and a null from buildHeadScenario, are left out of the list.
     */
    private static List<ScenariosInfo> buildScenarios(ShortFilmJSONBean shortFilmJSONBean) {

        List<ScenariosInfo> scenarios = new ArrayList<>();
        for (int i = 0; i < shortFilmJSONBean.scenarios.size(); i++) {
            ScenariosJSONBean scenario = shortFilmJSONBean.scenarios.get(i);
            ScenariosInfo scenariosInfo = null;
            switch (scenario.type) {
                case "header":
                    scenariosInfo = buildHeadScenario(scenario);
                    break;
                case "photo":
                    scenariosInfo = buildPhotoScenario(scenario);
                    break;
                case "video":
                    scenariosInfo = buildVideoScenario(shortFilmJSONBean, scenario);
                    break;
                case "text":
                    scenariosInfo = buildTextScenario(scenario);
                    break;
                case "tail":
                    scenariosInfo = buildTailScenario(scenario);
                    break;
                case "ae":
                    scenariosInfo = buildCustomScenario(scenario);
                    break;
            }

            if (scenariosInfo != null) {
                scenarios.add(scenariosInfo);
            }
        }

        return scenarios;
    }

    /**
     * An MV entry is produced only when the film has an MV and its template file exists. The etag
     * hashes the absolute path, the same one collectConfigFiles used when it listed the upload.
     */
    private static CloudAskRequest.MVAudio buildMvAudio(ShortFilmJSONBean shortFilmJSONBean) {
        if (shortFilmJSONBean != null && shortFilmJSONBean.hasMv) {
            String mvPath = DraftPathUtil.toAbsolutePath(shortFilmJSONBean.mvPath);
            File file = new File(mvPath);
            if (file.exists()) {
                CloudAskRequest.MVAudio mvAudio = new CloudAskRequest.MVAudio();
                mvAudio.etag = Md5Util.md5(mvPath);
                mvAudio.path = MediaPaths.cloudTemplatePath(mvAudio.etag);
                return mvAudio;
            }
        }

        return null;
    }

    /**
     * Converts every local audio track to a cloud track in order. A stored etag is kept; if it is
     * empty and a path exists, the etag is computed from the absolute path. The cloud path is
     * always derived from the final etag.
     */
    private static List<CloudAskRequest.CloudAudio> buildCloudAudios(ShortFilmJSONBean shortFilmJSONBean) {
        List<CloudAskRequest.CloudAudio> audios = new ArrayList<>();
        List<AudioJSONBean> audioJSONBeans = shortFilmJSONBean.audios;
        for (int i = 0; i < audioJSONBeans.size(); i++) {
            AudioJSONBean audioJSONBean = audioJSONBeans.get(i);
            CloudAskRequest.CloudAudio audio = new CloudAskRequest.CloudAudio();

            audio.local = audioJSONBean.local;
            audio.start = audioJSONBean.start;
            audio.end = audioJSONBean.end;
            audio.name = audioJSONBean.name;
            audio.size = audioJSONBean.size;
            audio.etag = audioJSONBean.etag;
            if (CollectionUtil.isEmpty(audioJSONBean.etag) && CollectionUtil.isNotEmpty(audioJSONBean.path)) {
                audio.etag = Md5Util.md5(DraftPathUtil.toAbsolutePath(audioJSONBean.path));
            }
            audio.path = MediaPaths.cloudAudioPath(audio.etag);
            audio.lyrics_path = audioJSONBean.lyrics_path;
            audio.lyrics_type = audioJSONBean.lyrics_type;
            audio.duration = audioJSONBean.duration;
            audio.offset = audioJSONBean.offset;
            audio.id = audioJSONBean.id;
            audio.code = audioJSONBean.code;
            audio.url = audioJSONBean.url;
            audio.font_data = audioJSONBean.fontInfo;

            audios.add(audio);
        }

        return audios;
    }

    /**
     * Copies the title, credits, colour, font and filter into a HeadDataInfo. Returns null only
     * for a null scenario, which buildScenarios then drops.
     */
    private static HeadScenariosInfo buildHeadScenario(ScenariosJSONBean scenarios) {
        if (scenarios == null) {
            return null;
        }

        HeadScenariosInfo headScenariosInfo = new HeadScenariosInfo();
        HeadDataInfo headDataInfo = new HeadDataInfo();
        ScenariosJSONBean.HeadJSONBean scenario = (ScenariosJSONBean.HeadJSONBean) scenarios.data;
        headDataInfo.title = scenario.title;
        headDataInfo.author_zh = scenario.author_zh;
        headDataInfo.author_en = scenario.author_en;
        headDataInfo.sub_title = scenario.sub_title;
        headDataInfo.star_en = scenario.star_en;
        headDataInfo.star_zh = scenario.star_zh;
        headDataInfo.text_color = scenario.text_color;
        headDataInfo.font = scenario.fontInfo;

        if (scenario.background_video != null && CollectionUtil.isNotEmpty(scenario.background_video.path)) {
            // The background_video object is shared with the parsed local scenario, not copied.
            // Overwriting its path with the etag-derived cloud path therefore also changes the
            // in-memory local bean.
            headDataInfo.background_video = scenario.background_video;
            headDataInfo.background_video.path = MediaPaths.cloudVideoPath(headDataInfo.background_video.etag);
        }
        headDataInfo.filter = scenario.filter;
        // A remote logo is sent as logo_url. A local logo gets an etag from its absolute path, and
        // logo_path is overwritten with the etag-derived cloud path, so the local-path assignment
        // just above it never survives.
        if (CollectionUtil.isNotEmpty(scenarios.vista_path)) {
            if (scenarios.vista_path.startsWith("http")) {
                headDataInfo.logo_url = scenarios.vista_path;
            } else {
                headDataInfo.logo_path = scenarios.vista_path;
                headDataInfo.logo_etag = Md5Util.md5(DraftPathUtil.toAbsolutePath(scenarios.vista_path));
                headDataInfo.logo_path = MediaPaths.cloudPhotoPath(headDataInfo.logo_etag);
            }
        }

        headScenariosInfo.data = headDataInfo;
        // If the scenario has no template conf, the default head template from
        // ShortFilmTemplateManager is used. A missing conf etag is then filled from the absolute
        // conf path, which changes that conf object in place.
        if (scenarios.templateConf == null) {
            headScenariosInfo.conf = ShortFilmTemplateManager.create().getHeadConf();
        } else {
            headScenariosInfo.conf = scenarios.templateConf;
        }

        if (CollectionUtil.isEmpty(headScenariosInfo.conf.etag)) {
            headScenariosInfo.conf.etag = Md5Util.md5(DraftPathUtil.toAbsolutePath(headScenariosInfo.conf.path));
        }

        return headScenariosInfo;
    }

    /**
     * Builds a photo scenario. Each photo keeps its stored etag, or gets one from the raw photo
     * path, and is addressed by its etag-derived cloud path. Background video, text, logo,
     * template conf and optional transition follow.
     */
    private static PhotoScenariosInfo buildPhotoScenario(ScenariosJSONBean scenarios) {
        PhotoScenariosInfo photoScenariosInfo = new PhotoScenariosInfo();
        PhotoDataInfo photoDataInfo = new PhotoDataInfo();
        List<PhotoInfo> photoInfoList = new ArrayList<>();
        PhotoJSONBean scenario = (PhotoJSONBean) scenarios.data;
        List<PhotoJSONBean.Photo> photos = scenario.photos;
        for (PhotoJSONBean.Photo photo : photos) {
            PhotoInfo photoInfo = new PhotoInfo();
            if (CollectionUtil.isEmpty(photo.etag)) {
                photoInfo.etag = Md5Util.md5(photo.path);
            } else {
                photoInfo.etag = photo.etag;
            }
            photoInfo.originPath = photo.originPath;
            photoInfo.path = MediaPaths.cloudPhotoPath(photoInfo.etag);
            photoInfo.rotate = photo.rotate;
            // The size is measured by FileSizeUtil at the absolute form of the etag-derived cloud
            // path, not at photo.path, and is then truncated to int.
            photoInfo.size = (int) FileSizeUtil.getFileSize(DraftPathUtil.toAbsolutePath(photoInfo.path), 2);

            photoInfo.rect = photo.rect;
            photoInfoList.add(photoInfo);
        }

        photoDataInfo.photos = photoInfoList;
        if (scenario.background_video != null && CollectionUtil.isNotEmpty(scenario.background_video.path)) {
            photoDataInfo.background_video = scenario.background_video;
            photoDataInfo.background_video.path = MediaPaths.cloudVideoPath(photoDataInfo.background_video.etag);
        }
        photoDataInfo.filter = scenario.filter;
        photoScenariosInfo.type = "photo";
        // A text overlay is copied into a fresh BiliTextInfo only when the scenario has one;
        // without it, photoDataInfo.text stays unset.
        if (scenario.text != null) {
            BiliTextInfo biliTextInfo = new BiliTextInfo();
            photoDataInfo.text = biliTextInfo;
            photoDataInfo.text.style = scenario.text.style;
            photoDataInfo.text.content = scenario.text.content;
            photoDataInfo.text.font = scenario.text.fontInfo;
            photoDataInfo.text.text_color = scenario.text.text_color;
            photoDataInfo.filter = scenario.filter;
        }

        if (CollectionUtil.isNotEmpty(scenarios.vista_path)) {
            if (scenarios.vista_path.startsWith("http")) {
                photoDataInfo.logo_url = scenarios.vista_path;
            } else {
                photoDataInfo.logo_path = scenarios.vista_path;
                photoDataInfo.logo_etag = Md5Util.md5(DraftPathUtil.toAbsolutePath(scenarios.vista_path));
                photoDataInfo.logo_path = MediaPaths.cloudPhotoPath(photoDataInfo.logo_etag);
            }
        }

        photoScenariosInfo.data = photoDataInfo;

        if (scenarios.templateConf == null) {
            photoScenariosInfo.conf = ShortFilmTemplateManager.create().getPhotoConf();
        } else {
            photoScenariosInfo.conf = scenarios.templateConf;
        }

        if (CollectionUtil.isEmpty(photoScenariosInfo.conf.etag)) {
            photoScenariosInfo.conf.etag = Md5Util.md5(DraftPathUtil.toAbsolutePath(photoScenariosInfo.conf.path));

        }

        // A transition is optional. When present, its object is shared with the local scenario and
        // a missing etag is filled from its absolute path.
        if (scenarios.templateTransition != null) {
            photoScenariosInfo.transition = scenarios.templateTransition;
            if (CollectionUtil.isEmpty(photoScenariosInfo.transition.etag)) {
                photoScenariosInfo.transition.etag = Md5Util.md5(DraftPathUtil.toAbsolutePath(photoScenariosInfo.transition.path));
            }
        }

        return photoScenariosInfo;
    }

    /**
     * Builds a video scenario: clip range, volume, etag and size, text overlay, pixel size,
     * rotation, crop rect, filter, bit rate, logo, then template conf and transition. The
     * film-wide mute flag takes priority over each clip's own volume.
     */
    private static VideoScenariosInfo buildVideoScenario(ShortFilmJSONBean shortFilmJSONBean, ScenariosJSONBean scenarios) {
        VideoScenariosInfo videoScenariosInfo = new VideoScenariosInfo();
        VideoJSONBean scenario = (VideoJSONBean) scenarios.data;
        cn.galvivo.modules.short_film.bean.cloud.BaseBean.VideoInfo videoInfo = new cn.galvivo.modules.short_film.bean.cloud.BaseBean.VideoInfo();
        videoInfo.start = scenario.start;
        videoInfo.end = scenario.end;

        //修改音量值
        if (shortFilmJSONBean.isOriginalMute) {
            videoInfo.volume = 0;
            scenario.volume = 0;
        } else {
            videoInfo.volume = (int) scenario.volume;
        }
        // A stored md5 is preferred as the etag; otherwise the raw path string is hashed. The
        // cloud video path is then derived from that etag.
        if (CollectionUtil.isNotEmpty(scenario.md5)) {
            videoInfo.etag = scenario.md5;
        } else {
            videoInfo.etag = Md5Util.md5(scenario.path);
        }

        videoInfo.path = MediaPaths.cloudVideoPath(videoInfo.etag);
        // Length is the clip duration: start 2 and end 7.5 gives 5.5. Size is measured from the
        // local file through measureVideoSize.
        videoInfo.size = measureVideoSize(scenario.path);
        videoInfo.length = scenario.end - scenario.start;

        if (scenario.text != null) {
            BiliTextInfo biliTextInfo = new BiliTextInfo();
            videoInfo.text = biliTextInfo;
            videoInfo.text.font = scenario.text.fontInfo;
            videoInfo.text.text_color = scenario.text.text_color;
            videoInfo.text.content = scenario.text.content;
            videoInfo.text.style = scenario.text.style;
        }

        videoInfo.width_pixel = scenario.videoWidth;
        videoInfo.height_pixel = scenario.videoHeight;
        videoInfo.rotate = (int) scenario.rotate;
        // The crop rect is copied field by field into a new cloud Rect only when the scenario has
        // one; otherwise no rect is sent.
        if (scenario.rect != null) {
            Rect rect = new Rect();
            videoInfo.rect = rect;
            videoInfo.rect.x = scenario.rect.x;
            videoInfo.rect.y = scenario.rect.y;
            videoInfo.rect.w = scenario.rect.w;
            videoInfo.rect.h = scenario.rect.h;
        }
        videoInfo.filter = scenario.filter;
        videoInfo.bit_rate = scenario.bit_rate;

        videoInfo.start = scenario.start;
        videoInfo.end = scenario.end;

        if (CollectionUtil.isNotEmpty(scenarios.vista_path)) {
            if (scenarios.vista_path.startsWith("http")) {
                videoInfo.logo_url = scenarios.vista_path;
            } else {
                videoInfo.logo_path = scenarios.vista_path;
                videoInfo.logo_etag = Md5Util.md5(DraftPathUtil.toAbsolutePath(scenarios.vista_path));
                videoInfo.logo_path = MediaPaths.cloudPhotoPath(videoInfo.logo_etag);
            }
        }

        videoScenariosInfo.data = videoInfo;

        if (scenarios.templateConf == null) {
            videoScenariosInfo.conf = ShortFilmTemplateManager.create().getNormalConf();
        } else {
            videoScenariosInfo.conf = scenarios.templateConf;
        }

        // The conf etag is filled only when empty. Like the other builders, this changes the
        // shared conf object that the local scenario also holds.
        if (CollectionUtil.isEmpty(videoScenariosInfo.conf.etag)) {
            videoScenariosInfo.conf.etag = Md5Util.md5(DraftPathUtil.toAbsolutePath(videoScenariosInfo.conf.path));
        }

        if (scenarios.templateTransition != null) {
            videoScenariosInfo.transition = scenarios.templateTransition;
            if (CollectionUtil.isEmpty(videoScenariosInfo.transition.etag)) {
                videoScenariosInfo.transition.etag = Md5Util.md5(DraftPathUtil.toAbsolutePath(videoScenariosInfo.transition.path));
            }
        }

        return videoScenariosInfo;
    }

    /**
     * Returns 0 for a null or empty path. Otherwise it asks FileSizeUtil for the size of the
     * absolute file, with the same mode argument used for photos.
     */
    private static float measureVideoSize(String scenario) {
        if (CollectionUtil.isEmpty(scenario)) {
            return 0;
        }
        return (float) FileSizeUtil.getFileSize(new File(DraftPathUtil.toAbsolutePath(scenario)).getAbsolutePath(), 2);
    }

    /**
     * Builds a text scenario. The background video is first copied as-is, which may be null. When
     * it has a path, that same shared object gets its path replaced by the etag-derived cloud
     * path.
     */
    private static TextScenariosInfo buildTextScenario(ScenariosJSONBean scenarios) {
        TextScenariosInfo textScenariosInfo = new TextScenariosInfo();
        TextInfo textInfo = new TextInfo();
        TextJSONBean scenario = (TextJSONBean) scenarios.data;
        textInfo.background_video = scenario.background_video;
        textInfo.scenario_text = scenario.scenario_text;
        textInfo.font = scenario.fontInfo;

        if (scenario.background_video != null && CollectionUtil.isNotEmpty(scenario.background_video.path)) {
            textInfo.background_video = scenario.background_video;
        }

        if (scenario.background_video != null && CollectionUtil.isNotEmpty(scenario.background_video.path)) {
            textInfo.background_video = scenario.background_video;
            textInfo.background_video.path = MediaPaths.cloudVideoPath(textInfo.background_video.etag);
        }
        textInfo.filter = scenario.filter;

        // Logo handling is the same as for the other scenarios: a remote URL is passed through,
        // and a local file is hashed from its absolute path and addressed by its cloud photo path.
        if (CollectionUtil.isNotEmpty(scenarios.vista_path)) {
            if (scenarios.vista_path.startsWith("http")) {
                textInfo.logo_url = scenarios.vista_path;
            } else {
                textInfo.logo_path = scenarios.vista_path;
                textInfo.logo_etag = Md5Util.md5(DraftPathUtil.toAbsolutePath(scenarios.vista_path));
                textInfo.logo_path = MediaPaths.cloudPhotoPath(textInfo.logo_etag);
            }
        }

        textScenariosInfo.data = textInfo;
        if (scenarios.templateConf == null) {
            textScenariosInfo.conf = ShortFilmTemplateManager.create().getTextConf();
        } else {
            textScenariosInfo.conf = scenarios.templateConf;
        }

        if (CollectionUtil.isEmpty(textScenariosInfo.conf.etag)) {
            textScenariosInfo.conf.etag = Md5Util.md5(DraftPathUtil.toAbsolutePath(textScenariosInfo.conf.path));
        }

        if (scenarios.templateTransition != null) {
            textScenariosInfo.transition = scenarios.templateTransition;
            if (CollectionUtil.isEmpty(textScenariosInfo.transition.etag)) {
                textScenariosInfo.transition.etag = Md5Util.md5(DraftPathUtil.toAbsolutePath(textScenariosInfo.transition.path));
            }
        }

        return textScenariosInfo;
    }

    /**
     * A tail scenario carries only credit names plus a template conf, defaulting to the tail
     * template. It has no logo, background video or transition.
     */
    private static TailScenariosInfo buildTailScenario(ScenariosJSONBean scenarios) {
        TailScenariosInfo tailScenariosInfo = new TailScenariosInfo();
        TailInfo tailInfo = new TailInfo();
        TailJSONBean scenario = (TailJSONBean) scenarios.data;
        tailInfo.star_zh = scenario.star_zh;
        tailInfo.star_en = scenario.star_en;
        tailInfo.author_en = scenario.author_en;
        tailInfo.author_zh = scenario.author_zh;
        tailScenariosInfo.data = tailInfo;
        if (scenarios.templateConf == null) {
            tailScenariosInfo.conf = ShortFilmTemplateManager.create().getTailConf();
        } else {
            tailScenariosInfo.conf = scenarios.templateConf;
        }

        if (CollectionUtil.isEmpty(tailScenariosInfo.conf.etag)) {
            tailScenariosInfo.conf.etag = Md5Util.md5(DraftPathUtil.toAbsolutePath(tailScenariosInfo.conf.path));
        }

        return tailScenariosInfo;
    }

    /**
     * Builds an "ae" scenario. The text and mask video paths are copied unchanged, and conf and
     * transition are copied only when present. Unlike the other types, there is no default
     * template and no etag back-fill.
     */
    private static ScenariosInfo buildCustomScenario(ScenariosJSONBean scenarios) {
        CustomJSONBean scenario = (CustomJSONBean) scenarios.data;
        CustomScenariosInfo scenariosInfo = new CustomScenariosInfo();
        CustomDataInfo customDataInfo = new CustomDataInfo();
        customDataInfo.text_video = scenario.text_video;
        customDataInfo.mask_video = scenario.mask_video;
        if (scenario.background_video != null && CollectionUtil.isNotEmpty(scenario.background_video.path)) {
            customDataInfo.background_video = scenario.background_video;
        }

        if (CollectionUtil.isNotEmpty(scenarios.vista_path)) {
            if (scenarios.vista_path.startsWith("http")) {
                customDataInfo.logo_url = scenarios.vista_path;
            } else {
                customDataInfo.logo_path = scenarios.vista_path;
                customDataInfo.logo_etag = Md5Util.md5(DraftPathUtil.toAbsolutePath(scenarios.vista_path));
                customDataInfo.logo_path = MediaPaths.cloudPhotoPath(customDataInfo.logo_etag);
            }
        }

        scenariosInfo.data = customDataInfo;
        if (scenarios.templateConf != null) {
            scenariosInfo.conf = scenarios.templateConf;
        }

        if (scenarios.templateTransition != null) {
            scenariosInfo.transition = scenarios.templateTransition;
        }

        return scenariosInfo;
    }

    /////////////////////////////////////////// 保存云端影戏配置到草稿箱 ///////////////////////////////////////////

    public static void saveDraftCache(Draft draft, String jsonData, ResourceUpdater.ProgressListener downloadListener) {
        // A null parse result, such as malformed JSON, leaves both the draft file and the database
        // row untouched.
        ShortFilmCache shortFilmCache = parseFilmCache(jsonData, downloadListener);
        if (shortFilmCache == null) {
            return;
        }

        // Both UUIDs are taken from the draft's slide code, so the rebuilt cache keeps the draft's
        // identity.
        shortFilmCache.shortFilmUUID = draft.getSlideCode();
        shortFilmCache.videoUUID = draft.getSlideCode();

        // The draft file is written before the database row is updated, so a row marked as a short
        // film always has its config file already written.
        ShortFilmDraftManager.getInstance().saveDraftTo(shortFilmCache, DraftPathUtil.toAbsolutePath(draft.getSerPath()));

        //更新数据库
        draft.setSavedAt(new Date());
        // Marks the draft as a short film (slide type 4396), which is what collectFiles(Draft) and
        // buildConfig(Draft) test for on later uploads.
        draft.setSlideType(4396);
        draft.setSlideCode(shortFilmCache.shortFilmUUID);
        draft.setUdid(AppConfig.userImageDir);

        DraftDao.getInstance().createOrUpdate(draft);
    }

    ////////////////////////////////////////// 保存配置信息到草稿箱 //////////////////////////////////////////////////

    public static void saveVideoCache(Video video, String jsonData, ResourceUpdater.ProgressListener downloadListener) {
        // Same flow as saveDraftCache, but for a saved video. The film duration is taken from the
        // video record, the cache is written to the video's config path, and the row gets slide
        // type 5 and a new creation date.
        ShortFilmCache shortFilmCache = parseFilmCache(jsonData, downloadListener);
        if (shortFilmCache == null) {
            return;
        }

        shortFilmCache.shortFilmUUID = video.getSlideCode();
        shortFilmCache.videoUUID = video.getSlideCode();
        shortFilmCache.mShortFilmJSON.videoDuration = video.getDuration();

        //保存电影信息到草稿箱中
        ShortFilmDraftManager.getInstance().saveDraftTo(shortFilmCache, DraftPathUtil.toAbsolutePath(video.getConfigPath()));

        //更新数据库
        video.setCreatedAt(new Date());
        video.setSlideType(5);
        VideoDao.getInstance().createOrUpdateVideo(video);
    }

    /**
     * 从云端影戏配置 data（即 param）数据中解析出 ShortFilmCache 信息
     */
    private static ShortFilmCache parseFilmCache(String jsonData, ResourceUpdater.ProgressListener downloadListener) {
        // Parses the "param" object in two passes. The first uses a Gson that skips scenarios to
        // fill the plain fields. The second uses FilmConfigDeserializer to build the typed
        // scenario list, which is then grafted onto the first result. Any exception is printed and
        // swallowed; if no config object was produced, null is returned.
        CloudVideoConfig.FilmConfigParam configParam = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            Gson gson = ShortFilmJsonUtil.createGsonExcludingScenarios();
            // optString gives an empty string when "param" is absent, and Gson maps an empty
            // string to null, so a missing param ends in a null return.
            configParam = gson.fromJson(jsonObject.optString("param"), CloudVideoConfig.FilmConfigParam.class);

            //自定义scenarios解析
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(CloudVideoConfig.FilmConfigParam.class, new FilmConfigDeserializer());
            Gson customGson = builder.create();
            CloudVideoConfig.FilmConfigParam scenariosConfig = customGson.fromJson(jsonObject.optString("param"), CloudVideoConfig.FilmConfigParam.class);

            configParam.scenarios = scenariosConfig.scenarios;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (configParam == null) {
            return null;
        }

        // The conversion order matters. applyMvAudio sets hasMv, which applyMvMusic reads. The
        // video conversions in convertScenarios set isOriginalMute on the same bean. Templates are
        // downloaded only after the scenarios exist.
        ShortFilmJSONBean shortFilmJSONBean = new ShortFilmJSONBean();

        //组装音频信息
        convertAudios(shortFilmJSONBean, configParam.audios);

        //组装Mv音频信息
        applyMvAudio(shortFilmJSONBean, configParam.mv);

        //组装Mv音乐信息
        applyMvMusic(configParam, shortFilmJSONBean);

        //构建自定义解析场景信息
        convertScenarios(shortFilmJSONBean, configParam.scenarios);

        shortFilmJSONBean.hd = configParam.hd;

        //构建Mv模版信息
        shortFilmJSONBean.mvTemplate = configParam.mv_data;

        //下载模版和转场资源
        prepareTemplates(shortFilmJSONBean, downloadListener);

        ShortFilmCache shortFilmCache = new ShortFilmCache();

        // The head flag is taken from the cloud scenario types; any "header" entry sets
        // hasFilmHead.
        boolean hasHead = false;
        List<ScenariosInfo> scenariosInfos = configParam.scenarios;
        for (ScenariosInfo scenario : scenariosInfos) {
            if ("header".equals(scenario.type)) {
                hasHead = true;
                break;
            }
        }

        shortFilmCache.hasFilmHead = hasHead;
        shortFilmCache.mShortFilmJSON = shortFilmJSONBean;

        return shortFilmCache;
    }

    /**
     * When the film has an MV, the first cloud audio becomes its music, so audios must be
     * non-empty. Later assignments win: start ends up 0, end -1 and duration the unscaled cloud
     * value. The offset is negated, for example 1.5 becomes -1.5. Type is 1 for local tracks and 2
     * otherwise.
     */
    private static void applyMvMusic(CloudVideoConfig.FilmConfigParam configParam, ShortFilmJSONBean shortFilmJSONBean) {
        if (shortFilmJSONBean.hasMv) {
            shortFilmJSONBean.mvMusicBean = new MusicNetBeanResponse.MusicBean();
            CloudAskRequest.CloudAudio cloudAudio = configParam.audios.get(0);
            shortFilmJSONBean.mvMusicBean.duration = cloudAudio.duration / 1000;
            shortFilmJSONBean.mvMusicBean.start = cloudAudio.start;
            shortFilmJSONBean.mvMusicBean.end = cloudAudio.end;
            if (cloudAudio.local) {
                shortFilmJSONBean.mvMusicBean.type = 1;
            } else {
                shortFilmJSONBean.mvMusicBean.type = 2;
            }
            shortFilmJSONBean.mvMusicBean.audio_etag = cloudAudio.etag;
            shortFilmJSONBean.mvMusicBean.audio_size = cloudAudio.size;
            shortFilmJSONBean.mvMusicBean.offset = -cloudAudio.offset;
            shortFilmJSONBean.mvMusicBean.audio_path = cloudAudio.path;
            shortFilmJSONBean.mvMusicBean.start = 0;
            shortFilmJSONBean.mvMusicBean.end = -1;
            shortFilmJSONBean.mvMusicBean.duration = cloudAudio.duration;
            shortFilmJSONBean.mvMusicBean.id = cloudAudio.id;
            shortFilmJSONBean.mvMusicBean.code = cloudAudio.code;
            shortFilmJSONBean.mvMusicBean.name = cloudAudio.name;
            shortFilmJSONBean.mvMusicBean.audio_url = cloudAudio.url;
            shortFilmJSONBean.mvMusicBean.fontInfo = cloudAudio.font_data;
            if ("krc".equals(cloudAudio.lyrics_type)) {
                shortFilmJSONBean.mvMusicBean.krc_path = cloudAudio.lyrics_path;
            } else if ("lrc".equals(cloudAudio.lyrics_type)) {
                shortFilmJSONBean.mvMusicBean.lrc_path = cloudAudio.lyrics_path;
            }
        }
    }

    /**
     * 下载每一幕的模版和转场资源，并通知进度完成
     */
    private static void prepareTemplates(ShortFilmJSONBean shortFilmCache, ResourceUpdater.ProgressListener downloadListener) {

        // A template or transition is fetched only when its path and etag are both non-empty. The
        // listener gets 100 once the loop ends, with or without downloads, and must not be null.
        if (CollectionUtil.isNotEmpty(shortFilmCache.scenarios)) {
            for (ScenariosJSONBean scenarios : shortFilmCache.scenarios) {
                //下载模版信息
                if (scenarios.templateConf != null && !TextUtils.isEmpty(scenarios.templateConf.path) && !TextUtils.isEmpty(scenarios.templateConf.etag)) {
                    ResourceUpdater.updateResource(scenarios.templateConf.path, scenarios.templateConf.etag);
                }

                //下载转场信息
                if (scenarios.templateTransition != null && !TextUtils.isEmpty(scenarios.templateTransition.path) && !TextUtils.isEmpty(scenarios.templateTransition.etag)) {
                    ResourceUpdater.updateResource(scenarios.templateTransition.path, scenarios.templateTransition.etag);
                }
            }
        }

        downloadListener.onProgress(100);
    }

    /**
     * 将云端每一幕的信息转换为客户端的每一幕格式
     */
    private static void convertScenarios(ShortFilmJSONBean shortFilmJSONBean, List<ScenariosInfo> scenarios) {
        // The scenario list is rebuilt from scratch in cloud order. Types outside the six handled
        // ones are dropped, and each kept entry takes its type string from the cloud scenario.
        shortFilmJSONBean.scenarios = new ArrayList<>();
        for (ScenariosInfo scenario : scenarios) {

            String type = scenario.type;
            ScenariosJSONBean scenariosJSONBean = null;
            switch (type) {
                case "header":
                    scenariosJSONBean = toHeadScenario(scenario);
                    break;
                case "photo":
                    scenariosJSONBean = toPhotoScenario(scenario);
                    break;
                case "video":
                    scenariosJSONBean = toVideoScenario(shortFilmJSONBean, scenario);
                    break;
                case "text":
                    scenariosJSONBean = toTextScenario(scenario);
                    break;
                case "tail":
                    scenariosJSONBean = toTailScenario(scenario);
                    break;
                case "ae":
                    scenariosJSONBean = toCustomScenario(scenario);
                    break;
            }

            if (scenariosJSONBean != null) {
                scenariosJSONBean.type = scenario.type;
                shortFilmJSONBean.scenarios.add(scenariosJSONBean);
            }
        }
    }

    private static ScenariosJSONBean toCustomScenario(ScenariosInfo info) {
        ScenariosJSONBean scenariosJSONBean = new ScenariosJSONBean();
        CustomScenariosInfo customScenariosInfo = (CustomScenariosInfo) info;
        CustomDataInfo dataInfo = new CustomDataInfo();
        CustomJSONBean customJSONBean = new CustomJSONBean();
        scenariosJSONBean.data = customJSONBean;
        customJSONBean.text_video = DraftPathUtil.toAbsolutePath(dataInfo.text_video);
        customJSONBean.mask_video = DraftPathUtil.toAbsolutePath(dataInfo.mask_video);

        if (dataInfo.background_video != null && CollectionUtil.isNotEmpty(dataInfo.background_video.path)) {
            customJSONBean.background_video = dataInfo.background_video;
            customJSONBean.background_video.path = DraftPathUtil.toAbsolutePath(dataInfo.background_video.path);
        }

        // The template conf and transition are copied only when present. The vista path prefers
        // the remote logo URL and otherwise uses the absolute form of the logo path.
        if (customScenariosInfo.conf != null) {
            scenariosJSONBean.templateConf = customScenariosInfo.conf;
        }
        if (customScenariosInfo.transition != null) {
            scenariosJSONBean.templateTransition = customScenariosInfo.transition;
        }

        if (CollectionUtil.isNotEmpty(customScenariosInfo.data.logo_url)) {
            scenariosJSONBean.vista_path = customScenariosInfo.data.logo_url;
        } else {
            scenariosJSONBean.vista_path = DraftPathUtil.toAbsolutePath(customScenariosInfo.data.logo_path);
        }

        return scenariosJSONBean;
    }

    /**
     * Rebuilds a tail scenario from its credit names. A missing conf is replaced by the default
     * tail template so the local renderer always has one.
     */
    private static ScenariosJSONBean toTailScenario(ScenariosInfo info) {
        ScenariosJSONBean scenariosJSONBean = new ScenariosJSONBean();
        TailJSONBean data = new TailJSONBean();
        scenariosJSONBean.data = data;
        TailScenariosInfo tailScenariosInfo = (TailScenariosInfo) info;
        data.star_zh = tailScenariosInfo.data.star_zh;
        data.star_en = tailScenariosInfo.data.star_en;
        data.author_en = tailScenariosInfo.data.author_en;
        data.author_zh = tailScenariosInfo.data.author_zh;

        if (tailScenariosInfo.conf == null) {
            scenariosJSONBean.templateConf = ShortFilmTemplateManager.create().getTailConf();
        } else {
            scenariosJSONBean.templateConf = tailScenariosInfo.conf;
        }

        return scenariosJSONBean;
    }

    /**
     * Rebuilds a text scenario. The shared background video object has its path turned back into
     * an absolute local path. A missing conf gets the default text template.
     */
    private static ScenariosJSONBean toTextScenario(ScenariosInfo info) {
        ScenariosJSONBean scenariosJSONBean = new ScenariosJSONBean();
        TextJSONBean data = new TextJSONBean();
        scenariosJSONBean.data = data;
        TextScenariosInfo textScenariosInfo = (TextScenariosInfo) info;
        data.scenario_text = textScenariosInfo.data.scenario_text;
        data.fontInfo = textScenariosInfo.data.font;
        data.filter = textScenariosInfo.data.filter;
        if (textScenariosInfo.data.background_video != null && CollectionUtil.isNotEmpty(textScenariosInfo.data.background_video.path)) {
            data.background_video = textScenariosInfo.data.background_video;
            data.background_video.path = DraftPathUtil.toAbsolutePath(textScenariosInfo.data.background_video.path);
        }

        if (textScenariosInfo.conf == null) {
            scenariosJSONBean.templateConf = ShortFilmTemplateManager.create().getTextConf();
        } else {
            scenariosJSONBean.templateConf = textScenariosInfo.conf;
        }

        if (textScenariosInfo.transition != null) {
            scenariosJSONBean.templateTransition = textScenariosInfo.transition;
        }

        if (CollectionUtil.isNotEmpty(textScenariosInfo.data.logo_url)) {
            scenariosJSONBean.vista_path = textScenariosInfo.data.logo_url;
        } else {
            scenariosJSONBean.vista_path = DraftPathUtil.toAbsolutePath(textScenariosInfo.data.logo_path);
        }
        return scenariosJSONBean;
    }

    /**
     * Rebuilds a video scenario with an absolute media path. Each video sets the film-wide
     * isOriginalMute flag, so the last video scenario decides it: volumes 0 then 50 leave the film
     * unmuted.
     */
    private static ScenariosJSONBean toVideoScenario(ShortFilmJSONBean shortFilmJSONBean, ScenariosInfo info) {

        ScenariosJSONBean scenarios = new ScenariosJSONBean();
        VideoJSONBean data = new VideoJSONBean();
        scenarios.data = data;
        VideoScenariosInfo videoScenariosInfo = (VideoScenariosInfo) info;

        data.start = videoScenariosInfo.data.start;
        data.end = videoScenariosInfo.data.end;
        data.etag = videoScenariosInfo.data.etag;
        data.path = DraftPathUtil.toAbsolutePath(videoScenariosInfo.data.path);
        if (videoScenariosInfo.data.volume == 0) {
            shortFilmJSONBean.isOriginalMute = true;
            data.volume = 0;
        } else {
            shortFilmJSONBean.isOriginalMute = false;
            data.volume = videoScenariosInfo.data.volume;
        }
        data.videoWidth = videoScenariosInfo.data.width_pixel;
        data.videoHeight = videoScenariosInfo.data.height_pixel;
        data.rotate = videoScenariosInfo.data.rotate;

        data.start = videoScenariosInfo.data.start;
        data.end = videoScenariosInfo.data.end;

        if (videoScenariosInfo.data.rect != null) {
            VideoJSONBean.Rect rect = new VideoJSONBean.Rect();
            data.rect = rect;
            data.rect.x = videoScenariosInfo.data.rect.x;
            data.rect.y = videoScenariosInfo.data.rect.y;
            data.rect.w = videoScenariosInfo.data.rect.w;
            data.rect.h = videoScenariosInfo.data.rect.h;
        }
        data.filter = videoScenariosInfo.data.filter;
        data.bit_rate = videoScenariosInfo.data.bit_rate;

        if (videoScenariosInfo.data.text != null) {
            VideoJSONBean.Text text = new VideoJSONBean.Text();
            data.text = text;
            data.text.fontInfo = videoScenariosInfo.data.text.font;
            data.text.text_color = videoScenariosInfo.data.text.text_color;
            data.text.style = videoScenariosInfo.data.text.style;
            data.text.content = videoScenariosInfo.data.text.content;
        }
        if (videoScenariosInfo.conf == null) {
            scenarios.templateConf = ShortFilmTemplateManager.create().getNormalConf();
        } else {
            scenarios.templateConf = videoScenariosInfo.conf;
        }

        if (videoScenariosInfo.transition != null) {
            scenarios.templateTransition = videoScenariosInfo.transition;
        }

        if (CollectionUtil.isNotEmpty(videoScenariosInfo.data.logo_url)) {
            scenarios.vista_path = videoScenariosInfo.data.logo_url;
        } else {
            scenarios.vista_path = DraftPathUtil.toAbsolutePath(videoScenariosInfo.data.logo_path);
        }
        return scenarios;
    }

    /**
     * Rebuilds a photo scenario. Each photo path is made absolute, and a missing etag is computed
     * from that absolute path, not from the cloud-relative one. A missing conf gets the default
     * photo template.
     */
    private static ScenariosJSONBean toPhotoScenario(ScenariosInfo info) {
        ScenariosJSONBean scenarios = new ScenariosJSONBean();
        PhotoJSONBean data = new PhotoJSONBean();
        scenarios.data = data;
        PhotoScenariosInfo photoScenariosInfo = (PhotoScenariosInfo) info;

        data.photos = new ArrayList<>();
        for (PhotoInfo photoInfo : photoScenariosInfo.data.photos) {
            PhotoJSONBean.Photo photo = new PhotoJSONBean.Photo();
            photo.path = DraftPathUtil.toAbsolutePath(photoInfo.path);
            photo.originPath = photoInfo.originPath;
            photo.etag = photoInfo.etag;
            if (CollectionUtil.isEmpty(photoInfo.etag)) {
                photo.etag = Md5Util.md5(photo.path);
            } else {
                photo.etag = photoInfo.etag;
            }
            photo.rotate = photoInfo.rotate;
            data.photos.add(photo);
        }

        if (photoScenariosInfo.data.background_video != null && CollectionUtil.isNotEmpty(photoScenariosInfo.data.background_video.path)) {
            data.background_video = photoScenariosInfo.data.background_video;
            data.background_video.path = DraftPathUtil.toAbsolutePath(photoScenariosInfo.data.background_video.path);
        }

        data.filter = photoScenariosInfo.data.filter;

        if (photoScenariosInfo.data.text != null) {
            PhotoJSONBean.Text text = new PhotoJSONBean.Text();
            data.text = text;
            data.text.style = photoScenariosInfo.data.text.style;
            data.text.content = photoScenariosInfo.data.text.content;
            data.text.fontInfo = photoScenariosInfo.data.text.font;
            data.text.text_color = photoScenariosInfo.data.text.text_color;
            data.filter = photoScenariosInfo.data.filter;
        }

        if (photoScenariosInfo.conf != null) {
            scenarios.templateConf = photoScenariosInfo.conf;
        } else {
            scenarios.templateConf = ShortFilmTemplateManager.create().getPhotoConf();
        }

        if (photoScenariosInfo.transition != null) {
            scenarios.templateTransition = photoScenariosInfo.transition;
        }

        if (CollectionUtil.isNotEmpty(photoScenariosInfo.data.logo_url)) {
            scenarios.vista_path = photoScenariosInfo.data.logo_url;
        } else {
            scenarios.vista_path = DraftPathUtil.toAbsolutePath(photoScenariosInfo.data.logo_path);
        }

        return scenarios;
    }

    /**
     * Rebuilds a header scenario. The background video path is made absolute on the shared object,
     * a missing conf gets the default head template, and the logo URL takes precedence over the
     * logo path.
     */
    private static ScenariosJSONBean toHeadScenario(ScenariosInfo info) {
        ScenariosJSONBean headScenarios = new ScenariosJSONBean();
        ScenariosJSONBean.HeadJSONBean headData = new ScenariosJSONBean.HeadJSONBean();

        HeadScenariosInfo headScenariosInfo = (HeadScenariosInfo) info;

        headData.title = headScenariosInfo.data.title;
        headData.author_zh = headScenariosInfo.data.author_zh;
        headData.author_en = headScenariosInfo.data.author_en;
        headData.star_zh = headScenariosInfo.data.star_zh;
        headData.star_en = headScenariosInfo.data.star_en;
        headData.sub_title = headScenariosInfo.data.sub_title;
        headData.text_color = headScenariosInfo.data.text_color;
        headData.fontInfo = headScenariosInfo.data.font;
        if (headScenariosInfo.data.background_video != null && CollectionUtil.isNotEmpty(headScenariosInfo.data.background_video.path)) {

            headData.background_video = headScenariosInfo.data.background_video;
            headData.background_video.path = DraftPathUtil.toAbsolutePath(headData.background_video.path);
        }
        headData.filter = headScenariosInfo.data.filter;
        headScenarios.data = headData;

        if (headScenariosInfo.conf != null) {
            headScenarios.templateConf = headScenariosInfo.conf;
        } else {
            headScenarios.templateConf = ShortFilmTemplateManager.create().getHeadConf();
        }

        if (CollectionUtil.isNotEmpty(headScenariosInfo.data.logo_url)) {
            headScenarios.vista_path = headScenariosInfo.data.logo_url;
        } else {
            headScenarios.vista_path = DraftPathUtil.toAbsolutePath(headScenariosInfo.data.logo_path);
        }

        return headScenarios;
    }

    /**
     * A non-null MV always sets hasMv to true. The template content, path and etag are filled in
     * only when the file already exists locally. mvPath stores the relative path, while the
     * content is read from the absolute one.
     */
    private static void applyMvAudio(ShortFilmJSONBean shortFilmJSONBean, CloudAskRequest.MVAudio mv) {
        if (mv != null) {
            String absolutePath = DraftPathUtil.toAbsolutePath(mv.path);
            File file = new File(absolutePath);
            if (file.exists()) {
                String content = ShortFilmJsonUtil.readFileToString(absolutePath);
                shortFilmJSONBean.mv = ShortFilmJsonUtil.parseNullableJsonValue(content);
                shortFilmJSONBean.mvPath = mv.path;
                shortFilmJSONBean.mvEtag = mv.etag;
            }

            shortFilmJSONBean.hasMv = true;
        } else {
            shortFilmJSONBean.hasMv = false;
        }
    }

    /**
     * Replaces the audio list with one local entry per cloud track, in order. Paths are made
     * absolute and every other field is copied one to one. The cloud list must not be null.
     */
    private static void convertAudios(ShortFilmJSONBean shortFilmJSONBean, List<CloudAskRequest.CloudAudio> audios) {
        shortFilmJSONBean.audios = new ArrayList<>();
        for (CloudAskRequest.CloudAudio audio : audios) {
            AudioJSONBean audioJSONBean = new AudioJSONBean();
            audioJSONBean.local = audio.local;
            audioJSONBean.start = audio.start;
            audioJSONBean.end = audio.end;
            audioJSONBean.path = DraftPathUtil.toAbsolutePath(audio.path);
            audioJSONBean.name = audio.name;
            audioJSONBean.etag = audio.etag;
            audioJSONBean.size = audio.size;

            audioJSONBean.lyrics_path = audio.lyrics_path;
            audioJSONBean.lyrics_type = audio.lyrics_type;

            audioJSONBean.duration = audio.duration;
            audioJSONBean.offset = audio.offset;
            audioJSONBean.id = audio.id;
            audioJSONBean.code = audio.code;
            audioJSONBean.url = audio.url;
            audioJSONBean.fontInfo = audio.font_data;

            shortFilmJSONBean.audios.add(audioJSONBean);
        }
    }

    /**
     * 自定义解析场景信息,从JSON中解析正确的scenarios数据
     */
    public static class FilmConfigDeserializer implements JsonDeserializer<CloudVideoConfig.FilmConfigParam> {
        /**
         * Builds a FilmConfigParam holding only the scenario list, reading the "type" of each
         * element and parsing it with a plain Gson into the matching scenario subclass. Types
         * other than header, photo, video, text and tail are not added. A missing "scenarios"
         * array or "type" field throws, and parseFilmCache catches that.
         */
        @Override
        public CloudVideoConfig.FilmConfigParam deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            CloudVideoConfig.FilmConfigParam config = new CloudVideoConfig.FilmConfigParam();
            JsonArray scenariosJsonArray = json.getAsJsonObject().get("scenarios").getAsJsonArray();

            config.scenarios = new ArrayList<>();

            for (JsonElement scenarioElement : scenariosJsonArray) {
                JsonObject scenarioObject = scenarioElement.getAsJsonObject();
                String type = scenarioObject.get("type").getAsString();

                switch (type) {
                    case "header":
                        HeadScenariosInfo headScenario = new Gson().fromJson(scenarioObject.toString(), HeadScenariosInfo.class);
                        config.scenarios.add(headScenario);
                        break;
                    case "photo":
                        PhotoScenariosInfo photoScenario = new Gson().fromJson(scenarioObject.toString(), PhotoScenariosInfo.class);
                        config.scenarios.add(photoScenario);
                        break;
                    case "video":
                        VideoScenariosInfo videoScenario = new Gson().fromJson(scenarioObject.toString(), VideoScenariosInfo.class);
                        config.scenarios.add(videoScenario);
                        break;
                    case "text":
                        TextScenariosInfo textScenario = new Gson().fromJson(scenarioObject.toString(), TextScenariosInfo.class);
                        config.scenarios.add(textScenario);
                        break;
                    case "tail":
                        TailScenariosInfo tailScenario = new Gson().fromJson(scenarioObject.toString(), TailScenariosInfo.class);
                        config.scenarios.add(tailScenario);
                        break;
                }
            }
            return config;
        }
    }

}
