package cn.galvivo.modules.album_new.media;

import android.app.Activity;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.model.bean.DraftBean;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.ui.activity.StudioPreviewActivity;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ui.handler.FilmCacheHelper;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.File;
import java.util.Date;

/**
 * Drafts of the new album (slide type 8): the album session (MediaSingleInstance) is kept as a
 * DraftBean under draft/newalbum/<udid>/<slideCode>.ser, listed in the drafts table, and opened
 * again in the studio preview.
 */
public class DraftFactory {

    public static final int SLIDE_TYPE = 8;

    /**
     * A new draft for the code, not yet saved.
     */
    public static Draft create(String slideCode) {
        Draft draft = new Draft();
        draft.setSlideCode(slideCode);
        draft.setSlideType(SLIDE_TYPE);
        draft.setUdid(AppConfig.userImageDir);
        draft.setSerPath("draft/newalbum/" + AppConfig.userImageDir + "/" + slideCode + ".ser");
        draft.setRenderer(AppConfig.sessionPort);
        return draft;
    }

    /**
     * The saved draft of the code, or a new one.
     */
    public static Draft createDraft(String slideCode) {
        Draft saved = DraftDao.getInstance().findByCode(SLIDE_TYPE, slideCode);
        return saved != null ? saved : create(slideCode);
    }

    /**
     * Saves the album session as a draft (giving it one first). Returns null when saved, else why
     * not.
     */
    public static String createDraft() {
        if (MediaSingleInstance.INSTANCE.draft == null) {
            MediaSingleInstance.INSTANCE.draft = create(AppUtil.getUUID());
        }
        return saveDraft();
    }

    /**
     * Writes the album session into its draft. Returns null when saved, else why not.
     */
    public static String saveDraft() {
        Draft draft = MediaSingleInstance.INSTANCE.draft;
        if (draft == null) {
            return "no draft";
        }
        DraftBean bean = new DraftBean();
        bean.mediaInfoSingleInstanceToDraft();
        if (!FilmCacheHelper.saveObject(bean, AppConfig.rootDir + draft.getSerPath())) {
            return draft.getSerPath();
        }
        if (EmptyCheckUtil.hasCollectionItems(bean.selectMediaList)) {
            MediaInfo first = bean.selectMediaList.get(0);
            String logo = EmptyCheckUtil.hasText(first.imageCropPath) ? first.imageCropPath : first.imagePath;
            if (logo != null) {
                draft.setLogoPath(logo.replace(AppConfig.rootDir, ""));
            }
        }
        draft.setName(MediaSingleInstance.INSTANCE.studioTitle);
        draft.setSavedAt(new Date());
        return DraftDao.getInstance().createOrUpdate(draft) ? null : "db";
    }

    /**
     * The session's draft is done with (made into a video, or given up): it is removed.
     */
    public static void clear() {
        Draft draft = MediaSingleInstance.INSTANCE.draft;
        if (draft == null) {
            return;
        }
        Draft saved = DraftDao.getInstance().findByCode(SLIDE_TYPE, draft.getSlideCode());
        if (saved != null) {
            DraftDao.getInstance().delete(saved);
            new File(AppConfig.rootDir + saved.getSerPath()).delete();
        }
        MediaSingleInstance.INSTANCE.draft = null;
    }

    /**
     * Restores the draft into the album session and opens it in the studio preview. A draft whose
     * file can't be read opens nothing.
     */
    public static void open(Activity activity, Draft draft) {
        DraftBean bean = (DraftBean) FilmCacheHelper.loadObject(AppConfig.rootDir + draft.getSerPath());
        if (bean == null) {
            return;
        }
        MediaSingleInstance.INSTANCE.clearCache();
        MediaSingleInstance.INSTANCE.draft = draft;
        bean.draftBeanToMediaInfoSingleInstance();
        StudioPreviewActivity.start(activity, true, false);
    }

    public static void editDraft(Activity activity, Draft draft) {
        open(activity, draft);
    }
}
