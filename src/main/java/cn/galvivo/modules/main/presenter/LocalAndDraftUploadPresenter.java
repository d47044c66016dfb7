/*
 * Runs cloud uploads of local works (Video) and drafts (Draft) one at a time through a single enum
 * instance, keeping later requests in a first-in, first-out queue. An upload goes through a
 * prepare request listing the collected files, then a background thread that uploads each file
 * named in the response and reports it finished, then a JSON detail config written to disk,
 * uploaded, and saved through saveCloudConfig. An upload ends in complete or fail, each of which
 * posts a listener event to the main handler and then starts the next queued item.
 * currentSlideCode marks the active item, and storage and upLoadSuccess are shared by the file
 * steps of that item.
 */
package cn.galvivo.modules.main.presenter;

import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.UploadFile;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.media.DraftFactory;
import cn.galvivo.modules.main.callback.ActionListener;
import cn.galvivo.modules.main.cloud.CloudFileCollector;
import cn.galvivo.modules.main.model.bean.CloudPrepareAskOrResp;
import cn.galvivo.modules.main.model.bean.CloudVideoConfig;
import cn.galvivo.modules.main.model.bean.FileCloudBean;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.renderer.renderer.album.AlbumRenderContext;
import cn.galvivo.renderer.renderer.film.FilmRenderContext;
import cn.galvivo.ui.activity.hanlder.MediaPaths;
import cn.galvivo.util.FileUtil;
import cn.galvivo.modules.short_film.util.DraftPathUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.galmelix.zhang.gles20.utils.Md5Util;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public enum LocalAndDraftUploadPresenter {
    sInstance;

    /**
     * Callbacks map as follows: onWaiting for queued, onStarted for started, onProgress for progress,
     * onCompleted for finished, and onFailed for failed with a message. They are always invoked on
     * the main thread.
     */
    private ActionListener listener;
    /**
     * Waiting Video or Draft objects, oldest first; doNextUpLoad takes from index 0. Nothing
     * checks for duplicates, so queueing the same slide code twice uploads it twice.
     */
    private List<Object> videos = new ArrayList<>();
    /**
     * Slide code of the item being uploaded; set at the start of upLoadWorkPrepare and cleared in
     * doNextUpLoad, it is the only busy marker.
     */
    private String currentSlideCode;

    /**
     * Storage position from the prepare response, passed to upload signing for each file of the
     * current item, the config file included.
     */
    private String storage;
    /**
     * Written by the upload listener and read by upLoadFile after writeFile returns; reset to
     * false before each file so an earlier success does not carry over.
     */
    private boolean upLoadSuccess = false;

    public void upLoadLocalWork(Video video) {
        upLoadLocalObject(video);
    }

    public void upLoadLocalDraft(Draft draft) {
        upLoadLocalObject(draft);
    }

    /**
     * Queues the object and reports it as waiting when an upload is in progress; otherwise starts
     * it at once.
     */
    private void upLoadLocalObject(Object obj) {
        if (isUpLoading()) {
            videos.add(obj);
            waiting(getSlideCodeByObject(obj));
        } else {
            upLoadWorkPrepare(obj);
        }
    }

    //根据对象获取slideCode（草稿或者video）
    private String getSlideCodeByObject(Object o) {
        if (o instanceof Video) {
            return ((Video) o).getSlideCode();
        } else if (o instanceof Draft) {
            return ((Draft) o).getSlideCode();
        }
        // Objects of any other type yield null.
        return null;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Scans only the queue, so the item being uploaded gives false here; slideCode must not be
     * null, since equals is called on it.
     */
    public boolean isWaiting(String slideCode) {
        for (Object obj : videos) {
            if (slideCode.equals(getSlideCodeByObject(obj))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for the active item; a null on either side gives false instead of throwing.
     */
    public boolean isUpLoading(String slideCode) {
        if (currentSlideCode == null || slideCode == null) return false;
        return currentSlideCode.equals(slideCode);
    }

    /**
     * Busy test that decides between queueing and starting; it goes by currentSlideCode alone.
     */
    public boolean isUpLoading() {
        return CollectionUtil.isNotEmpty(currentSlideCode);
    }

    private void upLoadWorkPrepare(final Object work) {
        // Set before any network call so that requests arriving while the prepare call is in
        // flight are queued.
        currentSlideCode = getSlideCodeByObject(work);
        start(currentSlideCode);
        // Locally collected files go into the prepare request and are later passed as resource
        // into the detail config, while the per-file uploads follow the file list returned by the
        // server.
        final List<FileCloudBean> fileList = new ArrayList<>();
        String workId = null;
        if (work instanceof Video) {
            Video video = (Video) work;
            fileList.addAll(CloudFileCollector.collectFiles(video));
            workId = video.getWorkId();
        } else if (work instanceof Draft) {
            Draft draft = (Draft) work;
            fileList.addAll(CloudFileCollector.collectFiles(draft));
            workId = draft.getWorkId();
        }

        CloudPrepareAskOrResp request = new CloudPrepareAskOrResp();
        // Whatever work id the object holds is sent; the id in the response is written back to the
        // object in upLoadWorkFile.
        request.work_id = workId;
        request.file_list = fileList;

        Call<BaseResponse<CloudPrepareAskOrResp>> call = RetrofitManager.getInstance().getApi().prepareCloudUpload(request);
        call.enqueue(new Callback<BaseResponse<CloudPrepareAskOrResp>>() {
            @Override
            public void onResponse(Call<BaseResponse<CloudPrepareAskOrResp>> call, Response<BaseResponse<CloudPrepareAskOrResp>> response) {
                // Success needs a body, state 200 and data; any other outcome fails the item,
                // which also moves the queue on.
                if (response.body() != null && response.body().state == 200 && response.body().data != null) {
                    storage = response.body().data.position;
                    upLoadWorkFile(response.body().data, work, fileList);
                } else {
                    fail(getSlideCodeByObject(work), "上传准备接口失败");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<CloudPrepareAskOrResp>> call, Throwable t) {
                // A network error is handled the same as a rejected response.
                fail(getSlideCodeByObject(work), "上传准备接口失败");
            }
        });
    }

    /**
     * Stores the server's work id on the object and saves it through the DAO before uploading, so
     * the local record carries that id even if a file then fails.
     */
    private void upLoadWorkFile(CloudPrepareAskOrResp ask, final Object work, final List<FileCloudBean> resource) {
        if (work instanceof Video) {
            Video video = (Video) work;
            video.setWorkId(ask.work_id);
            VideoDao.getInstance().createOrUpdateVideo(video);
        } else if (work instanceof Draft) {
            Draft draft = (Draft) work;
            draft.setWorkId(ask.work_id);
            DraftDao.getInstance().createOrUpdate(draft);
        }
        final List<FileCloudBean> fileList = ask.file_list;
        final int count = fileList.size();
        // Runs on its own thread because upLoadFile and upLoadWorkConfig make blocking execute
        // calls, which Android does not allow on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count; i++) {
                    final FileCloudBean cloudBean = fileList.get(i);
                    // Each file is stamped with the server's work id before finishCloudFile
                    // reports it.
                    cloudBean.work_id = ask.work_id;
                    // The remote path comes from the server entry, the bytes from its absolute
                    // local path.
                    UploadFile uploadFile = new UploadFile(cloudBean.path);
                    uploadFile.setLocalPath(cloudBean.absolute_path);
                    if (upLoadFile(uploadFile, cloudBean)) {
                        // Integer division: with 3 files the steps are 33, 66 and 99; with 1 file
                        // the single step is 100.
                        progress(getSlideCodeByObject(work), (100 / count) * (i + 1));
                        // The config step follows only the success of the last file and runs on
                        // this same thread.
                        if (i == count - 1) {
                            if (work instanceof Video) {
                                upLoadWorkConfig((Video) work, resource);
                            } else if (work instanceof Draft) {
                                upLoadWorkConfig((Draft) work, resource);
                            }
                        }
                    } else {
                        // The first failed file ends the loop, so later files are not tried.
                        fail(getSlideCodeByObject(work), "上传用户文件失败");
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the draft's metadata and a DetailConfig, writes the DetailConfig as JSON to a
     * time-stamped local file, uploads that file like any other, and only then saves the metadata
     * pointing at the uploaded path and etag.
     */
    private void upLoadWorkConfig(Draft draft, List<FileCloudBean> resource) {
        CloudVideoConfig config = new CloudVideoConfig();
        config.work_id = draft.getWorkId();
        config.name = draft.getName();
        config.kind = "draft";
        config.logo_path = draft.getLogoPath();
        config.logo_etag = draft.getLogoEtag();
        // When the draft has a logo path but no stored etag, the etag is computed from the file at
        // the absolute form of that path; it is sent but not saved back to the draft.
        if (CollectionUtil.isEmpty(draft.getLogoEtag()) && CollectionUtil.isNotEmpty(draft.getLogoPath())) {
            config.logo_etag = Md5Util.fileEtag(DraftPathUtil.toAbsolutePath(draft.getLogoPath()));
        }

        CloudVideoConfig.DetailConfig cloudConfig = getCloudConfig(draft);

        // The null check keeps the unboxing comparison from throwing; SLIDE_TYPE drafts use the
        // album renderer version, all others the film version.
        if (draft.getSlideType() != null && draft.getSlideType() == DraftFactory.SLIDE_TYPE) {
            config.type = "album";
            cloudConfig.version = AlbumRenderContext.getRenererVersion();
            cloudConfig.type = "album";
            cloudConfig.resource = resource;
            cloudConfig.param = CloudFileCollector.buildConfig(draft);
        } else {
            config.type = "film";
            cloudConfig.version = FilmRenderContext.getRenererVersion();
            cloudConfig.type = "film";
            cloudConfig.resource = resource;
            cloudConfig.param = CloudFileCollector.buildConfig(draft);
        }

        // The draft's own storage wins; without one a fixed default name is sent.
        if (CollectionUtil.isNotEmpty(draft.getStorage())) {
            cloudConfig.storage = draft.getStorage();
        } else {
            cloudConfig.storage = "qiniu";
        }

        Gson gson = new Gson();
        String templateStr = gson.toJson(cloudConfig);
        String cloudFilePath = AppConfig.cloudConfigDir + System.currentTimeMillis() + ".json";//云端配置文件路径
        File cloudFile = new File(cloudFilePath);
        FileUtil.mkParentDir(cloudFilePath);
        FileUtil.INS.writeString2File(cloudFile, templateStr);
        //配置文件到云端的对象转化
        FileCloudBean configFile = new FileCloudBean();
        configFile.absolute_path = cloudFile.getAbsolutePath();
        configFile.file_size = cloudFile.length();
        // The remote path is derived from the etag of the written file, so it can only be computed
        // once the content is on disk.
        configFile.etag = Md5Util.fileEtag(cloudFile.getAbsolutePath());
        configFile.path = MediaPaths.cloudTemplatePath(configFile.etag);
        configFile.work_id = draft.getWorkId();
        UploadFile uploadFile = new UploadFile(configFile.path);
        uploadFile.setLocalPath(configFile.absolute_path);
        // The metadata refers to the config file, so it is saved only after that file uploaded;
        // the three failure points report the same message.
        if (upLoadFile(uploadFile, configFile)) {
            config.config_path = configFile.path;
            config.config_etag = configFile.etag;
            Call<BaseResponse<EmptyResponse>> call = RetrofitManager.getInstance().getApi().saveCloudConfig(config);
            try {
                Response<BaseResponse<EmptyResponse>> response = call.execute();
                if (response.body() != null && response.body().state == 200) {
                    // complete also starts the next queued item on this thread.
                    complete(draft.getSlideCode());
                } else {
                    fail(draft.getSlideCode(), "上传配置文件失败");
                }
            } catch (IOException e) {
                e.printStackTrace();
                fail(draft.getSlideCode(), "上传配置文件失败");
            }
        } else {
            fail(draft.getSlideCode(), "上传配置文件失败");
        }
    }

    /**
     * Same flow as the draft variant, but kind is work, the mp4 fields are sent, and the logo etag
     * is taken as stored.
     */
    private void upLoadWorkConfig(Video video, List<FileCloudBean> resource) {
        CloudVideoConfig config = new CloudVideoConfig();
        config.work_id = video.getWorkId();
        config.name = video.getName();
        config.kind = "work";
        config.logo_path = video.getLogoPath();
        config.logo_etag = video.getLogoEtag();
        config.mp4_path = video.getMp4Path();
        config.mp4_etag = video.getMp4Etag();
        config.mp4_width = video.getMp4Width();
        config.mp4_height = video.getMp4Height();

        CloudVideoConfig.DetailConfig cloudConfig = getCloudConfig(video);

        // Only a race of new_album selects the album renderer; any other value, null included,
        // selects film.
        if (video.getRace() != null && video.getRace().equals("new_album")) {
            config.type = "album";
            cloudConfig.version = AlbumRenderContext.getRenererVersion();
            cloudConfig.type = "album";
        } else {
            config.type = "film";
            cloudConfig.version = FilmRenderContext.getRenererVersion();
            cloudConfig.type = "film";
        }
        cloudConfig.resource = resource;
        cloudConfig.param = CloudFileCollector.buildConfig(video);

        if (CollectionUtil.isNotEmpty(video.getStorage())) {
            cloudConfig.storage = video.getStorage();
        } else {
            cloudConfig.storage = "qiniu";
        }

        Gson gson = new Gson();
        String templateStr = gson.toJson(cloudConfig);
        String cloudFilePath = AppConfig.cloudConfigDir + System.currentTimeMillis() + ".json";//云端配置文件路径
        File cloudFile = new File(cloudFilePath);
        FileUtil.mkParentDir(cloudFilePath);
        FileUtil.INS.writeString2File(cloudFile, templateStr);
        //配置文件到云端的对象转化
        FileCloudBean configFile = new FileCloudBean();
        configFile.absolute_path = cloudFile.getAbsolutePath();
        configFile.file_size = cloudFile.length();
        configFile.etag = Md5Util.fileEtag(cloudFile.getAbsolutePath());
        configFile.path = MediaPaths.cloudTemplatePath(configFile.etag);
        configFile.work_id = video.getWorkId();

        UploadFile uploadFile = new UploadFile(configFile.path);
        uploadFile.setLocalPath(configFile.absolute_path);
        if (upLoadFile(uploadFile, configFile)) {
            config.config_path = configFile.path;
            config.config_etag = configFile.etag;
            Call<BaseResponse<EmptyResponse>> call = RetrofitManager.getInstance().getApi().saveCloudConfig(config);
            try {
                Response<BaseResponse<EmptyResponse>> response = call.execute();
                if (response.body() != null && response.body().state == 200) {
                    complete(video.getSlideCode());
                } else {
                    fail(video.getSlideCode(), "上传配置文件失败");
                }
            } catch (IOException e) {
                e.printStackTrace();
                fail(video.getSlideCode(), "上传配置文件失败");
            }
        } else {
            fail(video.getSlideCode(), "上传配置文件失败");
        }
    }

    /**
     * The server id is sent as a string, or null when the video has none.
     */
    private CloudVideoConfig.DetailConfig getCloudConfig(Video video) {
        CloudVideoConfig.DetailConfig cloudConfig = new CloudVideoConfig.DetailConfig();
        cloudConfig.code = video.getSlideCode();
        cloudConfig.duration = video.getDuration();
        cloudConfig.video_id = video.getIdInServer() == null ? null : video.getIdInServer().toString();
        cloudConfig.temp_id = video.tempId;
        cloudConfig.template_id = video.template_id;

        return cloudConfig;
    }

    /**
     * Only the code is set here; type, version, resource, param and storage are filled by
     * upLoadWorkConfig.
     */
    private CloudVideoConfig.DetailConfig getCloudConfig(Draft draft) {
        CloudVideoConfig.DetailConfig cloudConfig = new CloudVideoConfig.DetailConfig();
        cloudConfig.code = draft.getSlideCode();
        return cloudConfig;
    }

    // 上传文件
    private boolean upLoadFile(UploadFile file, final FileCloudBean finishBean) {
        // Returns true only when signing with storage succeeds and, by the time writeFile returns,
        // onFinish has reported success and finishCloudFile answered state 200; a failed signing
        // returns false without uploading.
        if (ServerApi.requestUploadSignWithPosition(file, storage)) {
            upLoadSuccess = false;
            CloudAdapter.UploadListener uploadListener = new CloudAdapter.UploadListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onFinish(boolean success) {
                    if (success) {
                        // The finished file is reported with a blocking call on the thread that
                        // runs onFinish.
                        Call<BaseResponse<EmptyResponse>> call = RetrofitManager.getInstance().getApi().finishCloudFile(finishBean);
                        try {
                            Response<BaseResponse<EmptyResponse>> response = call.execute();
                            if (response.body() != null && response.body().state == 200) {
                                upLoadSuccess = true;
                            } else {
                                upLoadSuccess = false;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        upLoadSuccess = false;
                    }
                }

                @Override
                public void onError(String msg) {

                }
            };
            CloudAdapter.INSTANCE.writeFile(file, uploadListener);
            return upLoadSuccess;
        }
        return false;
    }

    /**
     * Each event is posted to the main handler and the listener is read when the post runs, so
     * setting or clearing it in between changes who receives the event.
     */
    private void waiting(final String slideCode) {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onWaiting(slideCode);
            }
        });
    }

    private void start(final String slideCode) {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onStarted(slideCode);
            }
        });
    }

    private void progress(final String slideCode, final int progress) {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onProgress(slideCode, progress);
            }
        });
    }

    private void complete(String slideCode) {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCompleted(slideCode);
                }
            }
        });
        // The main handler runs posts in order, so the listener sees this completion before the
        // next item's onStarted.
        doNextUpLoad();
    }

    private void fail(final String slideCode, final String msg) {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed(slideCode, msg);
                }
            }
        });
        // A failure moves the queue on just as a completion does.
        doNextUpLoad();
    }

    private void doNextUpLoad() {
        // Cleared before dequeuing so the finished item stops counting as busy; upLoadWorkPrepare
        // sets it again for the next one, and with an empty queue the presenter goes idle.
        currentSlideCode = null;
        if (CollectionUtil.hasItems(videos)) {
            upLoadWorkPrepare(videos.remove(0));
        }
    }
}
