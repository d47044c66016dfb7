/*
 * Runs the network and file work behind user actions on one slide or video, and reports each
 * outcome to a container through the single ActionCallback field. Each public action either starts
 * an AsyncTask whose onPostExecute hands the result back, or enqueues a Retrofit call whose
 * callback does so. Several actions also change the passed Slide in place or post EventBus events.
 * Every callback invocation first checks the field for null, so detachCallback silences tasks
 * still in flight. Both download paths that take a drama config go through downloadDramaAudios to
 * unpack it and fetch its audio files.
 */
package cn.galvivo.ui.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.bean.eventbus.LikeEvent;
import cn.galvivo.bean.eventbus.UpdatePrivacyEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.dao.MusicLocalDao;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.ResourceAudio;
import cn.galvivo.server.handler.film.DramaDownloader;
import cn.galvivo.server.handler.film.ResourceCheckResult;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.GzipUtils;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Encapsulates user actions on a slide/video: load, like, report,
 * follow, publish/unpublish, download audio, and share.
 */
public class SlideActionPresenter extends Base {

    /**
     * Receiver for every result this presenter produces. Methods other than onLikeChanged and the
     * login prompts fire from asynchronous completion handlers, so an implementation must not
     * assume the action's caller frame is still active.
     */
    public interface ActionCallback {
        /** Slide data loaded. */
        void onSlideLoaded(Slide slide);
        /** Like toggled — container should update UI. */
        void onLikeChanged(boolean liked);
        /** Report request answered by the server. */
        void onReportResult(boolean success, String errorMsg);
        /** Follow state changed. */
        void onFollowChanged();
        /** Publish state changed. */
        void onPublishChanged(boolean published);
        /** Audio download complete. */
        void onAudioDownloaded(boolean success);
        /** User not logged in — container should show login dialog. */
        void onNotLoggedIn();
        /** User not logged in — show the given message. */
        void showLoginMessage(String message);
        /** Result of a zip download. */
        void onDownloadResult(int state, String filePath, String dir);
    }

    /**
     * Nullable receiver, set in the constructor and cleared by detachCallback. Every use guards
     * against null, so results that arrive after detaching are dropped.
     */
    private ActionCallback callback;

    /**
     * The callback may be null. In that case actions still run and still change Slide state, but
     * nothing is reported.
     */
    public SlideActionPresenter(ActionCallback callback) {
        this.callback = callback;
    }

    // ── Fetch slide detail ───────────────────────────────────────────────────

    /**
     * Asynchronously fetch slide detail from server.
     * On success, calls {@link ActionCallback#onSlideLoaded}.
     */
    public void fetchSlide(final Integer slideId, final String catId, final String nonce, final String sign) {
        // Runs on the thread pool executor, so this fetch can overlap other tasks instead of
        // queueing behind the serial execute() tasks used elsewhere in this class.
        new AsyncTask<String, Void, Slide>() {
            @Override
            protected Slide doInBackground(String... params) {
                return ServerApi.fetchSlideDetail(slideId, true, catId, nonce, sign);
            }

            @Override
            protected void onPostExecute(Slide slide) {
                onResult(slide);
            }

            protected void onResult(Slide slide) {
                // A null result, such as a failed fetch, produces no callback at all, so the
                // container gets no failure signal from this method.
                if (slide != null && callback != null) {
                    callback.onSlideLoaded(slide);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ── Like ─────────────────────────────────────────────────────────────────

    /**
     * Toggle like on the slide. Posts a {@link LikeEvent} via EventBus and
     * calls {@link ActionCallback#onLikeChanged}.
     * Requires login; otherwise calls {@link ActionCallback#showLoginMessage} with the given
     * message, or {@link ActionCallback#onNotLoggedIn} if there is none.
     */
    public void toggleLike(final Slide slide, final String catId, final String nonce,
                           final String sign, String loginErrorMsg) {
        // The target state is the inverse of the slide's current flag, read before the login
        // check. A slide with liked true therefore sends an unlike request.
        final Boolean wantLike = !slide.getLiked();
        // A non-blank message makes requireLogin call showLoginMessage. Otherwise it calls
        // onNotLoggedIn. Either way the method returns here when logged out.
        if (EmptyCheckUtil.hasText(loginErrorMsg)) {
            if (!requireLogin(loginErrorMsg)) return;
        } else {
            if (!requireLogin()) return;
        }

        // The event is posted and the UI is told before the request starts, so listeners see the
        // change even if the server later refuses it.
        EventBus.getDefault().post(new LikeEvent("like"));
        if (callback != null) callback.onLikeChanged(wantLike);

        new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                // The server call receives both the slide's own category and the caller's catId,
                // along with the caller-supplied nonce and sign.
                boolean success = ServerApi.likeVideo(
                        slide.getIdInServer(), wantLike, slide.getCatId(), catId, nonce, sign);
                return success ? 1 : -1;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ── Report ───────────────────────────────────────────────────────────────

    /**
     * Report a video to the server. Calls {@link ActionCallback#onReportResult}.
     */
    public void reportSlide(final Slide slide, String cause) {
        // The server id is turned into a string by concatenation with an empty string.
        RetrofitManager.getInstance().getApi()
                .reportVideo(slide.getIdInServer() + "", cause)
                .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<EmptyResponse>> call,
                                          Response<BaseResponse<EmptyResponse>> response) {
                        // A response without a body, such as a non-2xx reply Retrofit could not
                        // parse, produces no callback.
                        if (response.body() != null && callback != null) {
                            // Only state 200 counts as success. Any other state reports false,
                            // with the server's error_msg when data is present, or null otherwise.
                            if (response.body().state == 200) {
                                callback.onReportResult(true, null);
                            } else {
                                String msg = response.body().data != null
                                        ? response.body().data.error_msg : null;
                                callback.onReportResult(false, msg);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                    }
                });
    }

    // ── Login check ──────────────────────────────────────────────────────────

    /** Returns true if logged in; otherwise calls {@link ActionCallback#onNotLoggedIn} and returns false. */
    public boolean requireLogin() {
        // Passing null means the onNotLoggedIn branch is always taken when logged out.
        return requireLogin(null);
    }

    /**
     * Returns true if logged in; otherwise calls {@link ActionCallback#showLoginMessage} with the given
     * message, or {@link ActionCallback#onNotLoggedIn} if there is none, and returns false.
     */
    public boolean requireLogin(String loginErrorMsg) {
        // The login check runs before the callback check, so a logged-in user gets true even with
        // no callback attached.
        if (ServerApi.isLoggedIn()) {
            return true;
        }
        if (callback != null) {
            // The message has text, so the container shows it. For null or blank input, the
            // container shows its own login prompt instead.
            if (EmptyCheckUtil.hasText(loginErrorMsg)) {
                callback.showLoginMessage(loginErrorMsg);
            } else {
                callback.onNotLoggedIn();
            }
        }
        return false;
    }

    // ── Publish / Unpublish ──────────────────────────────────────────────────

    /**
     * Toggle the publish state of the slide. Posts {@link UpdatePrivacyEvent}
     * on success and calls {@link ActionCallback#onPublishChanged}.
     */
    public void togglePublished(final Slide slide) {
        // The request carries the desired state, not the current one: a published slide sends 0
        // and an unpublished slide sends 1.
        RetrofitManager.getInstance().getApi()
                .updateVideoPublished(slide.getIdInServer().toString(),
                        (!slide.getPublished()) ? 1 : 0)
                .enqueue(new Callback<BaseResponse<String>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<String>> call,
                                          Response<BaseResponse<String>> response) {
                        BaseResponse<String> body = response.body();
                        // The boolean passed to onPublishChanged tells whether the toggle
                        // succeeded, not the resulting state. Callers read the new state from
                        // slide.getPublished().
                        if (body == null || body.state != 200) {
                            if (callback != null) callback.onPublishChanged(false);
                            return;
                        }
                        // The local flag is flipped only after the server confirms with state 200,
                        // which keeps it in step with the value that was sent.
                        slide.setPublished(!slide.getPublished());
                        EventBus.getDefault().post(new UpdatePrivacyEvent(""));
                        if (callback != null) callback.onPublishChanged(true);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<String>> call, Throwable t) {
                    }
                });
    }

    // ── Follow / Unfollow ────────────────────────────────────────────────────

    /**
     * Toggle follow state of the slide author. Shows a progress dialog and
     * calls {@link ActionCallback#onFollowChanged}.
     * Requires login; calls {@link ActionCallback#onNotLoggedIn} if not authenticated.
     */
    public void toggleFollow(final Slide slide, final Context context) {
        // Unlike toggleLike, this path never calls showLoginMessage. A logged-out user always gets
        // onNotLoggedIn and no request is sent.
        if (!ServerApi.isLoggedIn()) {
            if (callback != null) callback.onNotLoggedIn();
            return;
        }

        new AsyncTask<String, Void, Integer>() {
            private Dialog dialog;

            @Override
            protected void onPreExecute() {
                // The progress dialog is created on the main thread before the background work,
                // and onResult dismisses it whatever the outcome.
                dialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.submit));
            }

            @Override
            protected Integer doInBackground(String... params) {
                Integer followState = null;
                // Follow state 0 leads to a follow request, and 1 or 2 lead to an unfollow
                // request. Any other value sends nothing and yields null.
                if (0 == slide.getFollowState()) {
                    followState = ServerApi.followUser(slide.getUserId().toString(), slide.getCatId());
                } else if (1 == slide.getFollowState() || 2 == slide.getFollowState()) {
                    followState = ServerApi.unfollowUser(slide.getUserId().toString(), slide.getCatId());
                }
                return followState;
            }

            @Override
            protected void onPostExecute(Integer followState) {
                onResult(followState);
            }

            protected void onResult(Integer followState) {
                AppUtil.safeDismiss(dialog);
                // Null, meaning an unhandled state, and -1, meaning a server failure, both leave
                // the slide unchanged and skip onFollowChanged. Otherwise the slide stores the
                // state the server returned.
                if (followState != null && followState != -1) {
                    slide.setFollowState(followState);
                    if (callback != null) callback.onFollowChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ── Audio download ───────────────────────────────────────────────────────

    /**
     * Download the audios of the given album and save them locally.
     * Calls {@link ActionCallback#onAudioDownloaded} when done.
     */
    public void downloadAudios(final Integer audioId) {
        new AsyncTask<String, Void, Boolean>() {
            // The field is overwritten for each audio, so it only holds the outcome of the item
            // currently being processed.
            int downloadState;

            @Override
            protected Boolean doInBackground(String... params) {
                List<ResourceAudio> audios = ServerApi.getAlbumAudio(audioId);
                boolean saved = false;
                if (EmptyCheckUtil.hasCollectionItems(audios)) {
                    for (ResourceAudio audio : audios) {
                        // The same relative name serves as the remote object key and, under
                        // rootDir, the local file. For example, path a/b gives key a/b.m4a and
                        // file rootDir + a/b.m4a.
                        String qiniuPath = audio.getPath() + ".m4a";
                        String audioPath = AppConfig.rootDir + audio.getPath() + ".m4a";
                        File file = new File(audioPath);
                        //本地音频文件存在 且文件MD5相同，则不需要重新下载
                        if (file.exists() && Md5Util.fileMd5(audioPath).equals(audio.getEtag())) {
                            downloadState = 1;
                        } else {
                            // A download state of 1 means success. Any other value skips saving
                            // that audio.
                            downloadState = CloudAdapter.INSTANCE.downloadObject(qiniuPath, audioPath);
                        }
                        if (downloadState == 1) {
                            // The type is set to 2 before saving, so the stored record is marked
                            // with that type.
                            audio.setType(2);
                            MusicLocalDao.getInstance().saveRecord(audio);
                            // The result becomes true once any single audio is saved, so partial
                            // success still reports true.
                            saved = true;
                        }
                    }
                }
                return saved;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onResult(success);
            }

            protected void onResult(Boolean success) {
                if (callback != null) callback.onAudioDownloaded(success);
            }
        }.execute();
    }

    /**
     * Download the video's config (drama) if needed, then its audios.
     * Calls {@link ActionCallback#onAudioDownloaded} when done.
     */
    public void downloadVideoConfig(final Video video) {
        final String configPath = video.getConfigPath();
        // The local file is rootDir plus the config path plus .gz, which matches the remote key
        // configPath + .gz used below.
        final String configAbsolPath = AppConfig.rootDir + configPath + ".gz";
        final File configFile = new File(configAbsolPath);
        // An existing local archive skips the config download, but its audios are still checked
        // and downloaded.
        if (configFile.exists()) {
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    return downloadDramaAudios(configPath, configAbsolPath);
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    onResult(success);
                }

                protected void onResult(Boolean success) {
                    if (callback != null) callback.onAudioDownloaded(success);
                }
            }.execute();
        } else {
            new AsyncTask<String, Void, Boolean>() {
                int downloadState;

                @Override
                protected Boolean doInBackground(String... params) {
                    downloadState = CloudAdapter.INSTANCE.downloadObject(
                            configPath + ".gz", configAbsolPath);
                    // The audios are only fetched after the config archive has downloaded. A
                    // failed config download reports false without touching any audio.
                    if (downloadState == 1) {
                        return downloadDramaAudios(configPath, configAbsolPath);
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    onResult(success);
                }

                protected void onResult(Boolean success) {
                    if (callback != null) callback.onAudioDownloaded(success);
                }
            }.execute();
        }
    }

    /**
     * Unpacks the local gzip config, lets DramaDownloader fill a Drama from that path, then
     * downloads each listed audio and saves a record for every success. It returns true when at
     * least one audio finished, and false when unzipping fails, the audio list is empty, or every
     * download fails. It runs on the calling background thread and performs blocking I/O.
     */
    private boolean downloadDramaAudios(String configPath, String configAbsolPath) {
        boolean result = false;
        boolean unzipResult = GzipUtils.unzipGzipFile(new File(configAbsolPath));
        if (unzipResult) {
            Drama drama = new Drama();
            drama.setPath(configPath);
            ResourceCheckResult rcr = new ResourceCheckResult();
            HashSet<String> strings = new HashSet<>();
            // The result holder and string set are created fresh here and are not read afterwards.
            // Only drama.getAudios() is used.
            DramaDownloader.getInstance().fetchDrama(drama, rcr, strings);
            List<ResourceAudio> audios = drama.getAudios();
            List<ResourceAudio> finishedList = new ArrayList<>();
            if (!EmptyCheckUtil.hasCollectionItems(audios)) {
                return false;
            }
            // Paths carry over to the next audio when its type is neither 2 nor 3
            String qiNuPath = null;
            String audioPath = null;
            for (ResourceAudio audio : audios) {
                // Type 3 adds .gz suffixes to the local and remote names. Type 2 uses the path
                // unchanged for both, so path x downloads key x to rootDir + x.
                if (audio.getType() == 3) {
                    audioPath = audio.getPath() + ".gz";
                    qiNuPath = audioPath + ".gz";
                } else if (audio.getType() == 2) {
                    qiNuPath = audio.getPath();
                    audioPath = qiNuPath;
                }
                int downloadState = CloudAdapter.INSTANCE.downloadObject(qiNuPath, AppConfig.rootDir + audioPath);
                if (downloadState == 1) {
                    // Unlike downloadAudios, the record is saved without changing its type.
                    MusicLocalDao.getInstance().saveRecord(audio);
                    finishedList.add(audio);
                }
            }
            result = EmptyCheckUtil.hasCollectionItems(finishedList);
        }
        return result;
    }

    // ── Share ─────────────────────────────────────────────────────────────────

    /**
     * Prepare and perform a share action.
     * Fetches share info from server, optionally shows a dialog,
     * then delegates to {@link cn.galvivo.ui.activity.hanlder.ShareHelper}.
     */
    public void share(final String slideId, final String channel, final Context context) {
        new AsyncTask<String, Void, Integer>() {
            RequestShareBody shareBody;
            private ShareObject shareObject;
            String errorMsg;
            ShareHelper shareHelper;
            Dialog dialog;

            @Override
            protected void onPreExecute() {
                // The request body is built on the main thread. The kind is always video, and the
                // id and channel come from the caller.
                shareBody = new RequestShareBody();
                shareBody.id = slideId;
                shareBody.kind = "video";
                shareBody.channel = channel;
                // The context must be an Activity, or this cast throws before the request starts.
                shareHelper = new ShareHelper((Activity) context);
                dialog = AppUtil.showProgressDialog(context, "准备分享");
            }

            @Override
            protected Integer doInBackground(String... params) {
                // The result code means -1 for failure or an I/O error, 1 to share directly, 2 to
                // show the server's dialog, and 3 for phone binding.
                Integer shareState = -1;
                Call<BaseResponse<ShareObject>> call = RetrofitManager.getInstance()
                        .getApi().requestShare(shareBody, channel);
                try {
                    Response<BaseResponse<ShareObject>> response = call.execute();
                    if (response.body() == null || response.body().data == null) {
                        return shareState;
                    }
                    shareObject = response.body().data;
                    // need_bind_phone is checked before the response state, so it wins even when
                    // the state is not 200.
                    if (shareObject.need_bind_phone) {
                        shareState = 3;
                    } else if (response.body().state == 200) {
                        if (!shareObject.show_dialog) {
                            // A blank logo falls back to the request's picture_url when that has
                            // text.
                            if (EmptyCheckUtil.isBlankText(shareObject.logo_url) && EmptyCheckUtil.hasText(shareBody.picture_url)) {
                                shareObject.logo_url = shareBody.picture_url;
                            }
                            shareObject.channel = channel;
                            if (EmptyCheckUtil.hasText(shareObject.logo_url)) {
                                // The cached thumbnail name adds a suffix to the logo URL: logo L
                                // maps to L_mini.jpg. It is resolved on this background thread.
                                String mini = shareObject.logo_url + "_mini.jpg";
                                shareObject.mini_path = shareHelper.resolveCachedImage(shareObject.logo_url, mini);
                            }
                            shareState = 1;
                        } else {
                            shareState = 2;
                        }
                    } else {
                        // The error text is captured only for a non-200 state. A missing body or
                        // an I/O error leaves it null, so onResult shows no toast.
                        errorMsg = shareObject.error_msg;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return shareState;
            }

            @Override
            protected void onPostExecute(Integer shareState) {
                onResult(shareState);
            }

            protected void onResult(Integer shareState) {
                // The progress dialog is dismissed before any branch runs, so the share screen,
                // the share dialog or the bind screen opens without it.
                AppUtil.safeDismiss(dialog);
                if (shareState == 1) {
                    shareHelper.share(shareObject);
                } else if (shareState == 2) {
                    showShareDialog(context, shareObject);
                } else if (shareState == 3) {
                    // The common_share tag and false flag are passed through to
                    // BindPhoneActivity.start unchanged.
                    BindPhoneActivity.start(context, "common_share", false);
                } else {
                    if (EmptyCheckUtil.hasText(errorMsg)) {
                        ToastUtil.showToast(context, errorMsg);
                    }
                }
            }
        }.execute();
    }

    /**
     * Shows the server-supplied title and button texts in a dialog that cannot be cancelled. Only
     * the positive button acts, by routing through UnifyJumpHandler to shareObject.route.
     */
    private void showShareDialog(final Context context, final ShareObject shareObject) {
        final MessageDialog dialog = new MessageDialog(context);
        dialog.setContentText(shareObject.dialog_title);
        dialog.setLeftText(shareObject.dialog_left_text);
        dialog.setRightText(shareObject.dialog_right_text);
        dialog.setCancelable(false);
        dialog.show();
        // The listener is attached after show(), so only button presses after that point reach it.
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                UnifyJumpHandler.INS.jump(context, shareObject.route, false);
            }

            @Override
            public void onNegative() {
            }
        });
    }

    /** Download zip file asynchronously. */
    public void downloadZip(final String zipUrl, final String dir) {
        new AsyncTask<String, Void, Integer>() {
            String fileName;

            @Override
            protected Integer doInBackground(String... params) {
                int state;
                // An empty URL skips the download and reports -1, leaving fileName unset. Callers
                // should check the state before using the path.
                if (!"".equals(zipUrl)) {
                    // The file name is the MD5 of the URL, so the same URL always maps to the same
                    // file inside dir.
                    fileName = Md5Util.md5(zipUrl) + ".zip";
                    // dir is joined directly to the file name, so it must already end with a path
                    // separator.
                    state = CloudAdapter.INSTANCE.downloadAbsoObject(
                            zipUrl, dir + fileName);
                } else {
                    state = -1;
                }
                return state;
            }

            @Override
            protected void onPostExecute(Integer state) {
                onDownloaded(state);
            }

            protected void onDownloaded(Integer state) {
                if (callback != null) {
                    // The full path and the directory are both passed, so the receiver can locate
                    // the archive and the directory it belongs to.
                    callback.onDownloadResult(state, dir + fileName, dir);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Clears the callback reference. */
    public void detachCallback() {
        // Call this when the container goes away. Pending tasks still finish their network and
        // file work, but their results are dropped by the null checks.
        this.callback = null;
    }
}
