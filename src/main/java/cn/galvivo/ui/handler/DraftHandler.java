/*
 * Saves and detects drafts of the current editing task as files under the draft folder of
 * AppConfig.rootDir, with one file per kind of task. saveDraft does nothing unless the flag was
 * turned on with setSaveDraft. It then picks the first non-empty source in a fixed order (album,
 * film, shoot videos, selected media) and deletes the other kinds' draft files, so only one draft
 * kind remains. The object is serialized to a temporary file and copied over the target path. The
 * has methods test file existence, and clearDraft resets SlideCache and deletes every draft file.
 */
package cn.galvivo.ui.handler;

import cn.galvivo.cache.SlideCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.model.bean.DraftBean;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;

import java.io.File;

/**
 * 草稿Handler
 */
public enum DraftHandler {
    INS;

    public static final String albumDraftPath = AppConfig.rootDir + "draft/draft_album.ser";
    public static final String filmDraftPath = AppConfig.rootDir + "draft/draft_film.ser";
    public static final String shootDraftPath = AppConfig.rootDir + "draft/draft_shoot.ser";
    public static final String newalbumDraftPath = AppConfig.rootDir + "draft/newdraft_album.ser";
    /**
     * Staging file: the object is written here first, so a failed write leaves the existing draft
     * at the target path untouched.
     */
    private static final String tmpDraftPath = AppConfig.rootDir + "draft/draft_tmp.ser";

    /**
     * saveDraft never writes this path, only deletes it, while hasDraft and clearDraft include it.
     */
    public final static String SHORT_FILM_DRAFT_PATH = AppConfig.rootDir + "draft/draft_short_film.json";
    //是否保存草稿
    private boolean saveDraft = false;

    /**
     * 保存当前任务为草稿
     */
    public synchronized boolean saveDraft() {
        if (isSaveDraft()) {
            // Branch order decides the winner: album beats film, film beats shoot, and an empty
            // shoot video list falls through to the media check. Example: with both an album and a
            // film in SlideCache, only the album is saved and filmDraftPath is deleted.
            if (SlideCache.INS().album() != null) {
                new File(filmDraftPath).delete();
                new File(shootDraftPath).delete();
                new File(newalbumDraftPath).delete();
                new File(SHORT_FILM_DRAFT_PATH).delete();
                boolean saveStatus = FilmCacheHelper.saveObject(SlideCache.INS().album(), tmpDraftPath);
                if (saveStatus) {
                    // After a good write, the result is whether the copy to the target path
                    // succeeded; a failed write returns false before any copy.
                    return FileUtil.INS.copyFile(tmpDraftPath, albumDraftPath, true);
                } else {
                    return saveStatus;
                }
            } else if (SlideCache.INS().film() != null) {
                new File(albumDraftPath).delete();
                new File(shootDraftPath).delete();
                new File(newalbumDraftPath).delete();
                new File(SHORT_FILM_DRAFT_PATH).delete();
                boolean saveStatus = FilmCacheHelper.saveObject(SlideCache.INS().film(), tmpDraftPath);
                if (saveStatus) {
                    return FileUtil.INS.copyFile(tmpDraftPath, filmDraftPath, true);
                } else {
                    return saveStatus;
                }
            } else if (SlideCache.INS().shoot() != null && EmptyCheckUtil.hasCollectionItems(SlideCache.INS().shoot().getShootVideoList())) {
                new File(albumDraftPath).delete();
                new File(filmDraftPath).delete();
                new File(newalbumDraftPath).delete();
                new File(SHORT_FILM_DRAFT_PATH).delete();
                boolean saveStatus = FilmCacheHelper.saveObject(SlideCache.INS().shoot(), tmpDraftPath);
                if (saveStatus) {
                    return FileUtil.INS.copyFile(tmpDraftPath, shootDraftPath, true);
                } else {
                    return saveStatus;
                }
            } else if (EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.selectMediaList)) {
                // For this case a DraftBean filled from the MediaSingleInstance state is saved,
                // not the media list itself.
                DraftBean draftBean = new DraftBean();
                draftBean.mediaInfoSingleInstanceToDraft();
                new File(albumDraftPath).delete();
                new File(filmDraftPath).delete();
                new File(shootDraftPath).delete();
                new File(SHORT_FILM_DRAFT_PATH).delete();
                boolean saveStatus = FilmCacheHelper.saveObject(draftBean, tmpDraftPath);
                if (saveStatus) {
                    return FileUtil.INS.copyFile(tmpDraftPath, newalbumDraftPath, true);
                } else {
                    return saveStatus;
                }
            } else {
                // The flag is on but nothing is there to save; existing draft files are left as
                // they are.
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 是否有草稿
     */
    public synchronized boolean hasDraft() {

        // Stops at the first draft file found, so later checks are skipped.
        return hasAlbumDraft() || hasFilmDraft() || hasShootDraft() || hasNewAlbumDraft() || hasShortFilmDraft();
    }

    /**
     * 是否有组图草稿
     */
    public synchronized boolean hasAlbumDraft() {
        return new File(albumDraftPath).exists();
    }

    /**
     * 是否有传统电影草稿
     */
    public synchronized boolean hasFilmDraft() {
        return new File(filmDraftPath).exists();
    }

    /**
     * 是否有快影草稿
     */
    public synchronized boolean hasShootDraft() {
        return new File(shootDraftPath).exists();
    }

    /**
     * 是否有新影集草稿
     */
    public synchronized boolean hasNewAlbumDraft() {
        return new File(newalbumDraftPath).exists();
    }

    public synchronized boolean hasShortFilmDraft() {
        return new File(SHORT_FILM_DRAFT_PATH).exists();
    }

    /**
     * 清空草稿
     */
    public synchronized void clearDraft() {
        // The in-memory task is reset before the files are deleted; the saveDraft flag keeps its
        // value.
        SlideCache.INS().reset();
        new File(albumDraftPath).delete();
        new File(filmDraftPath).delete();
        new File(shootDraftPath).delete();
        new File(newalbumDraftPath).delete();
        new File(SHORT_FILM_DRAFT_PATH).delete();
    }

    public boolean isSaveDraft() {
        return saveDraft;
    }

    public void setSaveDraft(boolean saveDraft) {
        this.saveDraft = saveDraft;
    }
}
