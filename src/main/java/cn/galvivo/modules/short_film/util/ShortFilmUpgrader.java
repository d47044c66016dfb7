/*
 * Converts an old slide-film work into the current draft format and opens it for editing.
 * upgradeLocalWork loads the serialized cache stored next to the video's mp4 and validates it. On
 * a background thread, OldDraftRestorer builds a ShortFilmCache, which is saved under its UUID,
 * and the Video row gets the new config path and MD5. Back on the main thread, default JSON is
 * ensured, the saved draft is copied to the fixed editing path and the edit screen starts, or a
 * toast appears when the cache was rejected.
 */
package cn.galvivo.modules.short_film.util;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import cn.galvivo.cache.SlideFilmCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.short_film.activity.ShortFilmEditMainActivity;
import cn.galvivo.modules.short_film.bean.ShortFilmCache;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.handler.DraftHandler;
import cn.galvivo.ui.handler.FilmCacheHelper;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.galmelix.zhang.gles20.utils.Md5Util;

/**
 * 旧版微视频草稿升级器
 *
 * 读取旧的 SlideFilm 缓存，转换成 ShortFilmCache 后重新保存草稿并打开编辑页。
 */
public class ShortFilmUpgrader {

    /**
     * 升级本地旧版草稿作品
     *
     * @param activity 上下文
     * @param video    本地视频记录
     */
    public void upgradeLocalWork(Activity activity, Video video) {
        // The cache file is found by replacing .mp4 with .ser in the stored relative mp4 path, so
        // works/a.mp4 becomes rootDir + works/a.ser. Loading and validation run on the calling
        // thread before the task starts.
        SlideFilmCache slideFilmCache = (SlideFilmCache) FilmCacheHelper.loadObject(
                AppConfig.rootDir + video.getMp4Path().replace(".mp4", ".ser"));
        String validationResult = FilmCacheHelper.validateCache(slideFilmCache);
        LoadingDialog loadingDialog = AppUtil.getProgressDialog(activity, "升级旧版本地作品中...");

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.safeShow(loadingDialog);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Any non-empty validation message rejects the cache.
                if (CollectionUtil.isNotEmpty(validationResult)) {
                    return false;
                }
                if (slideFilmCache == null) {
                    return false;
                }
                ShortFilmCache draftCache = new OldDraftRestorer()
                        .buildShortFilmCache(slideFilmCache.getDrama());
                // A null restored cache still returns true, so the editor opens with the config
                // path the Video already had.
                if (draftCache != null) {
                    String newDraftPath = ShortFilmDraftManager.getInstance().saveDraftByUuid(draftCache);
                    // The stored path is relative to rootDir, and onPostExecute adds rootDir back
                    // when copying.
                    video.setConfigPath(DraftPathUtil.stripBasePath(newDraftPath));
                    video.setConfigEtag(Md5Util.getFileMd5(newDraftPath));
                    VideoDao.getInstance().createOrUpdateVideo(video);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean o) {
                super.onPostExecute(o);
                AppUtil.safeDismiss(loadingDialog);
                if (o) {
                    // The copy and the activity start run only inside the ensureDefaultExist
                    // callback, after it has made sure the default JSON exists.
                    ShortFilmJSONManager.INS.ensureDefaultExist(activity, () -> {
                        com.blankj.utilcode.util.FileUtils.copyFile(AppConfig.rootDir + video.getConfigPath(),
                                DraftHandler.SHORT_FILM_DRAFT_PATH);
                        Intent intent = new Intent(activity, ShortFilmEditMainActivity.class);
                        activity.startActivity(intent);
                    });
                } else {
                    com.blankj.utilcode.util.ToastUtils.showShort("文件已经损坏，无法打开");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
