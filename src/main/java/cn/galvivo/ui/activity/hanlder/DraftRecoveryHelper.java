/*
 * Handles a temporary draft left over from an earlier session. recoverDraft shows a dialog asking
 * whether to keep editing it or to file it in the draft box, and editLastDraft reopens the
 * matching editor. When filing, four kinds of temporary draft are checked in a fixed order (album,
 * film, new album, short film), and only the first one present is handled. Filing runs on a
 * background thread. It copies the temp file to a draft path, writes a Draft row through DraftDao,
 * and clears the temp draft only after success. exportSlideVideo separately copies a rendered MP4
 * into the user's save folder, under a name that uniqueMp4Path keeps free of clashes.
 */
package cn.galvivo.ui.activity.hanlder;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.cache.SlideAlbumCache;
import cn.galvivo.cache.SlideFilmCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.media.DraftFactory;
import cn.galvivo.modules.album_new.model.bean.DraftBean;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.ui.activity.StudioPreviewActivity;
import cn.galvivo.modules.short_film.activity.ShortFilmEditMainActivity;
import cn.galvivo.modules.short_film.bean.ShortFilmCache;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.util.DraftPathUtil;
import cn.galvivo.modules.short_film.util.ShortFilmCacheUtil;
import cn.galvivo.modules.short_film.util.ShortFilmDraftManager;
import cn.galvivo.modules.short_film.util.ShortFilmScenarioParser;
import cn.galvivo.modules.short_film.util.CloudLogUtil;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.renderer.Renderer;
import cn.galvivo.ui.handler.DraftHandler;
import cn.galvivo.ui.handler.FilmCacheHelper;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.StreamUtils;
import cn.galvivo.util.event.StatSender;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;

import java.io.File;
import java.util.Date;

public class DraftRecoveryHelper {

    private static int retryCount = 0;
    /**
     * When true, recoverDraft shows no prompt and reopens the leftover draft at once through
     * editLastDraft.
     */
    private static boolean draftSkipDialog = false;

    /**
     * Lets the user decide what happens to a leftover draft, then continues with callback. The
     * callback runs when there is no draft and after the "save to draft box" button. It does not
     * run after the "continue editing" button, which opens an editor instead.
     */
    public static void recoverDraft(final BaseActivity activity, final Runnable callback) {
        if (DraftHandler.INS.hasDraft()) {
            if (draftSkipDialog) {
                editLastDraft(activity);
                return;
            }
            final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
            dialog.setContentView(R.layout.custom_dialog);
            // The dialog cannot be dismissed by back or outside touches, so it closes only through
            // one of its two buttons.
            dialog.setCancelable(false);
            ((TextView) dialog.findViewById(R.id.content))
                    .setText(MyApplication.getResString(R.string.is_jx));
            TextView leftBtn = (TextView) dialog.findViewById(R.id.btn_left);
            TextView rightBtn = (TextView) dialog.findViewById(R.id.btn_right);
            // "Save to draft box" button: files the temp draft off the UI thread, then lets the
            // caller continue.
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loading dialog is created here but shown only in the short-film branch.
                    // Every dismissal is posted to the main handler because the work below runs on
                    // a plain background thread.
                    final LoadingDialog progressDialog = AppUtil.getProgressDialog(activity,
                            "保存临时文件到草稿箱...");
                    dialog.dismiss();
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Album draft: the serialized cache is loaded to get its slide
                                // code and first photo, and the raw temp file is then copied byte
                                // for byte into the new draft's serPath.
                                if (DraftHandler.INS.hasAlbumDraft()) {
                                    SlideAlbumCache cache = (SlideAlbumCache) FilmCacheHelper
                                            .loadObject(DraftHandler.albumDraftPath);
                                    Draft draft = AlbumSaveUtils.createAlbumDraft(cache
                                            .getSlideCode());
                                    File newDraftFile = new File(AppConfig.rootDir
                                            + draft.getSerPath());
                                    // Creates the missing folders so the copy below has a
                                    // directory to write into.
                                    if (!newDraftFile.getParentFile().exists()) {
                                        newDraftFile.getParentFile().mkdirs();
                                    }
                                    StreamUtils.copyFile(new File(DraftHandler.albumDraftPath),
                                            newDraftFile);
                                    // The logo path is stored relative to rootDir. For example,
                                    // with rootDir "/r/" and original "/r/img/a.jpg", the stored
                                    // value is "img/a.jpg". An empty photo list throws here and
                                    // ends in the catch, so the temp draft is kept.
                                    draft.setLogoPath(cache.getPhotos().get(0).getOrigPath()
                                            .replace(AppConfig.rootDir, ""));
                                    draft.setSavedAt(new Date());
                                    DraftDao.getInstance().createOrUpdate(draft);
                                } else if (DraftHandler.INS.hasFilmDraft()) {
                                    SlideFilmCache cache = (SlideFilmCache) FilmCacheHelper
                                            .loadObject(DraftHandler.filmDraftPath);
                                    Draft draft = SlideConfFactory.createVideoDraft(cache
                                            .getSlideCode());
                                    File newDraftFile = new File(AppConfig.rootDir
                                            + draft.getSerPath());
                                    if (!newDraftFile.getParentFile().exists()) {
                                        newDraftFile.getParentFile().mkdirs();
                                    }
                                    StreamUtils.copyFile(new File(DraftHandler.filmDraftPath),
                                            newDraftFile);
                                    draft.setLogoPath(cache.getDrama().getScenarios().get(0)
                                            .getConf().getLogoPath());
                                    draft.setSavedAt(new Date());
                                    DraftDao.getInstance().createOrUpdate(draft);
                                } else if (DraftHandler.INS.hasNewAlbumDraft()) {
                                    DraftBean cache = (DraftBean) FilmCacheHelper
                                            .loadObject(DraftHandler.newalbumDraftPath);
                                    Draft draft = DraftFactory.createDraft(cache.slideCode);
                                    cache.draftBeanToMediaInfoSingleInstance();
                                    MediaSingleInstance.INSTANCE.draft = draft;
                                    // saveDraft takes no arguments, so the draft and media placed
                                    // on MediaSingleInstance just above must be in place before it
                                    // runs.
                                    DraftFactory.saveDraft();
                                } else if (DraftHandler.INS.hasShortFilmDraft()) {
                                    // This is the only branch that shows the loading dialog. It
                                    // may take longer because it parses scenarios and writes cloud
                                    // logs.
                                    MyApplication.getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppUtil.safeShow(progressDialog);
                                        }
                                    });
                                    // 读取临时草稿内容
                                    String shortFilmJson = ShortFilmDraftManager.getInstance()
                                            .readDraftFile(ShortFilmDraftManager.DRAFT_FILE_PATH);
                                    if (EmptyCheckUtil.isBlankText(shortFilmJson)) {
                                        // 保存到草稿箱不能为空
                                        MyApplication.getMainHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppUtil.safeDismiss(progressDialog);
                                            }
                                        });
                                        return;
                                    }
                                    CloudLogUtil.INSTANCE.uploadShortFilmLog();
                                    Renderer.setup();
                                    Gson gson = new Gson();
                                    final ShortFilmCache shortFilmCache = gson.fromJson(shortFilmJson,
                                            ShortFilmCache.class);
                                    // The scenarios are parsed before resolveVistaPath reads
                                    // mShortFilmJSON to pick the draft's logo.
                                    shortFilmCache.mShortFilmJSON = ShortFilmScenarioParser
                                            .parseAllScenarios(shortFilmCache.mShortFilmJSON);
                                    Draft draft = new Draft();
                                    // 判断当前草稿列表中有没有这个作品
                                    Draft oldDraft = DraftDao.getInstance().findByCode(
                                            4396, shortFilmCache.shortFilmUUID);
                                    // The project's UUID already has a draft row (slide type
                                    // 4396). The temp file is filed as a separate copy, so the
                                    // existing draft is not overwritten.
                                    if (oldDraft != null) {
                                        // A fresh UUID keeps the copy from sharing a slide code
                                        // with the existing draft. The logo lookup below also uses
                                        // this new code, so it must be set first.
                                        draft.setSlideCode(AppUtil.getUUID());
                                        // 生成一个新路径
                                        String path = oldDraft.getSerPath();
                                        // 当前属于第几版临时草稿
                                        int order = ShortFilmJSONManager.INS.getTempDraftOrder(path);
                                        draft.setName(oldDraft.getName() + "_临时文件");
                                        // Builds the copy's path from the existing one. For
                                        // example, "d/abc.json" with order 2 becomes
                                        // "d/abc_2.json".
                                        String newPath = oldDraft.getSerPath().replace(".json", "")
                                                + "_" + order + ".json";
                                        // The file is written to the absolute form of newPath,
                                        // while serPath keeps the relative form.
                                        com.blankj.utilcode.util.FileUtils.copyFile(DraftHandler.SHORT_FILM_DRAFT_PATH,
                                                DraftPathUtil.toAbsolutePath(newPath));
                                        draft.setSlideType(4396);
                                        draft.setSerPath(newPath);
                                        draft.setSavedAt(new Date());
                                        draft.setUdid(AppConfig.userImageDir);
                                        draft.setLogoPath(ShortFilmCacheUtil.resolveVistaPath(
                                                shortFilmCache.mShortFilmJSON, draft.getSlideCode()));
                                        DraftDao.getInstance().createOrUpdate(draft);
                                    } else {
                                        // This is the first draft for this project, so it keeps
                                        // the project UUID as its slide code and takes its name
                                        // from the cache description.
                                        draft.setSlideCode(shortFilmCache.shortFilmUUID);
                                        draft.setSlideType(4396);
                                        String jsonPathName = ShortFilmDraftManager.getInstance()
                                                .getDraftJsonPath(shortFilmCache.shortFilmUUID);
                                        com.blankj.utilcode.util.FileUtils.copyFile(DraftHandler.SHORT_FILM_DRAFT_PATH,
                                                ShortFilmDraftManager.DRAFT_DIR + "/" + jsonPathName);
                                        draft.setSerPath(ShortFilmDraftManager.DRAFT_DIR + "/"
                                                + jsonPathName);
                                        draft.setSavedAt(new Date());
                                        draft.setName(ShortFilmCacheUtil
                                                .getDescription(shortFilmCache));
                                        draft.setUdid(AppConfig.userImageDir);
                                        draft.setLogoPath(ShortFilmCacheUtil.resolveVistaPath(
                                                shortFilmCache.mShortFilmJSON, draft.getSlideCode()));
                                        DraftDao.getInstance().createOrUpdate(draft);
                                    }
                                    // Success path for the short-film branch. The other branches
                                    // never showed the dialog, so only this one dismisses it here.
                                    MyApplication.getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppUtil.safeDismiss(progressDialog);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // A failure in any branch ends here. The return skips clearDraft,
                                // so the temp draft survives for another try.
                                e.printStackTrace();
                                MyApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtil.safeDismiss(progressDialog);
                                    }
                                });
                                return;
                            }
                            // Runs only after success, so the leftover draft is kept when saving
                            // failed or the short-film temp file is blank.
                            DraftHandler.INS.clearDraft();
                        }
                    }.start();
                    // The callback runs right after the thread starts, so it does not wait for the
                    // save to finish.
                    if (null != callback) {
                        callback.run();
                    }
                }
            });

            // "Continue editing" button: reopens the leftover draft and records stat event 10003.
            // The callback is not run.
            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    editLastDraft(activity);
                    StatSender.reportEventId(10003);
                }
            });

            AppUtil.safeShow(dialog);
        } else {
            // With no leftover draft there is nothing to ask, so the caller continues at once.
            if (null != callback) {
                callback.run();
            }
        }
    }

    /**
     * 编辑缓存,可以是相册或视频
     * 
     * @param activity
     */
    public static void editLastDraft(final BaseActivity activity) {
        // For a film draft, only a stat event is sent here. No screen is opened in this branch.
        if (DraftHandler.INS.hasFilmDraft()) {
            StatService.onEvent(activity, "film_preview_again_edit", "");
        } else if (DraftHandler.INS.hasNewAlbumDraft()) {
            DraftBean cache = (DraftBean) FilmCacheHelper
                    .loadObject(DraftHandler.newalbumDraftPath);
            if (cache != null) {
                // Clears the shared media state first, so nothing from an earlier session mixes
                // with the draft loaded next.
                MediaSingleInstance.INSTANCE.clearCache();
                Draft draft = DraftFactory.createDraft(cache.slideCode);
                MediaSingleInstance.INSTANCE.draft = draft;
                cache.draftBeanToMediaInfoSingleInstance();
                // StudioPreviewActivity is opened only when the saved bean loaded. If loadObject
                // returns null, nothing happens.
                StudioPreviewActivity.start(activity, true, false);
            }
        } else if (DraftHandler.INS.hasShortFilmDraft()) {
            StatUtils.recordEvent(20002);
            // Uploads the temp draft file as a cloud log. Only onFinish reacts, by writing one log
            // line. The other callbacks do nothing.
            CloudLogUtil.INSTANCE.writeLog("temp_draft", ShortFilmDraftManager.DRAFT_FILE_PATH, new CloudAdapter.UploadListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onFinish(boolean success) {
                    CloudLogUtil.INSTANCE.writeLine("用户选择继续做临时草稿，临时草稿保存到云端成功");
                }

                @Override
                public void onError(String message) {

                }
            });
            CloudLogUtil.INSTANCE.uploadShortFilmLog();
            // The short-film editor is started only from onReady, after ensureDefaultExist has
            // finished preparing its defaults.
            ShortFilmJSONManager.INS.ensureDefaultExist( activity, new ShortFilmJSONManager.ReadyCallback() {
                @Override
                public void onReady() {
                    com.blankj.utilcode.util.ActivityUtils.startActivity(activity, ShortFilmEditMainActivity.class);
                }
            });
        }
    }

    /**
     * 导出视频到本地保存目录
     * 
     * @param slide 视频项目
     * @param title 标题
     */
    public static void exportSlideVideo(Slide slide, String title) {
        // If no local save folder is set, the export does nothing.
        String client_save_path = MyPreference.INSTANCE.getLocalSave();
        if (EmptyCheckUtil.hasText(client_save_path)) {
            try {
                // A blank title falls back to the slide code as the file name. uniqueMp4Path adds
                // the extension.
                client_save_path += "/"
                        + (EmptyCheckUtil.isBlankText(title) ? slide.getSlideCode() : title);
                // 去重
                client_save_path = uniqueMp4Path(client_save_path);
                // The source MP4 path is relative to rootDir. Copy and media-scan errors are
                // printed and otherwise ignored.
                FileUtil.INS.copyFile(AppConfig.rootDir + slide.getMp4Path(), client_save_path);
                // 更新相册
                AppUtil.requestMediaScan(MyApplication.getContext(), client_save_path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first free name, trying base.mp4, then base(1).mp4, base(2).mp4, and so on. For
     * example, if "trip.mp4" and "trip(1).mp4" exist, the result is "trip(2).mp4". The loop ends
     * only when a free name is found.
     */
    private static String uniqueMp4Path(String client_save_path) {
        for (int i=0;;++i) {
            String newPath;
            if (i==0) {
                newPath = client_save_path + ".mp4";
            } else {
                newPath = client_save_path + "(" + i +").mp4";
            }
            if (!new File(newPath).exists())  { return newPath; }
        }
    }
}
