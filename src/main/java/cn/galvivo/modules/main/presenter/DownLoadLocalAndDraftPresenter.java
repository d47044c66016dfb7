/*
 * Restores a user's cloud work, either a draft or a finished video, onto the device one work at a
 * time, queueing later requests and reporting each stage to a single ActionListener. downLoadWork
 * either starts a work or appends it to a synchronized FIFO list. currentWorkId marks the work in
 * progress, and complete or fail clear it and start the next queued work. For each work the flow
 * fetches its config JSON into AppConfig.rootDir and parses it with Gson plus a second org.json
 * pass for album params, then fetches or copies every listed resource. It then either rebuilds a
 * DraftBean from the album params, downloads its template, style, font and MV data under
 * AppConfig.storageDir and saves it with a database row, or hands the config to
 * CloudFileCollector. Steps run on the caller's thread or on new worker threads, while listener
 * callbacks are posted to the handler from MyApplication.getMainHandler(), and download and copy
 * targets built from config values are checked with isInsideDir first.
 */
package cn.galvivo.modules.main.presenter;

import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.download.TemplateDownloader;
import cn.galvivo.modules.album_new.media.DraftFactory;
import cn.galvivo.modules.album_new.model.bean.CloudAskRequest;
import cn.galvivo.modules.album_new.model.bean.DraftBean;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.model.bean.MusicBean;
import cn.galvivo.modules.album_new.model.bean.SubTitleEffectBody;
import cn.galvivo.modules.album_new.model.bean.SubTitleTypeFaceBody;
import cn.galvivo.modules.album_new.model.bean.TemplateListBody;
import cn.galvivo.modules.main.callback.ActionListener;
import cn.galvivo.modules.main.cloud.CloudFileCollector;
import cn.galvivo.modules.main.cloud.ResourceUpdater;
import cn.galvivo.modules.main.model.bean.CloudVideoConfig;
import cn.galvivo.modules.main.model.bean.FileCloudBean;
import cn.galvivo.modules.main.model.bean.Work;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.handler.FilmCacheHelper;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.GzipUtils;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Being an enum with the single constant sInstance, the presenter is one shared object, so its
 * queue, current work and listener are common to every caller.
 */
public enum DownLoadLocalAndDraftPresenter {
    sInstance;

    /**
     * Id of the work now in progress; a non-empty value is what isDownLoading() treats as busy,
     * and doNextDownLoad sets it back to null before starting the next work.
     */
    private String currentWorkId;
    /**
     * FIFO queue of works requested while another was running; downLoadWork appends on the
     * caller's thread and doNextDownLoad removes index 0, possibly on a worker thread, which is
     * why the list is wrapped as synchronized.
     */
    private List<Work> works = Collections.synchronizedList(new ArrayList<Work>());
    /**
     * Only one listener is held, and it is read when each posted callback runs, so a listener set
     * or cleared later also affects callbacks already posted but not yet run.
     */
    private ActionListener listener;

    /**
     * Replaces any earlier listener; passing null silences all later and still-pending callbacks,
     * since each posted Runnable checks for null.
     */
    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Notes 下载入口
     */
    public void downLoadWork(Work work) {
        // While a work is in progress the new one is queued and onWaiting is posted; otherwise it
        // starts at once on the caller's thread. No check is made for a work already queued or
        // running, so the same work id can appear in the queue more than once.
        if (isDownLoading()) {
            works.add(work);
            waiting(work.getWork_id());
        } else {
            downLoadWorkPrepare(work);
        }
    }

    /**
     * Notes 正在等待中
     */
    public boolean isWaiting(String workId) {
        // workId must not be null, because equals is called on it; a match anywhere in the queue
        // counts, while the work in progress is not in the queue and so returns false here.
        for (Work work : works) {
            if (workId.equals(work.getWork_id())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Notes 正在下载
     */
    public boolean isDownLoading(String workId) {
        // Compares with the work in progress only; a null on either side gives false rather than
        // an exception.
        if (currentWorkId == null || workId == null) {
            return false;
        }
        return currentWorkId.equals(workId);
    }

    /**
     * True whenever currentWorkId holds text, whichever work it is; downLoadWork uses this to
     * choose between queueing and starting.
     */
    public boolean isDownLoading() {
        return EmptyCheckUtil.hasText(currentWorkId);
    }

    //=========== 具体行为 ===================================================================
    private void downLoadWorkPrepare(Work work) {
        // currentWorkId is set before anything else so that calls to downLoadWork arriving during
        // this work see it as busy and queue.
        currentWorkId = work.getWork_id();
        // onStarted is posted before the first progress value of 10, and posts to one handler run
        // in the order they were made.
        start(currentWorkId);
        // Drafts and videos go through parallel overloads of each later step, chosen here by the
        // Work's draft flag; the Draft keeps the config path as its serPath, where the rebuilt
        // draft is later saved.
        if (work.isDraft()) {
            final Draft draft = new Draft();
            draft.setWorkId(work.getWork_id());
            draft.setName(work.getName());
            draft.setLogoPath(work.getLogo_path());
            draft.setLogoEtag(work.getLogo_etag());
            draft.setSerPath(work.getConfig_path());
            // The Draft is not stored yet; DraftDao.createOrUpdate is called only at the end of
            // the album branch of recoverDraftAndDownLoadTemplate.
            downLoadConfigFile(draft, work);
        } else {
            // The Video record carries the work's MP4 path, etag and size; its MP4 path later also
            // decides where the album draft data is serialized.
            final Video video = new Video();
            video.setWorkId(work.getWork_id());
            video.setName(work.getName());
            video.setLogoPath(work.getLogo_path());
            video.setLogoEtag(work.getLogo_etag());
            video.setConfigPath(work.getConfig_path());
            video.setConfigEtag(work.getConfig_etag());
            video.setMp4Path(work.getMp4_path());
            video.setMp4Etag(work.getMp4_etag());
            video.setMp4Width(work.getMp4_width());
            video.setMp4Height(work.getMp4_height());
            // Likewise the Video is stored through VideoDao only after its album data has been
            // saved.
            downLoadConfigFile(video, work);
        }
    }

    /**
     * The config is kept at AppConfig.rootDir plus the work's config_path, the same path
     * recoverConfigAndDownLoad reads back; if that path resolves outside rootDir the work fails
     * before any download.
     */
    private void downLoadConfigFile(final Draft draft, final Work work) {
        final String localPath = AppConfig.rootDir + work.getConfig_path();
        final String url = work.getConfig_url();
        if (!isInsideDir(AppConfig.rootDir, localPath)) {
            fail(work.getWork_id(), "下载用户配置文件失败");
            return;
        }
        // When isFileChanged returns true the download runs on a new thread and parsing continues
        // on that thread; otherwise parsing continues synchronously on the calling thread.
        if (TemplateDownloader.isFileChanged(localPath, work.getConfig_etag())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // downloadWithRetry is called with the value 1 here and in every other
                    // download of this class; a false result fails the work, which also moves on
                    // to the next queued one.
                    if (TemplateDownloader.downloadWithRetry(url, new File(localPath),
                            1)) {
                        recoverConfigAndDownLoad(draft, work);
                    } else {
                        fail(work.getWork_id(), "下载用户配置文件失败");
                    }
                }
            }).start();
        } else {
            recoverConfigAndDownLoad(draft, work);
        }
    }

    /**
     * Video counterpart of the draft overload above, with the same path check, download and choice
     * of thread.
     */
    private void downLoadConfigFile(final Video video, final Work work) {
        final String localPath = AppConfig.rootDir + work.getConfig_path();
        final String url = work.getConfig_url();
        if (!isInsideDir(AppConfig.rootDir, localPath)) {
            fail(work.getWork_id(), "下载用户配置文件失败");
            return;
        }
        if (TemplateDownloader.isFileChanged(localPath, work.getConfig_etag())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (TemplateDownloader.downloadWithRetry(url, new File(localPath),
                            1)) {
                        recoverConfigAndDownLoad(video, work);
                    } else {
                        fail(work.getWork_id(), "下载用户配置文件失败");
                    }
                }
            }).start();
        } else {
            recoverConfigAndDownLoad(video, work);
        }
    }

    /**
     * Reads the saved config, copies selected fields onto the Draft, gathers the listed resource
     * files on a worker thread and, after the last one, passes the parsed config on to
     * recoverDraftAndDownLoadTemplate.
     */
    private void recoverConfigAndDownLoad(final Draft draft, final Work work) {
        String configPath = AppConfig.rootDir + work.getConfig_path();
        // A null result fails the work with the parse-error message at the end of this method.
        final String configJson = FileUtil.INS.readFile2String(new File(configPath));
        // 10 is posted before the null check, so a work whose config cannot be read still shows 10
        // before onFailed.
        progress(work.getWork_id(), 10);
        if (configJson != null) {
            Gson gson = new Gson();
            // Gson fills the generic fields; config.param becomes a
            // CloudVideoConfig.AlbumConfigParam only through the second pass below, and that type
            // is what recoverDraftAndDownLoadTemplate tests to pick the album branch.
            final CloudVideoConfig.DetailConfig config = gson.fromJson(configJson, CloudVideoConfig.DetailConfig.class);
            // 电子相册类型的配置需要单独解析 param
            try {
                // The raw JSON is parsed again with org.json only to read type; a param key with a
                // type other than album leaves config.param as Gson set it, and a JSONException is
                // printed and the Gson result kept.
                JSONObject jsonObject = new JSONObject(configJson);
                if (jsonObject.has("param")) {
                    String type = jsonObject.getString("type");
                    if (type.equals("album")) {
                        config.param = gson.fromJson(jsonObject.getJSONObject("param").toString(), CloudVideoConfig.AlbumConfigParam.class);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The slide code and storage from the config are copied onto the Draft before
            // resources are gathered.
            if (config != null) {
                draft.setSlideCode(config.code);
                draft.setStorage(config.storage);

                // 已经获取了配置信息, 接下来收集 resource 中的资源.
                if (EmptyCheckUtil.hasCollectionItems(config.resource)) {
                    // Resources are handled one by one on a single new thread; the draft step is
                    // reached only by the last iteration, so any failing item, which breaks out of
                    // the loop, stops the work before its draft is rebuilt.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < config.resource.size(); i++) {
                                FileCloudBean bean = config.resource.get(i);
                                // Each resource path is resolved against rootDir and must stay
                                // inside it; one bad path fails the whole work.
                                if (!isInsideDir(AppConfig.rootDir, AppConfig.rootDir + bean.path)) {
                                    fail(work.getWork_id(), "下载用户资源文件失败");
                                    break;
                                }
                                // When isFileChanged returns true for absolute_path, the file is
                                // copied from absolute_path into rootDir plus path, but only when
                                // absolute_path is set and the target does not exist; when it
                                // returns false, a missing target is downloaded from
                                // AppConfig.getUserCacheDir() plus path.
                                if (TemplateDownloader.isFileChanged(bean.absolute_path, bean.etag)) {
                                    String absolutePath = bean.absolute_path;
                                    String localPath = AppConfig.rootDir + bean.path;
                                    if (absolutePath != null && !new File(localPath).exists()) {
                                        // The parent folders are created first so the copy has a
                                        // directory to write into.
                                        FileUtil.mkParentDir(localPath);
                                        FileUtil.INS.copyFile(absolutePath, localPath);
                                    }
                                } else {
                                    String localPath = AppConfig.rootDir + bean.path;
                                    if (!new File(localPath).exists()) {
                                        // An existing file at the target is kept as it is; only a
                                        // missing one is downloaded.
                                        if (!TemplateDownloader.downloadWithRetry(AppConfig.getUserCacheDir() + bean.path, new File(localPath), 1)) {
                                            fail(work.getWork_id(), "下载用户资源文件失败");
                                            break;
                                        }
                                    }
                                }
                                // Resource progress spans 10 to 60 with integer division; with 4
                                // resources the values are 10+50*1/4=22, then 35, 47 and 60.
                                progress(work.getWork_id(), 10 + 50 * (i + 1) / config.resource.size());
                                // The draft step runs on this same worker thread, after progress
                                // for the last item has been posted.
                                if (i == config.resource.size() - 1) {
                                    // 这个任务的最后一项
                                    recoverDraftAndDownLoadTemplate(draft, work, config, configJson);
                                }
                            }
                        }
                    }).start();
                }
            } else {
                // A config that Gson maps to null fails with the same message as an unreadable
                // file.
                fail(work.getWork_id(), "解析云盘文件失败");
            }
        } else {
            fail(work.getWork_id(), "解析云盘文件失败");
        }
    }

    /**
     * Video counterpart of the draft method above: it reads the same config but also copies
     * duration, server id and template ids onto the Video, and resolves resources in a different
     * order.
     */
    private void recoverConfigAndDownLoad(final Video video, final Work work) {
        String configPath = AppConfig.rootDir + work.getConfig_path();
        final String configJson = FileUtil.INS.readFile2String(new File(configPath));
        progress(work.getWork_id(), 10);
        if (configJson != null) {
            Gson gson = new Gson();
            final CloudVideoConfig.DetailConfig config = gson.fromJson(configJson, CloudVideoConfig.DetailConfig.class);
            // 电子相册类型的配置需要单独解析 param
            try {
                JSONObject jsonObject = new JSONObject(configJson);
                if (jsonObject.has("param")) {
                    String type = jsonObject.getString("type");
                    if (type.equals("album")) {
                        config.param = gson.fromJson(jsonObject.getJSONObject("param").toString(), CloudVideoConfig.AlbumConfigParam.class);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (config != null) {
                video.setSlideCode(config.code);

                // A duration of 0 is taken as absent and leaves the Video's existing duration.
                if (config.duration != 0) {
                    video.setDuration(config.duration);
                }
                if (config.video_id != null) {
                    // Integer.parseInt throws NumberFormatException if video_id is not a decimal
                    // int, and that exception is not caught here.
                    video.setIdInServer(Integer.parseInt(config.video_id));
                }
                // tempId and template_id are copied even when null.
                video.tempId = config.temp_id;
                video.template_id = config.template_id;
                video.setStorage(config.storage);

                // 已经获取了配置信息, 接下来收集 resource 中的资源.
                if (EmptyCheckUtil.hasCollectionItems(config.resource)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            for (int i = 0; i < config.resource.size(); i++) {
                                FileCloudBean bean = config.resource.get(i);
                                if (!isInsideDir(AppConfig.rootDir, AppConfig.rootDir + bean.path)) {
                                    fail(work.getWork_id(), "下载用户资源文件失败");
                                    break;
                                }
                                // Here the branches run the other way round: when isFileChanged
                                // returns false for absolute_path, the target under rootDir is
                                // downloaded from the user cache whenever isFileChanged returns
                                // true for it; when it returns true, the file is copied from
                                // absolute_path if the target is missing.
                                if (!TemplateDownloader.isFileChanged(bean.absolute_path, bean.etag)) {
                                    String localPath = AppConfig.rootDir + bean.path;
                                    if (TemplateDownloader.isFileChanged(localPath, bean.etag)) {
                                        if (!TemplateDownloader.downloadWithRetry(AppConfig.getUserCacheDir() + bean.path, new File(localPath), 1)) {
                                            fail(work.getWork_id(), "下载用户资源文件失败");
                                            break;
                                        }
                                    }
                                    // Progress is posted only in this branch, so items taken
                                    // through the copy branch post none; with 2 resources both
                                    // taken here, the values are 35 and 60.
                                    progress(work.getWork_id(), 10 + 50 * (i + 1) / config.resource.size());
                                } else {
                                    String absolutePath = bean.absolute_path;
                                    String localPath = AppConfig.rootDir + bean.path;
                                    if (absolutePath != null && !new File(localPath).exists()) {
                                        FileUtil.mkParentDir(localPath);
                                        FileUtil.INS.copyFile(absolutePath, localPath);
                                    }
                                }
                                // Reached on the last item whether or not its progress was posted.
                                if (i == config.resource.size() - 1) {
                                    // 这个任务的最后一项
                                    recoverDraftAndDownLoadTemplate(video, work, config, configJson);
                                }
                            }
                        }
                    }).start();
                }
            } else {
                fail(work.getWork_id(), "解析云盘文件失败");
            }
        } else {
            fail(work.getWork_id(), "解析云盘文件失败");
        }
    }

    /**
     * For album configs, rebuilds a DraftBean from the param, downloads its template, style, font
     * and MV data on a new thread, serializes the bean to the draft's serPath and stores the
     * Draft; other configs are passed to CloudFileCollector.saveDraftCache.
     */
    private void recoverDraftAndDownLoadTemplate(final Draft draft, final Work work, CloudVideoConfig.DetailConfig config, String configJson) {
        if (config.param instanceof CloudVideoConfig.AlbumConfigParam) {
            // 60 here matches the last resource progress, so the album stage continues from where
            // gathering ended.
            progress(work.getWork_id(), 60);
            CloudVideoConfig.AlbumConfigParam configParam = (CloudVideoConfig.AlbumConfigParam) config.param;
            final DraftBean draftBean = new DraftBean();
            // A header is optional; without one studioTitle keeps the DraftBean default.
            if (configParam.header != null) {
                draftBean.studioTitle = configParam.header.text;
            }
            CloudAskRequest.Tail tail = configParam.tail;
            // Segments map one to one onto MediaInfo entries in their original order; type must be
            // non-null since equals is called on it, and segments of any type other than photo,
            // video or subtitle are dropped.
            if (EmptyCheckUtil.hasCollectionItems(configParam.segments)) {
                draftBean.selectMediaList = new ArrayList<MediaInfo>();
                List<CloudAskRequest.Photo> photos = configParam.segments;
                for (CloudAskRequest.Photo photo : photos) {
                    if (photo.type.equals("photo")) {
                        MediaInfo mediaInfo = new MediaInfo();
                        mediaInfo.type = "type_photo";
                        mediaInfo.imageTempPath = AppConfig.rootDir + photo.path;
                        mediaInfo.imagePath = AppConfig.rootDir + photo.path;
                        mediaInfo.imageTempEtag = photo.etag;
                        // For photos rotate is kept as a count; for videos the same count is
                        // turned into degrees below.
                        mediaInfo.picRotateCount = photo.rotate;
                        // The cloud rect is x, y, width, height, while MediaInfo stores edges:
                        // x=10, y=20, width=100, height=50 gives left 10, top 20, right 110,
                        // bottom 70.
                        if (photo.rect != null) {
                            mediaInfo.picLeft = photo.rect.x;
                            mediaInfo.picTop = photo.rect.y;
                            mediaInfo.picRight = photo.rect.x + photo.rect.width;
                            mediaInfo.picBottom = photo.rect.y + photo.rect.height;
                        }
                        mediaInfo.subText = photo.text;
                        draftBean.selectMediaList.add(mediaInfo);
                    } else if (photo.type.equals("video")) {
                        MediaInfo mediaInfo = new MediaInfo();
                        mediaInfo.type = "type_video";
                        mediaInfo.videoTempPath = AppConfig.rootDir + photo.path;
                        mediaInfo.videoPath = AppConfig.rootDir + photo.path;
                        mediaInfo.videoTempEtag = photo.etag;
                        mediaInfo.videoClipStart = photo.start;
                        mediaInfo.videoClipEnd = photo.end;
                        // rotate counts quarter turns here, so a value of 3 becomes 270 degrees.
                        mediaInfo.viewRotateDegree = photo.rotate * 90;
                        mediaInfo.videoTop = photo.top;
                        mediaInfo.subText = photo.text;
                        mediaInfo.duration = photo.length;
                        mediaInfo.size = (int) photo.size;
                        draftBean.selectMediaList.add(mediaInfo);
                    } else if (photo.type.equals("subtitle")) {
                        MediaInfo mediaInfo = new MediaInfo();
                        mediaInfo.type = "type_text";
                        mediaInfo.subText = photo.text;
                        draftBean.selectMediaList.add(mediaInfo);
                    }
                }
            }
            // With an MV set, the music comes from the first audio only, so audios must then hold
            // at least one entry; the MV template path is the cloud path with .gz added, e.g. mv/a
            // becomes mv/a.gz.
            if (configParam.mv != null) {
                draftBean.isMvMusic = true;
                draftBean.mvMusicBean = new MusicNetBeanResponse.MusicBean();
                draftBean.mvTemplatePath = configParam.mv.path + ".gz";

                draftBean.mvMusicBean = new MusicNetBeanResponse.MusicBean();
                CloudAskRequest.Audio audio = configParam.audios.get(0);
                draftBean.mvMusicBean.audio_path = audio.path;
                // start 0 and end -1 are written as fixed values rather than taken from the audio.
                draftBean.mvMusicBean.start = 0;
                draftBean.mvMusicBean.end = -1;
                draftBean.mvMusicBean.duration = audio.duration;
                draftBean.mvMusicBean.id = audio.id;
                draftBean.mvMusicBean.code = audio.code;
                draftBean.mvMusicBean.name = audio.name;
                draftBean.mvMusicBean.audio_url = audio.url;
                draftBean.mvMusicBean.fontInfo = audio.font;
                // lyrics_type must be non-null; krc fills krc_path, lrc fills lrc_path, and any
                // other value leaves both unset.
                if (audio.lyrics_type.equals("krc")) {
                    draftBean.mvMusicBean.krc_path = audio.lyrics_path;
                } else if (audio.lyrics_type.equals("lrc")) {
                    draftBean.mvMusicBean.lrc_path = audio.lyrics_path;
                }

            } else {
                // Without an MV every audio becomes a MusicBean in order; audio.type must be
                // non-null, cloud audios keep their path as is with type 1, and all others get
                // rootDir prefixed and type 2, e.g. path music/a.mp3 becomes rootDir plus
                // music/a.mp3.
                draftBean.isMvMusic = false;
                if (EmptyCheckUtil.hasCollectionItems(configParam.audios)) {
                    //组合模板配乐
                    draftBean.musicBeanList = new ArrayList<MusicBean>();
                    List<CloudAskRequest.Audio> audios = configParam.audios;
                    for (CloudAskRequest.Audio audio : audios) {
                        MusicBean musicBean = new MusicBean();
                        musicBean.musicSubUrl = audio.path;
                        musicBean.etag = audio.etag;
                        if (audio.type.equals("cloud")) {
                            musicBean.musicPath = audio.path;
                            musicBean.type = 1;
                        } else {
                            musicBean.musicPath = AppConfig.rootDir + audio.path;
                            musicBean.type = 2;
                        }
                        musicBean.startTime = audio.start;
                        musicBean.endTime = audio.end;
                        musicBean.krcPath = audio.krc_path;
                        draftBean.musicBeanList.add(musicBean);
                    }
                }
            }
            // The original-sound flag, text style and data items are copied straight across;
            // template, style, font and MV data are what the thread below downloads, while
            // color_data is only stored.
            draftBean.videoOpen = configParam.original_sound;
            draftBean.videoTextStyleId = configParam.video_text_style;

            draftBean.template_data = configParam.template_data;
            draftBean.style_data = configParam.style_data;
            draftBean.font_data = configParam.font_data;
            draftBean.color_data = configParam.color_data;
            draftBean.mv_data = configParam.mv_data;

            // The four downloads run in a fixed order on a new thread; each runs only if its data
            // is non-null and all earlier ones succeeded, and 70, 80 and 90 are posted after each
            // slot whether it ran or not.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = true;
                    if (draftBean.template_data != null) {
                        success = downLoadTemplateData(draftBean.template_data);
                    }
                    progress(work.getWork_id(), 70);
                    if (success && draftBean.style_data != null) {
                        success = downLoadStyleData(draftBean.style_data);
                    }
                    progress(work.getWork_id(), 80);
                    if (success && draftBean.font_data != null) {
                        success = downLoadFontData(draftBean.font_data);
                    }
                    progress(work.getWork_id(), 90);
                    if (success && draftBean.mv_data != null) {
                        success = downLoadMVData(draftBean.mv_data);
                    }

                    // A single failure anywhere in the chain fails the work with one message,
                    // without saying which item failed.
                    if (!success) {
                        fail(work.getWork_id(), "下载用户所选资源文件失败");
                    } else {
                        progress(work.getWork_id(), 100);

                        // serPath is the Draft's saved config path, so the serialized bean is
                        // written under rootDir at that path.
                        String serPath = AppConfig.rootDir + draft.getSerPath();

                        // The Draft row is written and the work completed only when saveObject
                        // returns true; its slide type comes from DraftFactory.SLIDE_TYPE and
                        // savedAt is the current time.
                        if (FilmCacheHelper.saveObject(draftBean, serPath)) {
                            draft.setSlideType(DraftFactory.SLIDE_TYPE);
                            draft.setSavedAt(new Date());
                            DraftDao.getInstance().createOrUpdate(draft);
                            complete(work.getWork_id());
                        }
                    }

                }
            }).start();
        } else {
            // Non-album configs are handed to CloudFileCollector together with the raw JSON; its
            // progress value 100 is turned into onCompleted and the next queued work, and any
            // other value is passed on as progress.
            CloudFileCollector.saveDraftCache(draft, configJson, new ResourceUpdater.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    if (progress == 100) {
                        complete(work.getWork_id());
                    } else {
                        progress(work.getWork_id(), progress);
                    }
                }
            });
        }
    }

    /**
     * Video counterpart of the draft method above; the album mapping is the same except that the
     * MV audio offset is negated, and the bean is saved next to the Video's MP4 path.
     */
    private void recoverDraftAndDownLoadTemplate(final Video video, final Work work, CloudVideoConfig.DetailConfig config, String configJson) {
        if (config.param instanceof CloudVideoConfig.AlbumConfigParam) {
            progress(work.getWork_id(), 60);
            CloudVideoConfig.AlbumConfigParam configParam = (CloudVideoConfig.AlbumConfigParam) config.param;
            final DraftBean draftBean = new DraftBean();
            if (configParam.header != null) {
                draftBean.studioTitle = configParam.header.text;
            }
            CloudAskRequest.Tail tail = configParam.tail;
            if (EmptyCheckUtil.hasCollectionItems(configParam.segments)) {
                draftBean.selectMediaList = new ArrayList<MediaInfo>();
                List<CloudAskRequest.Photo> photos = configParam.segments;
                for (CloudAskRequest.Photo photo : photos) {
                    if (photo.type.equals("photo")) {
                        MediaInfo mediaInfo = new MediaInfo();
                        mediaInfo.type = "type_photo";
                        mediaInfo.imageTempPath = AppConfig.rootDir + photo.path;
                        mediaInfo.imagePath = AppConfig.rootDir + photo.path;
                        mediaInfo.imageTempEtag = photo.etag;
                        mediaInfo.picRotateCount = photo.rotate;
                        if (photo.rect != null) {
                            mediaInfo.picLeft = photo.rect.x;
                            mediaInfo.picTop = photo.rect.y;
                            mediaInfo.picRight = photo.rect.x + photo.rect.width;
                            mediaInfo.picBottom = photo.rect.y + photo.rect.height;
                        }
                        mediaInfo.subText = photo.text;
                        draftBean.selectMediaList.add(mediaInfo);
                    } else if (photo.type.equals("video")) {
                        MediaInfo mediaInfo = new MediaInfo();
                        mediaInfo.type = "type_video";
                        mediaInfo.videoTempPath = AppConfig.rootDir + photo.path;
                        mediaInfo.videoPath = AppConfig.rootDir + photo.path;
                        mediaInfo.videoTempEtag = photo.etag;
                        mediaInfo.videoClipStart = photo.start;
                        mediaInfo.videoClipEnd = photo.end;
                        mediaInfo.viewRotateDegree = photo.rotate * 90;
                        mediaInfo.videoTop = photo.top;
                        mediaInfo.subText = photo.text;
                        mediaInfo.duration = photo.length;
                        mediaInfo.size = (int) photo.size;
                        draftBean.selectMediaList.add(mediaInfo);
                    } else if (photo.type.equals("subtitle")) {
                        MediaInfo mediaInfo = new MediaInfo();
                        mediaInfo.type = "type_text";
                        mediaInfo.subText = photo.text;
                        draftBean.selectMediaList.add(mediaInfo);
                    }
                }
            }
            if (configParam.mv != null) {
                draftBean.isMvMusic = true;
                draftBean.mvMusicBean = new MusicNetBeanResponse.MusicBean();
                draftBean.mvTemplatePath = configParam.mv.path + ".gz";

                draftBean.mvMusicBean = new MusicNetBeanResponse.MusicBean();
                CloudAskRequest.Audio audio = configParam.audios.get(0);
                draftBean.mvMusicBean.audio_path = audio.path;
                draftBean.mvMusicBean.start = 0;
                draftBean.mvMusicBean.end = -1;
                draftBean.mvMusicBean.duration = audio.duration;
                // The offset is stored with its sign flipped: an audio offset of 1500 becomes
                // -1500.
                draftBean.mvMusicBean.offset = -audio.offset;
                draftBean.mvMusicBean.id = audio.id;
                draftBean.mvMusicBean.code = audio.code;
                draftBean.mvMusicBean.name = audio.name;
                draftBean.mvMusicBean.audio_url = audio.url;
                draftBean.mvMusicBean.fontInfo = audio.font;
                if (audio.lyrics_type.equals("krc")) {
                    draftBean.mvMusicBean.krc_path = audio.lyrics_path;
                } else if (audio.lyrics_type.equals("lrc")) {
                    draftBean.mvMusicBean.lrc_path = audio.lyrics_path;
                }

            } else {
                draftBean.isMvMusic = false;
                if (EmptyCheckUtil.hasCollectionItems(configParam.audios)) {
                    //组合模板配乐
                    draftBean.musicBeanList = new ArrayList<MusicBean>();
                    List<CloudAskRequest.Audio> audios = configParam.audios;
                    for (CloudAskRequest.Audio audio : audios) {
                        MusicBean musicBean = new MusicBean();
                        musicBean.musicSubUrl = audio.path;
                        musicBean.etag = audio.etag;
                        if (audio.type.equals("cloud")) {
                            musicBean.musicPath = audio.path;
                            musicBean.type = 1;
                        } else {
                            musicBean.musicPath = AppConfig.rootDir + audio.path;
                            musicBean.type = 2;
                        }
                        musicBean.startTime = audio.start;
                        musicBean.endTime = audio.end;
                        musicBean.krcPath = audio.krc_path;
                        draftBean.musicBeanList.add(musicBean);
                    }
                }
            }
            draftBean.videoOpen = configParam.original_sound;
            draftBean.videoTextStyleId = configParam.video_text_style;

            draftBean.template_data = configParam.template_data;
            draftBean.style_data = configParam.style_data;
            draftBean.font_data = configParam.font_data;
            draftBean.color_data = configParam.color_data;
            draftBean.mv_data = configParam.mv_data;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = true;
                    if (draftBean.template_data != null) {
                        success = downLoadTemplateData(draftBean.template_data);
                    }
                    progress(work.getWork_id(), 70);
                    if (success && draftBean.style_data != null) {
                        success = downLoadStyleData(draftBean.style_data);
                    }
                    progress(work.getWork_id(), 80);
                    if (success && draftBean.font_data != null) {
                        success = downLoadFontData(draftBean.font_data);
                    }
                    progress(work.getWork_id(), 90);
                    if (success && draftBean.mv_data != null) {
                        success = downLoadMVData(draftBean.mv_data);
                    }

                    if (!success) {
                        fail(work.getWork_id(), "下载用户所选资源文件失败");
                    } else {
                        progress(work.getWork_id(), 100);

                        // The serialized bean takes the MP4 path with .mp4 replaced by .ser, e.g.
                        // works/a.mp4 becomes works/a.ser; String.replace changes every
                        // occurrence, not just the extension.
                        String serPath = AppConfig.rootDir + video.getMp4Path().replace(".mp4", ".ser");

                        // Unlike the draft overload, this target is checked to be inside rootDir
                        // before saveObject writes it; the Video row is stored with race new_album
                        // and slide type 5 only when both hold.
                        if (isInsideDir(AppConfig.rootDir, serPath) && FilmCacheHelper.saveObject(draftBean, serPath)) {
                            video.setRace("new_album");
                            video.setSlideType(5);
                            video.setCreatedAt(new Date());
                            VideoDao.getInstance().createOrUpdateVideo(video);
                            complete(work.getWork_id());
                        }
                    }
                }
            }).start();

        } else {
            // Non-album video configs go to CloudFileCollector.saveVideoCache, with the same
            // mapping of 100 to completion.
            CloudFileCollector.saveVideoCache(video, configJson, new ResourceUpdater.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    if (progress == 100) {
                        complete(work.getWork_id());
                    } else {
                        progress(work.getWork_id(), progress);
                    }
                }
            });
        }
    }

    //=================================================================================================
    // 模板
    private boolean downLoadTemplateData(TemplateListBody.TemplateItem templateItem) {
        // Starts true so an item whose local config needs no download succeeds without network
        // access; it is set false as soon as a download is needed and only set back by the steps
        // below.
        boolean success = true;
        String config_path = templateItem.config_path;
        String config_etag = templateItem.config_etag;
        // The local config is the cloud path with .gz removed, placed under storageDir, while the
        // URL keeps the .gz name: config_path tpl/a.json.gz gives storageDir plus tpl/a.json
        // locally and getUserRootDir() plus tpl/a.json.gz as URL.
        String ser_path = config_path.replace(".gz", "");
        String localPath = AppConfig.storageDir + ser_path;
        String url = AppConfig.getUserRootDir() + config_path;
        if (!isInsideDir(AppConfig.storageDir, localPath)) {
            return false;
        }
        FileUtil.mkParentDir(localPath);
        if (TemplateDownloader.isFileChanged(localPath, config_etag)) {
            success = false;
            // The archive is fetched to the local path plus .gz and unzipped there; localPath is
            // then read as the config JSON.
            String gzPath = localPath + ".gz";
            if (TemplateDownloader.downloadWithRetry(url, new File(gzPath), 1)) {
                boolean unzipped = GzipUtils.unzipGzipFile(new File(gzPath));
                String configJson = FileUtil.INS.readFile2String(new File(localPath));
                // A null read leaves success false, so the item fails.
                if (configJson != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(configJson);
                        // With a resource array, unzipped is the starting value, the last entry
                        // downloading successfully sets true, and the first failed entry sets
                        // false and stops the loop; an empty array leaves the unzip result.
                        // Without resource, or on a JSONException, the unzip result alone decides.
                        if (jsonObject.has("resource")) {
                            JSONArray resource = jsonObject.optJSONArray("resource");
                            success = unzipped;
                            for (int i = 0; i < resource.length(); i++) {
                                if (downLoadTemplateFile(resource.optJSONObject(i))) {
                                    if (i == resource.length() - 1) {
                                        success = true;
                                    }
                                } else {
                                    success = false;
                                    break;
                                }
                            }
                        } else {
                            success = unzipped;
                        }
                    } catch (JSONException e) {
                        success = unzipped;
                        e.printStackTrace();
                    }
                }
            }
        }
        // On failure the local config is deleted, so no config remains at localPath for this item
        // after a failed attempt.
        if (!success) {
            new File(localPath).delete();
        }
        return success;
    }

    // 字幕样式
    private boolean downLoadStyleData(SubTitleEffectBody.SubTitleEffectItem subTitleEffectItem) {
        // Same flow as downLoadTemplateData, for subtitle style items; the differences are noted
        // below.
        boolean success = true;
        String config_path = subTitleEffectItem.config_path;
        String config_etag = subTitleEffectItem.config_etag;
        // .gz is removed from the whole joined path here, storageDir included, rather than from
        // config_path alone.
        String localPath = (AppConfig.storageDir + config_path).replace(".gz", "");
        String url = AppConfig.getUserRootDir() + config_path;
        if (!isInsideDir(AppConfig.storageDir, localPath)) {
            return false;
        }
        FileUtil.mkParentDir(localPath);
        if (TemplateDownloader.isFileChanged(localPath, config_etag)) {
            success = false;
            String gzPath = localPath + ".gz";
            if (TemplateDownloader.downloadWithRetry(url, new File(gzPath), 1)) {
                boolean unzipped = GzipUtils.unzipGzipFile(new File(gzPath));
                String configJson = FileUtil.INS.readFile2String(new File(localPath));
                try {
                    JSONObject jsonObject = new JSONObject(configJson);
                    if (jsonObject.has("resource")) {
                        JSONArray resource = jsonObject.optJSONArray("resource");
                        success = unzipped;
                        for (int i = 0; i < resource.length(); i++) {
                            if (downLoadTemplateFile(resource.optJSONObject(i))) {
                                if (i == resource.length() - 1) {
                                    success = true;
                                }
                            } else {
                                success = false;
                                break;
                            }
                        }
                    } else {
                        success = unzipped;
                    }
                } catch (JSONException e) {
                    // Here a JSONException leaves success false, so the item fails and its config
                    // is deleted, unlike the template method where the unzip result decides.
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            new File(localPath).delete();
        }
        return success;
    }

    // 字幕字体
    private boolean downLoadFontData(SubTitleTypeFaceBody.SubTitleTypeFace subTitleTypeFace) {
        // Same flow as the style method, for subtitle typeface items.
        boolean success = true;
        String config_path = subTitleTypeFace.config_path;
        String config_etag = subTitleTypeFace.config_etag;
        String localPath = (AppConfig.storageDir + config_path).replace(".gz", "");
        String url = AppConfig.getUserRootDir() + config_path;
        if (!isInsideDir(AppConfig.storageDir, localPath)) {
            return false;
        }
        FileUtil.mkParentDir(localPath);
        if (TemplateDownloader.isFileChanged(localPath, config_etag)) {
            success = false;
            String gzPath = localPath + ".gz";
            if (TemplateDownloader.downloadWithRetry(url, new File(gzPath), 1)) {
                boolean unzipped = GzipUtils.unzipGzipFile(new File(gzPath));
                String configJson = FileUtil.INS.readFile2String(new File(localPath));
                try {
                    JSONObject jsonObject = new JSONObject(configJson);
                    if (jsonObject.has("resource")) {
                        JSONArray resource = jsonObject.optJSONArray("resource");
                        success = unzipped;
                        for (int i = 0; i < resource.length(); i++) {
                            if (downLoadTemplateFile(resource.optJSONObject(i))) {
                                if (i == resource.length() - 1) {
                                    success = true;
                                }
                            } else {
                                success = false;
                                break;
                            }
                        }
                    } else {
                        success = unzipped;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            new File(localPath).delete();
        }
        return success;
    }

    // MV 样式
    private boolean downLoadMVData(ShortFilmTemplateListBean.ShortFilmTemplateItemBean mvBean) {
        // Same flow again for MV items, except that any Exception, not only JSONException, is
        // caught and leaves success false.
        boolean success = true;
        String config_path = mvBean.config_path;
        String config_etag = mvBean.config_etag;
        String localPath = (AppConfig.storageDir + config_path).replace(".gz", "");
        String url = AppConfig.getUserRootDir() + config_path;
        if (!isInsideDir(AppConfig.storageDir, localPath)) {
            return false;
        }
        FileUtil.mkParentDir(localPath);
        if (TemplateDownloader.isFileChanged(localPath, config_etag)) {
            success = false;
            String gzPath = localPath + ".gz";
            if (TemplateDownloader.downloadWithRetry(url, new File(gzPath), 1)) {
                boolean unzipped = GzipUtils.unzipGzipFile(new File(gzPath));
                String configJson = FileUtil.INS.readFile2String(new File(localPath));
                try {
                    JSONObject jsonObject = new JSONObject(configJson);
                    if (jsonObject != null && jsonObject.has("resource")) {
                        JSONArray resource = jsonObject.optJSONArray("resource");
                        success = unzipped;
                        for (int i = 0; i < resource.length(); i++) {
                            if (downLoadTemplateFile(resource.optJSONObject(i))) {
                                if (i == resource.length() - 1) {
                                    success = true;
                                }
                            } else {
                                success = false;
                                break;
                            }
                        }
                    } else {
                        success = unzipped;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        if (!success) {
            new File(localPath).delete();
        }
        return success;
    }

    /**
     * Fetches one resource entry of a template config; a null entry or an empty path gives false,
     * and path and etag default to empty strings when absent, as org.json optString does.
     */
    private boolean downLoadTemplateFile(JSONObject jsonObject) {
        if (jsonObject != null) {
            String path = jsonObject.optString("path");
            String etag = jsonObject.optString("etag");
            boolean isGz = path.endsWith(".gz");
            if (EmptyCheckUtil.hasText(path)) {
                String localPath = AppConfig.storageDir + path;
                if (!isInsideDir(AppConfig.storageDir, localPath)) {
                    return false;
                }
                FileUtil.mkParentDir(localPath);
                String url = AppConfig.getUserRootDir() + path;
                if (isGz) {
                    // 以解压后的文件校验
                    String oriLocalPath = localPath.replace(".gz", "");
                    if (TemplateDownloader.isFileChanged(oriLocalPath, etag)) { // 验证下文件
                        // The result is the unzip result; a failed download gives false, and an
                        // unchanged file gives true with no download, e.g. res/b.png.gz is checked
                        // as res/b.png.
                        if (TemplateDownloader.downloadWithRetry(url, new File(localPath), 1)) {
                            return GzipUtils.unzipGzipFile(new File(localPath));
                        } else {
                            return false;
                        }
                    } else {
                        return true;
                    }
                } else {
                    // Plain entries are downloaded straight to storageDir plus path.
                    if (TemplateDownloader.isFileChanged(localPath, etag)) { // 验证下文件
                        return TemplateDownloader.downloadWithRetry(url, new File(localPath), 1);
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Both paths are made canonical, which resolves . and .. segments, before a prefix test; the
     * base gets a trailing separator so base /data/app does not accept /data/apple/x.
     */
    private static boolean isInsideDir(String baseDir, String localPath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(localPath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            // The base directory itself does not count as inside, since its canonical form lacks
            // the added separator; e.g. base /r and target /r/../x resolve to /r/ and /x and give
            // false.
            return target.startsWith(base);
        } catch (IOException e) {
            // Any IOException while resolving counts as outside.
            return false;
        }
    }

    //=============================== 监听 ===================================================
    private void waiting(final String workId) {
        // Every listener call in this class is posted to the handler from
        // MyApplication.getMainHandler(), so workers never call the listener directly and
        // callbacks arrive in the order they were posted.
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onWaiting(workId);
                }
            }
        });
    }

    /**
     * The start of a work is reported through onStarted.
     */
    private void start(final String workId) {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStarted(workId);
                }
            }
        });
    }

    /**
     * Progress is reported through onProgress with a value from 0 to 100.
     */
    private void progress(final String workId, final int progress) {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(workId, progress);
                }
            }
        });
    }

    /**
     * Completion is reported through onCompleted.
     */
    private void complete(final String workId) {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCompleted(workId);
                }
            }
        });
        // doNextDownLoad runs synchronously on the calling thread after the post, so the next
        // work's onStarted is posted after this onCompleted and reaches the listener after it.
        doNextDownLoad();
    }

    /**
     * Failure is reported through onFailed together with the message.
     */
    private void fail(final String workId, final String msg) {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed(workId, msg);
                }
            }
        });
        // A failure also moves the queue on, so one failed work does not hold up those waiting
        // behind it.
        doNextDownLoad();
    }

    private void doNextDownLoad() {
        // Cleared first; the queue head, if any, is started by downLoadWorkPrepare, which sets
        // currentWorkId again, and with an empty queue the presenter is left idle.
        currentWorkId = null;
        if (EmptyCheckUtil.hasCollectionItems(works)) {
            // Works start in the order they were queued, on the thread that finished the previous
            // one.
            Work work = works.remove(0);
            downLoadWorkPrepare(work);
        }
    }
}
