/*
 * Keeps one in-memory description of the short film being edited: an ordered list of scenarios
 * with a tail scenario placed last, plus audio tracks and optional MV settings. Scenario and audio
 * edits are mirrored into FilmRenderManager so the preview follows the bean. Draft loads and saves
 * run on one shared single-thread executor. Loading parses a saved cache, repairs or drops broken
 * scenarios through checkDraft, and restores the manager's flags, while saving wraps the live bean
 * in a ShortFilmCache built by getCurrentShortFilmCache. Export helpers turn the bean into cloud
 * upload objects, and the remaining methods handle finished-video records, default-resource checks
 * and draft deletion.
 */
package cn.galvivo.modules.short_film.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.bean.eventbus.DeleteDraftEvent;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.media.MediaProbe;
import cn.galvivo.modules.short_film.bean.AudioJSONBean;
import cn.galvivo.modules.short_film.bean.CloudVideoInfo;
import cn.galvivo.modules.short_film.bean.CustomJSONBean;
import cn.galvivo.modules.short_film.bean.DraftResponse;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmCache;
import cn.galvivo.modules.short_film.bean.ShortFilmJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.modules.short_film.bean.TailJSONBean;
import cn.galvivo.modules.short_film.bean.TextJSONBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.AudioInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.BgVideo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.BiliTextInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.CustomDataInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.HeadDataInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.MVInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.PhotoDataInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.PhotoInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.Rect;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TailInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TextInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TransitionInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.VideoInfo;
import cn.galvivo.modules.short_film.bean.cloud.CustomScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.HeadScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.PhotoScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.ScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.TailScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.TextScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.UserScenariosInfo;
import cn.galvivo.modules.short_film.bean.cloud.VideoScenariosInfo;
import cn.galvivo.modules.short_film.util.AudioBeanConverter;
import cn.galvivo.modules.short_film.util.CloudLogUtil;
import cn.galvivo.modules.short_film.util.DraftPathUtil;
import cn.galvivo.modules.short_film.util.FileSizeUtil;
import cn.galvivo.modules.short_film.util.ShortFilmCacheUtil;
import cn.galvivo.modules.short_film.util.ShortFilmDraftManager;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.util.ShortFilmScenarioParser;
import cn.galvivo.modules.short_film.util.TemplateDownloader;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.renderer.VideoReader;
import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.server.bootstrap.AppInitTask;
import cn.galvivo.ui.activity.hanlder.MediaPaths;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.ui.handler.DraftHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.NetworkUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * An enum with one constant, so INS is the process-wide instance and every caller shares the same
 * film, draft and flags. Only initShortFilmJSON is synchronized, so the UI thread and the
 * background tasks below read and write these fields without locking.
 */
public enum ShortFilmJSONManager {
    INS;

    /**
     * One worker thread runs every draft load and save task. A save queued after a load therefore
     * starts only after that load has finished, and two saves never write at the same time. The
     * executor is static and destroy() does not touch it.
     */
    private static ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private LoadingDialog mDraftDialog;

    /**
     * Id of the selected MV font style. It is written into the draft cache and restored from it,
     * set to null by initShortFilmJSON and to an empty string by destroy.
     */
    private String mvFontStyleSelectId;

    public boolean isInit() {
        return isInit;
    }

    /**
     * Guards initShortFilmJSON so that repeated calls keep the current film. It is cleared by
     * destroy() and can be set through setInit to force or skip a rebuild.
     */
    private boolean isInit;

    public boolean isDestroyed() {
        return isDestroyed;
    }

    public void setDestroyed(boolean destroyed) {
        isDestroyed = destroyed;
    }

    /**
     * Reset to false by initShortFilmJSON and set to true by destroy. Nothing here reads it except
     * the isDestroyed() getter.
     */
    private boolean isDestroyed = false;

    // 是否仅有默认音频（无用户音频）
    public boolean noUserAudio;

    // 片头场景
    private boolean hasFilmHead;
    /**
     * Header scenario, if any. Once setHeadScenario has added it, the same object also sits at
     * index 0 of the scenario list, so edits through either reference are shared. It is cleared
     * whenever the header leaves the list through removeScenario or resetOrder, and re-pointed by
     * the draft loaders.
     */
    private ScenariosJSONBean mHeadScenario;

    /**
     * Database row of the draft being edited, set by loadDraft(Activity, Draft, ...) or by the
     * first saveDraft. When present, its slide code overrides the generated one in getSlideCode.
     */
    private Draft draft = null; // 草稿信息

    /**
     * Returns the bean last passed to addMvMusic, which may be null.
     */
    public MusicNetBeanResponse.MusicBean getMvMusicBean() {
        return mShortFilmJSON.mvMusicBean;
    }

    /**
     * Builds a fresh film: new empty scenario and audio lists, the default audio track and the
     * tail scenario, so a new film starts as [tail] with one placeholder track. The tail is also
     * added to FilmRenderManager here. Because the method is synchronized and checks isInit first,
     * a second call does nothing until destroy() or setInit(false).
     */
    public synchronized void initShortFilmJSON() {
        if (isInit) return;
        CloudLogUtil.INSTANCE.writeLine("initShortFilmJSON");
        isDestroyed = false;
        hasFilmHead = false;
        noUserAudio = false;
        mShortFilmJSON = new ShortFilmJSONBean();
        mShortFilmJSON.scenarios = new ArrayList<>();
        mShortFilmJSON.audios = new ArrayList<>();
        mHeadScenario = null;
        mvFontStyleSelectId = null;
        totalVideoDuration = 0;
        addDefaultAudio();
        addTailScenario();
        isInit = true;
    }

    /**
     * Clears session flags and identifiers but leaves mShortFilmJSON in place, so getters such as
     * hasMv still see the last film until initShortFilmJSON replaces it. Emptying slideCode makes
     * getSlideCode produce a new identifier for the next film when no draft row is set.
     */
    public void destroy() {
        isDestroyed = true;
        mHeadScenario = null;
        draft = null;
        hasFilmHead = false;
        noUserAudio = false;
        mvFontStyleSelectId = "";
        slideCode = "";
        videoId = "";
        isInit = false;
    }

    public void setInit(boolean init) {
        isInit = init;
    }

    /**
     * Searches by identity (==), not equals. Only the exact object held in the list matches, and a
     * copy with equal content returns -1.
     */
    public int getScenarioIndex(ScenariosJSONBean s) {
        for (int i = 0; i < mShortFilmJSON.scenarios.size(); i++) {
            if (mShortFilmJSON.scenarios.get(i) == s) return i;
        }
        return -1;
    }

    public boolean hasFilmHead() {
        return hasFilmHead;
    }

    public void setMvFontStyleSelectId(String id) {
        mvFontStyleSelectId = id;
    }

    public String getMvFontStyleSelectId() {
        return mvFontStyleSelectId;
    }

    public void setMvPath(String url) {
        mShortFilmJSON.mvPath = url;
    }

    public String getMvPath() {
        return mShortFilmJSON.mvPath;
    }

    public void setMvAvailableState(boolean available) {
        mShortFilmJSON.isMvAvailable = available;
    }

    public boolean getMvAvailableState() {
        return mShortFilmJSON.isMvAvailable;
    }

    public void setMvAlertMsg(String msg) {
        mShortFilmJSON.mvAlertMsg = msg;
    }

    public String getMvAlertMsg() {
        return mShortFilmJSON.mvAlertMsg;
    }

    public void setMvCloudCode(String code) {
        mShortFilmJSON.mvCloudCode = code;
    }

    public String getMvCloudCode() {
        return mShortFilmJSON.mvCloudCode;
    }

    /**
     * Returns false when there is no film. The neighbouring MV getters and setters read
     * mShortFilmJSON directly and need a film to exist.
     */
    public boolean hasMv() {
        return mShortFilmJSON != null && mShortFilmJSON.hasMv;
    }

    /**
     * 将mv文件内容解析为 json, 没有mv时清除渲染中的mv配置
     */
    public void commitMv() {
        // The stored MV path may name a .gz file; the decompressed JSON is read from the same path
        // under AppConfig.rootDir with .gz removed. For example, mvPath 'mv/a.json.gz' reads
        // rootDir + 'mv/a.json'. The parsed value is kept on the bean and pushed to the renderer.
        // When hasMv is false or the path is empty, the renderer's MV config is cleared instead,
        // and mShortFilmJSON.mv is left as it was.
        if (mShortFilmJSON.hasMv
                && CollectionUtil.isNotEmpty(mShortFilmJSON.mvPath)) {
            String mv = ShortFilmJsonUtil.readFileToString(AppConfig.rootDir + mShortFilmJSON.mvPath.replace(".gz", ""));
            mShortFilmJSON.mv = ShortFilmJsonUtil.parseNullableJsonValue(mv);
            FilmRenderManager.getInstance().updateMvConfig(mShortFilmJSON.mv);
        } else {
            FilmRenderManager.getInstance().clearMvConfig();
        }
    }

    private void addDefaultAudio() {
        // Adds a local track starting at 0, with end -1 and an empty etag. Setting noUserAudio
        // afterwards marks the list as holding only this placeholder, which getMusicBeanList and
        // addAudioList rely on. The track is appended, so callers empty the list first to keep it
        // at index 0.
        addAudio(true, 0, -1, AppConfig.rootDir + "local/default_audio.m4a", "");
        noUserAudio = true;
    }

    /**
     * 添加“结束页”场景到最后一个
     */
    private void addTailScenario() {
        // Builds the tail from the template manager's tail conf. The .gz path becomes the absolute
        // path of the decompressed file, which is read as json_conf, and the conf itself is kept
        // as templateConf for export. The tail is appended and added to the renderer at once, so
        // this must run after the list exists and before any user scenario is inserted ahead of
        // it.
        ScenariosJSONBean tailScenario = new ScenariosJSONBean();
        tailScenario.data = new TailJSONBean();
        tailScenario.type = "tail";
        ConfInfo conf = ShortFilmTemplateManager.create().getTailConf();
        String path = DraftPathUtil.toAbsolutePath(conf.path.replace(".gz", ""));
        tailScenario.json_conf = ShortFilmJsonUtil.readJsonValueFromFile(path);
        tailScenario.templateConf = conf;
        mShortFilmJSON.scenarios.add(tailScenario);
        FilmRenderManager.getInstance().addScenario(ShortFilmJsonUtil.toJsonValue(tailScenario));

    }

    public ShortFilmJSONBean getShortFilmJSON() {
        return mShortFilmJSON;
    }

    /**
     * Film length as last passed to setVideoDuration; its units are whatever the caller uses. It
     * is zeroed on init and copied into the bean each time getCurrentShortFilmCache runs.
     */
    private int totalVideoDuration;


    /**
     * Returns zero when there is no film or no scenario list, in which case getTailIndex returns
     * -1.
     */
    public int getScenariosSize() {
        if (mShortFilmJSON == null || mShortFilmJSON.scenarios == null) return 0;
        return mShortFilmJSON.scenarios.size();
    }

    /**
     * Assumes the tail is the last scenario; addScenario and resetOrder keep it there.
     */
    public int getTailIndex() {
        return getScenariosSize() - 1;
    }

    public int getAudiosSize() {
        return mShortFilmJSON.audios.size();
    }

    /**
     * When the manager has no film, it is first rebuilt from the temporary draft file through
     * recoverScenarios. The index must still fall inside the list.
     */
    public ScenariosJSONBean getScenariosJSONBean(int index) {
        if (mShortFilmJSON == null) {
            mShortFilmJSON = recoverScenarios();
        }
        return mShortFilmJSON.scenarios.get(index);
    }

    /**
     * Reads the temporary draft at DraftHandler.SHORT_FILM_DRAFT_PATH and parses it into a
     * ShortFilmCache. ShortFilmScenarioParser then types the scenario data and ShortFilmJsonCache
     * loads the configs. The bean is returned without being assigned, and the cache's flags such
     * as hasFilmHead and noUserAudio are not restored.
     */
    public ShortFilmJSONBean recoverScenarios() {
        String jsonString = ShortFilmDraftManager.getInstance().readDraftFile(DraftHandler.SHORT_FILM_DRAFT_PATH);
        ShortFilmCache cache = new Gson().fromJson(jsonString, ShortFilmCache.class);
        ShortFilmScenarioParser.parseAllScenarios(cache.mShortFilmJSON);
        ShortFilmJsonCache.getInstance().loadBeanConfigs(cache.mShortFilmJSON);
        return cache.mShortFilmJSON;
    }

    /**
     * Inserts at the current tail index, i.e. just before the tail. Trace with [tail]:
     * getTailIndex() is 0, so the new scenario lands at 0, giving [s, tail]. getTailIndex() is now
     * 1, so the renderer inserts at 1 - 1 = 0, matching the list. A manager that is not
     * initialised and has an empty list is initialised first, so the tail exists.
     */
    public void addScenario(ScenariosJSONBean s) {
        if (!isInit && CollectionUtil.isEmpty(mShortFilmJSON.scenarios)) {
            initShortFilmJSON();
        }
        mShortFilmJSON.scenarios.add(getTailIndex(), s);
        JsonValue addJsonValue = ShortFilmJsonUtil.toJsonValue(s);
        FilmRenderManager.getInstance().insertScenario(addJsonValue, getTailIndex() - 1);
    }

    /**
     * Adds the scenarios one at a time, each just before the tail, so they keep sl's order: [tail]
     * plus [a, b] becomes [a, b, tail].
     */
    public void addScenarioList(List<ScenariosJSONBean> sl) {
        for (ScenariosJSONBean s : sl) {
            addScenario(s);
        }
    }

    /**
     * Removes the scenario at the same index from both the bean and the renderer, so the two stay
     * aligned. Removing the header also clears hasFilmHead and mHeadScenario, so a later
     * setHeadScenario inserts a new header at index 0. The tail is expected to stay last, so
     * callers pass an index below getTailIndex().
     */
    public void removeScenario(int index) {
        if (mShortFilmJSON == null) {
            return;
        }
        if (mShortFilmJSON.scenarios.get(index).type.equals("header")) {
            hasFilmHead = false;
            mHeadScenario = null;
        }
        mShortFilmJSON.scenarios.remove(index);
        FilmRenderManager.getInstance().removeScenario(index);
    }

    /**
     * Compares old and new scenarios position by position as Gson JSON that leaves out the conf
     * fields. Only changed user data is sent to the renderer, through updateUserData. The renderer
     * is not told about added, removed or reordered scenarios, so sl must match the current
     * structure and be no longer than the current list, or get(i) fails. The list is then replaced
     * by sl.
     */
    public void setScenarioList(List<ScenariosJSONBean> sl) {
        for (int i = 0; i < sl.size(); i++) {
            ScenariosJSONBean oldScenario = mShortFilmJSON.scenarios.get(i);
            ScenariosJSONBean newScenario = sl.get(i);
            String oldString = ShortFilmJsonUtil.createGsonExcludingConf().toJson(oldScenario);
            String newString = ShortFilmJsonUtil.createGsonExcludingConf().toJson(newScenario);
            if (!oldString.equals(newString)) {
                JsonValue newJsonValue = ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(newScenario.data));
                FilmRenderManager.getInstance().updateUserData(newJsonValue, i);
            }
        }
        mShortFilmJSON.scenarios = sl;
    }

    /**
     * Uses the same comparison as setScenarioList but changes nothing. Only the first sl.size()
     * entries are compared: an sl that matches a prefix counts as the same, and an empty sl
     * returns true.
     */
    public boolean isSameScenarioList(List<ScenariosJSONBean> sl) {
        for (int i = 0; i < sl.size(); i++) {
            ScenariosJSONBean oldScenario = mShortFilmJSON.scenarios.get(i);
            ScenariosJSONBean newScenario = sl.get(i);
            String oldString = ShortFilmJsonUtil.createGsonExcludingConf().toJson(oldScenario);
            String newString = ShortFilmJsonUtil.createGsonExcludingConf().toJson(newScenario);
            if (!oldString.equals(newString)) {
                return false;
            }
        }
        return true;
    }

    /**
     * al gives the new order as the old indexes of every scenario except the tail; the tail index
     * is appended so the renderer gets a full permutation. Example: scenarios [header, A, B, tail]
     * with al [2, 0, 1] give realOrder [2, 0, 1, 3] and the list [B, header, A, tail]. If no
     * chosen scenario is a header, the header state is cleared. A scenario left out of al drops
     * out of the list.
     */
    public void resetOrder(ArrayList<Integer> al) {
        int[] realOrder = new int[al.size() + 1];
        for (int i = 0; i < al.size(); i++) {
            realOrder[i] = al.get(i);
        }
        realOrder[al.size()] = getTailIndex();

        List<ScenariosJSONBean> reorderedScenarioList = new ArrayList<>();
        // Taken before the list is replaced, because getTailIndex() is computed from the current
        // list.
        ScenariosJSONBean tailScenario = getScenariosJSONBean(getTailIndex());
        boolean hasNoFilmHead = true;
        for (int i = 0; i < al.size(); i++) {
            reorderedScenarioList.add(getScenariosJSONBean(realOrder[i]));
            if (getScenariosJSONBean(realOrder[i]).type.equals("header")) {
                hasNoFilmHead = false;
            }
        }
        reorderedScenarioList.add(tailScenario);
        if (hasNoFilmHead) {
            hasFilmHead = false;
            mHeadScenario = null;
        }
        // The bean's list is swapped in before the renderer reorders, so both follow realOrder.
        getShortFilmJSON().scenarios = reorderedScenarioList;

        FilmRenderManager.getInstance().resetOrder(realOrder);
    }

    /**
     * Returns an empty list while only the default placeholder track is present, so that track
     * never appears as a user selection.
     */
    public ArrayList<MusicNetBeanResponse.MusicBean> getMusicBeanList() {
        if (noUserAudio) {
            return new ArrayList<>();
        }
        return AudioBeanConverter.toMusicBeans(getShortFilmJSON().audios);
    }

    private ShortFilmJSONBean mShortFilmJSON;

    /**
     * Appends a track to the bean. The whole audio list is re-sent to the renderer only once
     * FilmRenderManager reports its config as applied; before that, tracks are held in the bean
     * only.
     */
    public void addAudio(boolean local, int start, int end, String path, String etag) {
        AudioJSONBean a = new AudioJSONBean();
        a.local = local;
        a.start = start;
        a.end = end;
        a.path = path;
        a.etag = etag;
        mShortFilmJSON.audios.add(a);
        if (FilmRenderManager.getInstance().configApplied) {
            String audiosJson = ShortFilmJsonUtil.toJson(mShortFilmJSON.audios);
            FilmRenderManager.getInstance().updateAudioConfig(ShortFilmJsonUtil.parseNullableJsonValue(audiosJson));
        }
    }

    /**
     * With mvOrAudio true the film is marked as having an MV. With false, hasMv is cleared and the
     * renderer's MV config is removed. In both cases the old tracks are replaced and the whole
     * list is sent to the renderer, with no configApplied check.
     */
    public void addAudioList(List<AudioJSONBean> audioList, boolean mvOrAudio) {
        if (mvOrAudio) {
            mShortFilmJSON.hasMv = true;
        } else {
            mShortFilmJSON.hasMv = false;
            FilmRenderManager.getInstance().clearMvConfig();
        }
        // clearAudio() puts back the default track and sets noUserAudio, so the audio list always
        // has at least one entry. The next block takes that track out again only when real audio
        // is supplied. An empty audioList therefore leaves just the default track.
        clearAudio();

        // Trace for two supplied tracks a and b: clearAudio leaves [default], index 0 is removed
        // and noUserAudio cleared, and addAll then gives [a, b].
        if (audioList.size() > 0 && noUserAudio) {
            mShortFilmJSON.audios.remove(0);
            noUserAudio = false;
        }
        mShortFilmJSON.audios.addAll(audioList);
        String audiosJson = ShortFilmJsonUtil.toJson(mShortFilmJSON.audios);
        FilmRenderManager.getInstance().updateAudioConfig(ShortFilmJsonUtil.parseNullableJsonValue(audiosJson));
    }

    /**
     * Sums the duration of every track in the list, the default placeholder included.
     */
    public int getTotalAudioDuration() {
        int totalAudioDuration = 0;
        for (AudioJSONBean a : mShortFilmJSON.audios) {
            totalAudioDuration += a.duration;
        }
        return totalAudioDuration;
    }

    /**
     * Leaves exactly one track, the default, and sets noUserAudio. It does not send the new list
     * to the renderer; addAudioList does that after calling it.
     */
    public void clearAudio() {
        mShortFilmJSON.audios.clear();
        addDefaultAudio();
    }

    /**
     * A null bean resets to the default track and clears hasMv. A non-null bean is converted to
     * audio beans and installed through addAudioList with the MV flag set. In both cases the bean
     * is stored as mvMusicBean for getMvMusicBean. On the null branch this method updates neither
     * the renderer's audio config nor its MV config.
     */
    public void addMvMusic(MusicNetBeanResponse.MusicBean bean) {
        if (bean == null) {
            clearAudio();
            mShortFilmJSON.hasMv = false;
        } else {
            if (mShortFilmJSON == null) {
                return;
            }
            if (mShortFilmJSON.audios == null) {
                mShortFilmJSON.audios = new ArrayList<>();
            }
            ArrayList<MusicNetBeanResponse.MusicBean> list = new ArrayList<>();
            list.add(bean);
            addAudioList(AudioBeanConverter.toAudioBeans(list), true);
        }
        mShortFilmJSON.mvMusicBean = bean;
    }

    /**
     * Sets every video scenario's volume to 0 when muting and to 1 otherwise, so any other volume
     * a video had is replaced. The flag is stored on the bean for getMuteStatus and for the export
     * in getVideoDataInfo. Only the bean changes; the renderer is not notified here.
     */
    public void setOriginalMute(boolean mute) {
        if (mShortFilmJSON == null || mShortFilmJSON.scenarios == null) return;
        int size = ShortFilmJSONManager.INS.getScenariosSize();
        for (int i = 0; i < size; i++) {
            ScenariosJSONBean scenario = ShortFilmJSONManager.INS.getScenariosJSONBean(i); // 返回第i个场景的json数据
            if ("video".equals(scenario.type)) {
                VideoJSONBean data = (VideoJSONBean) scenario.data;
                if (mute) {
                    data.volume = 0;
                } else {
                    data.volume = 1;
                }
            }
        }

        mShortFilmJSON.isOriginalMute = mute;
    }

    /**
     * Reports muted (true) when there is no film or no scenario list, and getVideoDataInfo then
     * exports zero volume.
     */
    public boolean getMuteStatus() {
        if (mShortFilmJSON == null || mShortFilmJSON.scenarios == null) {
            return true;
        }
        return mShortFilmJSON.isOriginalMute;
    }

    /**
     * Scenario count after a draft load. It is written by the background step of loadDraft and
     * read in onPostExecute for the listener. Both loadDraft variants write it, and sExecutor runs
     * them one at a time.
     */
    int size;

    /**
     * The first call creates the header and inserts it at index 0; later calls update the same
     * object in place. The renderer receives an insert only on that first creation and only if its
     * config is already applied. In-place changes to data, conf or paths are not pushed to the
     * renderer from here. hasFilmHead is set on every call.
     */
    public void setHeadScenario(ScenariosJSONBean.HeadJSONBean headJSONBean, String type, JsonValue conf, String vistaPath, int specialEffectIndex) {
        hasFilmHead = true;
        boolean updated = false;
        if (mHeadScenario == null) {
            mHeadScenario = new ScenariosJSONBean();
            updated = true;
            mShortFilmJSON.scenarios.add(0, mHeadScenario);
        }
        mHeadScenario.data = headJSONBean;
        mHeadScenario.type = type;
        mHeadScenario.json_conf = conf;
        mHeadScenario.vista_path = vistaPath;
        mHeadScenario.special_effect_index = specialEffectIndex;
        if (updated && FilmRenderManager.getInstance().configApplied) {
            JsonValue v = ShortFilmJsonUtil.toJsonValue(mHeadScenario);
            FilmRenderManager.getInstance().insertScenario(v, 0);
        }
    }

    /**
     * Does nothing when no header exists.
     */
    public void setHeadScenarioDuration(String duration) {
        if (mHeadScenario != null) {
            mHeadScenario.duration = duration;
        }
    }

    public ScenariosJSONBean getHeadScenario() {
        return mHeadScenario;
    }

    /**
     * Returns the first scenario of type "header", or null when there is none or the bean is null.
     * The save and export paths use this scan rather than mHeadScenario.
     */
    public ScenariosJSONBean findHeadScenario(ShortFilmJSONBean shortFilmJSONBean) {
        if (shortFilmJSONBean == null) return null;
        ScenariosJSONBean headScenario = null;
        for (ScenariosJSONBean temp : shortFilmJSONBean.scenarios) {
            if ("header".equals(temp.type)) {
                headScenario = temp;
                break;
            }
        }
        return headScenario;
    }

    public void setMvTemplateInfo(ShortFilmTemplateListBean.ShortFilmTemplateItemBean mvTemplate) {
        this.mShortFilmJSON.mvTemplate = mvTemplate;
    }

    public ShortFilmTemplateListBean.ShortFilmTemplateItemBean getMvTemplate() {
        return this.mShortFilmJSON.mvTemplate;
    }

    // 恢复草稿
    public void loadDraft(final Activity context, Draft d, final ShortFilmJSONManager.DraftLoadListener listener) {
        // Loads the draft stored at this row's serialized path, on sExecutor. The background step
        // parses the cache, types its scenarios, replaces mShortFilmJSON and runs checkDraft. For
        // type -1 (intact) or 2 (repaired) it restores the flags, header reference and videoId and
        // attaches the JSON. The listener is called on the UI thread only when there is a
        // response, so a null result from fromJsonCache produces no callback. The draft field is
        // set first, so getSlideCode uses the row's code.
        draft = d;
        final Draft finalDraft = d;
        new AsyncTask<Void, Void, DraftResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected DraftResponse doInBackground(Void... params) {
                // 从指定路径读取文件
                String serPath = finalDraft.getSerPath();
                String json = ShortFilmDraftManager.getInstance().readDraftFile(DraftPathUtil.toAbsolutePath(serPath));
                ShortFilmCache cache = ShortFilmJsonUtil.fromJsonCache(json);

                if (cache == null) return null;
                ShortFilmJSONManager.this.mShortFilmJSON = ShortFilmScenarioParser.parseAllScenarios(cache.mShortFilmJSON);
                DraftResponse rt = checkDraft(cache);
                // checkDraft may have removed or repaired scenarios, so the cache is serialized
                // again and jsonResult reflects the repaired draft. For type -1 the file text is
                // passed on unchanged.
                if (rt.type == 2) {
                    Gson gs = new Gson();
                    json = gs.toJson(cache);
                }

                if (rt.type == -1 || rt.type == 2) {
                    size = mShortFilmJSON.scenarios.size();

                    ShortFilmJsonCache.getInstance().loadBeanConfigs(mShortFilmJSON);
                    noUserAudio = cache.noUserAudio;
                    mvFontStyleSelectId = cache.mvFontStyleSelectId;
                    hasFilmHead = cache.hasFilmHead;
                    // hasFilmHead comes from the cache, but the header object is found by
                    // scanning, so mHeadScenario points at the instance inside the restored list.
                    // When the flag is false, mHeadScenario keeps its previous value.
                    if (hasFilmHead) {
                        for (ScenariosJSONBean temp : mShortFilmJSON.scenarios) {
                            if (temp.type.equals("header")) {
                                mHeadScenario = temp;
                                break;
                            }
                        }
                    }
                    // The cache's videoUUID becomes videoId, which saveVideo uses to detect a
                    // video already saved for this draft.
                    videoId = cache.videoUUID;
                    rt.jsonResult = json;
                }
                return rt;
            }

            @Override
            protected void onPostExecute(DraftResponse result) {
                super.onPostExecute(result);
                if (result != null) {
                    listener.onDraftLoaded(result, size);
                }
            }
        }.executeOnExecutor(sExecutor);
    }

    /**
     * Same flow for the temporary draft at DraftHandler.SHORT_FILM_DRAFT_PATH; there is no
     * callback when that file does not exist. Unlike the other variant, it leaves the draft field
     * as it is and passes cache.mShortFilmJSON, rather than the parsed bean, to loadBeanConfigs.
     */
    public void loadDraft(final Activity context, final ShortFilmJSONManager.DraftLoadListener listener) {
        new AsyncTask<Void, Void, DraftResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected DraftResponse doInBackground(Void... params) {
                // 从指定路径读取文件
                String serPath = DraftHandler.SHORT_FILM_DRAFT_PATH;
                File draftFile = new File(serPath);
                if (!draftFile.exists()) {
                    return null;
                }
                String json = ShortFilmDraftManager.getInstance().readDraftFile(DraftHandler.SHORT_FILM_DRAFT_PATH);
                ShortFilmCache cache = ShortFilmJsonUtil.fromJsonCache(json);

                if (cache == null) return null;
                ShortFilmJSONManager.this.mShortFilmJSON = ShortFilmScenarioParser.parseAllScenarios(cache.mShortFilmJSON);
                DraftResponse rt = checkDraft(cache);
                if (rt.type == 2) {
                    Gson gs = new Gson();
                    json = gs.toJson(cache);
                }

                if (rt.type == -1 || rt.type == 2) {
                    size = mShortFilmJSON.scenarios.size();

                    ShortFilmJsonCache.getInstance().loadBeanConfigs(cache.mShortFilmJSON);
                    noUserAudio = cache.noUserAudio;
                    mvFontStyleSelectId = cache.mvFontStyleSelectId;
                    hasFilmHead = cache.hasFilmHead;
                    if (hasFilmHead) {
                        for (ScenariosJSONBean temp : mShortFilmJSON.scenarios) {
                            if (temp.type.equals("header")) {
                                mHeadScenario = temp;
                                break;
                            }
                        }
                    }
                    videoId = cache.videoUUID;
                    rt.jsonResult = json;
                }
                return rt;
            }

            @Override
            protected void onPostExecute(DraftResponse result) {
                super.onPostExecute(result);
                if (result != null) {
                    listener.onDraftLoaded(result, size);
                }
            }
        }.executeOnExecutor(sExecutor);
    }

    /**
     * Returns false for an empty code without touching the database. Otherwise it returns true
     * when VideoDao finds at least one Video for that code.
     */
    private boolean hasVideoBefore(String code) {
        if (CollectionUtil.isEmpty(code)) {
            return false;
        } else {
            List<Video> findList = VideoDao.getInstance().findByCode(code);
            if (findList.size() > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Code of the video record this film was last saved as. It is restored from a draft's
     * videoUUID and cleared after each save, or when the user chooses to save as new.
     */
    private String videoId;

    // 保存剪辑视频
    public void saveVideo(final Video video, Context context, OnSaveListener onSaveListener) {
        // When the current cache's videoUUID matches a stored Video, a dialog lets the user
        // overwrite that record or save a new one; choosing new clears videoId first. Otherwise a
        // new record is saved directly. The listener is kept in a field because the save may
        // happen later, from a dialog click.
        this.onSaveListener = onSaveListener;
        // 判断是否已保存过该视频
        if (hasVideoBefore(getCurrentShortFilmCache().videoUUID)) {
            final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.custom_dialog);
            TextView content = (TextView) dialog.findViewById(R.id.content);
            content.setText(MyApplication.getResString(R.string.option_slide));
            TextView left = (TextView) dialog.findViewById(R.id.btn_left);
            left.setText(R.string.overload_old);
            TextView right = (TextView) dialog.findViewById(R.id.btn_right);
            right.setText(R.string.save_new);
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overrideOldVideo(video);
                    dialog.dismiss();
                }
            });
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoId = "";
                    saveNewVideo(video);
                    dialog.dismiss();
                }
            });
            AppUtil.safeShow(dialog);
        } else {
            saveNewVideo(video);
        }
    }

    private void saveNewVideo(Video video) {
        // Copies the first scenario's cover next to the rendered MP4 as .jpg, writes the film
        // cache beside it as .json, and stores a Video row named after the header title or a
        // default description. getCurrentShortFilmCache comes first because its getSlideCode call
        // fills slideCode, which getVideoMp4Path then reads. Afterwards the temporary draft file
        // is deleted and videoId is cleared.
        ShortFilmCache cache = getCurrentShortFilmCache();
        if (video == null) {
            video = new Video();
        }
        // The saved JSON records the slide code as its videoUUID, the same value set below as the
        // row's slide code.
        cache.videoUUID = getSlideCode();
        String vistaPath = cache.mShortFilmJSON.scenarios.get(0).vista_path;
        String videoPath = getVideoMp4Path();
        // Sibling paths come from swapping the extension: '.../abc.mp4' gives '.../abc.json' for
        // the cache and '.../abc.jpg' for the cover.
        String videoLogoPath = videoPath.replace(".mp4", ".json");
        com.blankj.utilcode.util.FileUtils.copyFile(vistaPath, DraftPathUtil.toAbsolutePath(videoPath.replace(".mp4", ".jpg")));
        ShortFilmDraftManager.getInstance().saveDraftTo(cache, DraftPathUtil.toAbsolutePath(videoLogoPath));
        video.setSlideCode(getSlideCode());
        video.setConfigPath(getNoPrefixPath(videoLogoPath));
        ScenariosJSONBean headScenario = findHeadScenario(mShortFilmJSON);
        if (headScenario == null) {
            video.setName("暂无描述");
        } else {
            ScenariosJSONBean.HeadJSONBean headJSONBean = (ScenariosJSONBean.HeadJSONBean) headScenario.data;
            video.setName(headJSONBean.title);
        }
        video.setCreatedAt(new Date());
        video.setDuration(getVideoDuration());
        video.setMp4Path(getNoPrefixPath(videoPath));
        // The etag is the MD5 of the rendered MP4 at its absolute path.
        video.setMp4Etag(Md5Util.fileMd5(DraftPathUtil.toAbsolutePath(videoPath)));
        video.setSlideType(5);
        VideoDao.getInstance().createOrUpdateVideo(video);
        File file = new File(DraftHandler.SHORT_FILM_DRAFT_PATH);
        if (file.exists()) file.delete();
        if (onSaveListener != null) onSaveListener.onSaved(getNoPrefixPath(getVideoMp4Path()), false);
        videoId = "";
    }

    private void overrideOldVideo(Video video) {
        // Replaces the first Video found for videoUUID. The new row keeps the old slide code, the
        // files are rewritten as in saveNewVideo, and the old row is deleted before the new one is
        // created. The listener is told isUpdate is true. Unlike saveNewVideo, the cache's
        // videoUUID is not reassigned.
        ShortFilmCache cache = getCurrentShortFilmCache();
        Video oldVideo = (Video) VideoDao.getInstance().findByCode(cache.videoUUID).get(0);
        if (video == null) {
            video = new Video();
        }
        // scenarios.get(0) is the header when one exists, otherwise the first user scenario; its
        // vista_path is the source of the cover copy.
        String vistaPath = cache.mShortFilmJSON.scenarios.get(0).vista_path;
        String videoPath = getVideoMp4Path();
        String videoLogoPath = videoPath.replace(".mp4", ".json");
        com.blankj.utilcode.util.FileUtils.copyFile(vistaPath, DraftPathUtil.toAbsolutePath(videoPath.replace(".mp4", ".jpg")));
        ShortFilmDraftManager.getInstance().saveDraftTo(cache, DraftPathUtil.toAbsolutePath(videoLogoPath));
        video.setSlideCode(oldVideo.getSlideCode());
        ScenariosJSONBean headScenario = findHeadScenario(cache.mShortFilmJSON);
        if (headScenario != null) {
            ScenariosJSONBean.HeadJSONBean headJSONBean = (ScenariosJSONBean.HeadJSONBean) headScenario.data;
            video.setName(headJSONBean.title);
        } else {
            video.setName("暂无描述");
        }
        video.setConfigPath(getNoPrefixPath(videoLogoPath));
        video.setCreatedAt(new Date());
        video.setDuration(getVideoDuration());
        video.setSlideType(5);
        video.setMp4Path(getNoPrefixPath(videoPath));
        video.setMp4Etag(Md5Util.fileMd5(DraftPathUtil.toAbsolutePath(videoPath)));
        VideoDao.getInstance().delete(oldVideo);
        VideoDao.getInstance().createOrUpdateVideo(video);
        File file = new File(DraftHandler.SHORT_FILM_DRAFT_PATH);
        if (file.exists()) file.delete();
        if (onSaveListener != null) onSaveListener.onSaved(getNoPrefixPath(getVideoMp4Path()), true);
        videoId = "";
    }

    /**
     * Turns an absolute path under AppConfig.rootDir into the relative form stored in the
     * database; for example, rootDir + 'video/a.mp4' becomes 'video/a.mp4'. Null, empty and
     * outside paths come back unchanged.
     */
    public String getNoPrefixPath(String videoPath) {
        if (CollectionUtil.isNotEmpty(videoPath) && videoPath.startsWith(AppConfig.rootDir)) {
            return videoPath.replace(AppConfig.rootDir, "");
        } else {
            return videoPath;
        }
    }

    public void saveTempDraft() {
        // Writes the current cache through ShortFilmDraftManager.saveDraft on sExecutor, so it
        // runs after any queued load. Nothing is written without a film, and no result is
        // reported.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // 保存json
                if (mShortFilmJSON != null) {
                    ShortFilmDraftManager.getInstance().saveDraft(getCurrentShortFilmCache());
                }
                return null;
            }

        }.executeOnExecutor(sExecutor);
    }

    public void saveTempDraftWithCallback(final SaveCallback callback) {
        // Performs the same write as saveTempDraft. callback.onCompleted then runs on the UI
        // thread, even when there was no film and nothing was written.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // 保存json
                if (mShortFilmJSON != null) {
                    ShortFilmDraftManager.getInstance().saveDraft(getCurrentShortFilmCache());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                if (callback != null) {
                    callback.onCompleted();
                }
            }
        }.executeOnExecutor(sExecutor);
    }

    private String slideCode; // 草稿对应的唯一标识符 slideCode

    /**
     * With a Draft row set, the row's slide code wins and overwrites the field on every call.
     * Without one, a UUID is generated once and reused until destroy empties slideCode.
     * getVideoMp4Path and getVideoLogoPath read the field directly, so this must have run before
     * them.
     */
    public String getSlideCode() {
        if (draft == null) {
            if (CollectionUtil.isEmpty(slideCode)) {
                slideCode = AppUtil.getUUID();
            }
        } else {
            slideCode = draft.getSlideCode();
        }
        return slideCode;
    }

    /**
     * Wraps the live bean, not a copy, together with the manager's flags and identifiers, so later
     * edits to the film show up in a cache built earlier. It also writes the current video
     * duration into the bean and calls getSlideCode, which may generate the code. mShortFilmJSON
     * must be non-null; the save tasks check this before calling.
     */
    public ShortFilmCache getCurrentShortFilmCache() {
        ShortFilmCache cache = new ShortFilmCache();
        cache.hasFilmHead = hasFilmHead;
        cache.mShortFilmJSON = mShortFilmJSON;
        cache.mvFontStyleSelectId = mvFontStyleSelectId;
        cache.noUserAudio = noUserAudio;
        cache.shortFilmUUID = getSlideCode();
        cache.videoUUID = videoId;
        mShortFilmJSON.videoDuration = getVideoDuration();
        return cache;
    }

    /**
     * Saves the cache under its UUID and hands the saved path to CloudLogUtil.writeLog, whose
     * listener only logs when the upload finishes. The result given to the listener is true
     * whenever a film existed; the upload outcome does not change it.
     */
    public void syncDraftAndTemp(final DraftSyncListener listener) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // 保存json
                if (mShortFilmJSON != null) {
                    ShortFilmCache cache = getCurrentShortFilmCache();
                    String path = ShortFilmDraftManager.getInstance().saveDraftByUuid(cache);
                    CloudLogUtil.INSTANCE.writeLog("new_draft", path, new CloudAdapter.UploadListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onFinish(boolean success) {
                            CloudLogUtil.INSTANCE.writeLine("用户手动保存草稿成功");
                        }

                        @Override
                        public void onError(String up) {

                        }
                    });

                } else {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean r) {
                super.onPostExecute(r);
                if (listener != null) listener.onResult(r);
            }
        }.executeOnExecutor(sExecutor);
    }

    /**
     * onStart runs on the UI thread before the work and onResult after it, so the listener must be
     * non-null. In the background the short-film log is uploaded, then the cache is saved under
     * its UUID. The Draft row is created or updated with path, duration, cover, cover MD5, name
     * and time. The result is false only when there is no film.
     */
    public void saveDraft(final DraftSyncListener listener) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.onStart();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Runs even when there is no film to save.
                CloudLogUtil.INSTANCE.uploadShortFilmLog();
                if (mShortFilmJSON == null) {
                    return false;
                }
                // An existing row is updated in place; its slide code is not changed here.
                if (draft != null) {
                    ShortFilmCache cache = getCurrentShortFilmCache();
                    String serPath = ShortFilmDraftManager.getInstance().saveDraftByUuid(cache);
                    draft.setSerPath(serPath);
                    draft.duration = getVideoDuration();
                    draft.setLogoPath(ShortFilmCacheUtil.resolveVistaPath(mShortFilmJSON, draft.getSlideCode()));
                    draft.setLogoEtag(Md5Util.fileMd5(DraftPathUtil.toAbsolutePath(draft.getLogoPath())));
                    draft.setName(ShortFilmCacheUtil.getDescription(cache));
                    draft.setSavedAt(new Date());
                    DraftDao.getInstance().createOrUpdate(draft);
                } else {
                    ShortFilmCache cache = getCurrentShortFilmCache();
                    String serPath = ShortFilmDraftManager.getInstance().saveDraftByUuid(cache);
                    // This local draft is stored in the field once written, so a later save
                    // updates the same row instead of taking this branch again.
                    Draft draft = new Draft();
                    draft.setSerPath(serPath);
                    draft.duration = getVideoDuration();
                    draft.setLogoPath(ShortFilmCacheUtil.resolveVistaPath(mShortFilmJSON, draft.getSlideCode()));
                    draft.setLogoEtag(Md5Util.fileMd5(DraftPathUtil.toAbsolutePath(draft.getLogoPath())));
                    draft.setName(ShortFilmCacheUtil.getDescription(cache));
                    draft.setSavedAt(new Date());
                    // 4396 is the slide type deleteDraft uses to look the row up, so the two
                    // values must match.
                    draft.setSlideType(4396);
                    draft.setSlideCode(cache.shortFilmUUID);
                    draft.setUdid(AppConfig.userImageDir);
                    DraftDao.getInstance().createOrUpdate(draft);
                    ShortFilmJSONManager.this.draft = draft;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean r) {
                super.onPostExecute(r);
                listener.onResult(r);
            }
        }.executeOnExecutor(sExecutor);
    }

    /**
     * Counts the numbered variants of a .json path. If 'd.json' and 'd_1.json' exist but
     * 'd_2.json' does not, the result is 2, and a missing base path gives 0. Counting stops at the
     * first gap, so a 'd_3.json' after a missing 'd_2.json' is not counted.
     */
    public int getTempDraftOrder(String path) {
        int cnt = 0;
        File f = new File(path);
        while (f.exists()) {
            cnt++;
            String newPath = path.replace(".json", "") + "_" + cnt + ".json";
            f = new File(newPath);
        }
        return cnt;
    }

    /**
     * Serializes the whole bean through ShortFilmJsonUtil; returns null when there is no film.
     */
    public String getConfig() {
        if (mShortFilmJSON == null) return null;
        return ShortFilmJsonUtil.toJson(mShortFilmJSON);
    }

    /**
     * Built from the slideCode field as it currently stands.
     */
    public String getVideoMp4Path() {
        return MediaPaths.buildVideoPath(slideCode);
    }

    public String getVideoLogoPath() {
        return MediaPaths.buildVideoImagePath(slideCode, 1);
    }

    public void setVideoDuration(int duration) {
        totalVideoDuration = duration;
    }

    public int getVideoDuration() {
        return totalVideoDuration;
    }

    /**
     * Casts the last scenario's data to TailJSONBean, so it throws ClassCastException if anything
     * other than the tail is last.
     */
    public TailJSONBean getTailData() {
        return (TailJSONBean) mShortFilmJSON.scenarios.get(getTailIndex()).data;
    }


    /**
     * Collects cover sources in list order: each photo path of photo scenarios whose data is a
     * PhotoJSONBean, and the vista_path of each video scenario. Header, text, tail and other types
     * add nothing. For example, [photo with 2 photos, video, tail] gives three entries.
     */
    public ArrayList<String> getScenariosVistaPathList() {
        ArrayList<String> list = new ArrayList<>();
        for (ScenariosJSONBean scenario : mShortFilmJSON.scenarios) {
            if (scenario.type.equals("photo")) {
                if (scenario.data instanceof PhotoJSONBean) {
                    PhotoJSONBean photoJSONBean = (PhotoJSONBean) scenario.data;
                    if (photoJSONBean.photos != null) {
                        for (PhotoJSONBean.Photo photo : photoJSONBean.photos) {
                            list.add(photo.path);
                        }
                    }
                }
            } else if (scenario.type.equals("video")) {
                list.add(scenario.vista_path);
            }
        }
        return list;
    }

    /**
     * Builds the upload payload's user_data from getAudios, getMvInfo and getAllScenarios. The
     * audios and MV info go through a Gson write and read, so the payload holds objects of its own
     * rather than the ones the builders returned. When getMvInfo returns null, Gson writes 'null'
     * and reads back null, so mv stays null.
     */
    public CloudVideoInfo getCloudVideoParams() {
        Gson gson = new Gson();
        CloudVideoInfo cloudVideoInfo = new CloudVideoInfo();
        // user_data
        UserScenariosInfo userData = new UserScenariosInfo();
        // audios
        List<AudioInfo> audios = getAudios();
        String audiosJson = gson.toJson(audios);
        Type listType = new TypeToken<List<AudioInfo>>() {
                }.getType();
        userData.audios = gson.fromJson(audiosJson, listType);
        // mv
        MVInfo mvInfo = getMvInfo();
        String mvInfoJson = gson.toJson(mvInfo);
        userData.mv = gson.fromJson(mvInfoJson, MVInfo.class);
        // scenarios
        userData.scenarios = getAllScenarios();
        cloudVideoInfo.user_data = userData;
        return cloudVideoInfo;
    }

    /**
     * Joins user-entered text in scenario order with no separator: header author, star, title and
     * subtitle; a photo or video scenario's caption; and a text scenario's text. Tail and unknown
     * types add nothing. Each branch checks the data's class first, so a scenario whose data does
     * not match its type is skipped. Returns an empty string when there is no film.
     */
    public String getUserInputTextAppendString() {
        if (mShortFilmJSON == null) return "";
        StringBuilder ans = new StringBuilder();
        for (ScenariosJSONBean scenariosJSONBean : mShortFilmJSON.scenarios) {
            Object data = scenariosJSONBean.data;
            switch (scenariosJSONBean.type) {
                case "header":
                    if (data instanceof ScenariosJSONBean.HeadJSONBean) {
                        ScenariosJSONBean.HeadJSONBean headJSONBean = (ScenariosJSONBean.HeadJSONBean) data;
                        ans.append(headJSONBean.author_zh);
                        ans.append(headJSONBean.star_zh);
                        ans.append(headJSONBean.title);
                        ans.append(headJSONBean.sub_title);
                    }
                    break;
                case "photo":
                    if (data instanceof PhotoJSONBean && ((PhotoJSONBean) data).text != null) {
                        ans.append(((PhotoJSONBean) data).text.content);
                    }
                    break;
                case "video":
                    if (data instanceof VideoJSONBean) {
                        ans.append(((VideoJSONBean) data).text.content);
                    }
                    break;
                case "text":
                    if (data instanceof TextJSONBean) {
                        ans.append(((TextJSONBean) data).scenario_text);
                    }
                    break;
                default:
                    break;
            }
        }
        return ans.toString();
    }

    /**
     * Maps each scenario by type to its cloud object and round-trips it through Gson into the
     * concrete ScenariosInfo subclass. Unlisted types give null and are left out, so the result
     * can be shorter than the scenario list. The header case ignores the current element and
     * exports the first header found, and the tail case exports whatever scenario is last.
     */
    private List<ScenariosInfo> getAllScenarios() {
        Gson g = new Gson();
        List<ScenariosInfo> scenariosInfoList = new ArrayList<>();
        for (int i = 0; i < mShortFilmJSON.scenarios.size(); i++) {
            ScenariosJSONBean scenariosJSONBean = mShortFilmJSON.scenarios.get(i);
            ScenariosInfo scenariosInfo = null;
            switch (scenariosJSONBean.type) {
                case "header":
                    scenariosInfo = g.fromJson(g.toJson(getHeadScenariosInfo()), HeadScenariosInfo.class);
                    break;
                case "photo":
                    scenariosInfo = g.fromJson(g.toJson(getPhotoScenariosInfo(scenariosJSONBean)), PhotoScenariosInfo.class);
                    break;
                case "video":
                    scenariosInfo = g.fromJson(g.toJson(getVideoDataInfo(scenariosJSONBean)), VideoScenariosInfo.class);
                    break;
                case "text":
                    scenariosInfo = g.fromJson(g.toJson(getTextDataInfo(scenariosJSONBean)), TextScenariosInfo.class);
                    break;
                case "tail":
                    scenariosInfo = g.fromJson(g.toJson(getTailDataInfo()), TailScenariosInfo.class);
                    break;
                case "ae":
                    scenariosInfo = g.fromJson(g.toJson(getCustomDataInfo(scenariosJSONBean)), CustomScenariosInfo.class);
                    break;
                default:
                    break;
            }
            if (scenariosInfo != null) {
                scenariosInfoList.add(scenariosInfo);
            }
        }
        return scenariosInfoList;
    }

    /**
     * Produces MV info only when the film has an MV and the decompressed MV file, the path without
     * .gz, exists under rootDir; otherwise it returns null. The etag is the MD5 of rootDir plus
     * the stored path. The exported path is the root-relative form with .gz appended.
     */
    private MVInfo getMvInfo() {
        if (mShortFilmJSON != null && mShortFilmJSON.hasMv) {
            String mvPath = AppConfig.rootDir + mShortFilmJSON.mvPath;
            File basePath = new File(mvPath.replace(".gz", ""));
            if (basePath.exists()) {
                MVInfo mvInfo = new MVInfo();
                mvInfo.etag = Md5Util.fileMd5(mvPath);
                mvInfo.path = DraftPathUtil.stripBasePath(mvPath) + ".gz";
                mvInfo.cloud_code = getMvCloudCode();
                return mvInfo;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Converts every track to an AudioInfo with a root-relative path and a bitrate probed from the
     * file. The etag is the stored one, or the file's MD5 when that is empty, and the duration is
     * divided by 1000. Type is 'local' or 'cloud' according to the local flag, except for the
     * default track, which is always exported as cloud and non-local. Example: a local track with
     * duration 30000 is exported as type 'local' with duration 30.
     */
    private List<AudioInfo> getAudios() {
        List<AudioInfo> audiosInfoList = new ArrayList<>();
        List<AudioJSONBean> audiosJSONBeanList = mShortFilmJSON.audios;
        for (int i = 0; i < audiosJSONBeanList.size(); i++) {
            AudioJSONBean audioJSONBean = audiosJSONBeanList.get(i);
            AudioInfo audioInfo = new AudioInfo();
            audioInfo.local = audioJSONBean.local;
            audioInfo.start = audioJSONBean.start;
            audioInfo.end = audioJSONBean.end;
            audioInfo.path = DraftPathUtil.stripBasePath(audioJSONBean.path);
            audioInfo.etag = audioJSONBean.etag;
            if (CollectionUtil.isEmpty(audioInfo.etag)) {
                audioInfo.etag = Md5Util.fileMd5(audioJSONBean.path);
            }
            audioInfo.lyrics_path = audioJSONBean.lyrics_path;
            audioInfo.lyrics_type = audioJSONBean.lyrics_type;
            audioInfo.krc_path = audioInfo.lyrics_path;
            audioInfo.duration = audioJSONBean.duration / 1000;
            audioInfo.offset = audioJSONBean.offset;
            audioInfo.font = audioJSONBean.fontInfo;
            if (audioInfo.local) {
                audioInfo.type = "local";
            } else {
                audioInfo.type = "cloud";
            }
            // Matched by substring, so the default track is recognised by its relative file name
            // whatever rootDir is.
            if (audioJSONBean.path.contains("local/default_audio.m4a")) {
                audioInfo.type = "cloud";
                audioInfo.local = false;
            }
            // 比特率
            audioInfo.bit_rate = MediaProbe.getBitrate(audioJSONBean.path);
            audiosInfoList.add(audioInfo);
        }
        return audiosInfoList;
    }

    /**
     * Returns 0 for a missing file; otherwise size times 8 divided by duration, truncated to int.
     * Example: if getFileSize(file, 1) reports 500000 and duration is 10000, the result is 500000
     * * 8 / 10000 = 400. Units follow FileSizeUtil's unit code 1 and the caller's duration. A zero
     * duration makes the double division infinite, which the int cast turns into
     * Integer.MAX_VALUE.
     */
    public int getMp4BitRate(String file, int duration) {
        File f = new File(file);
        if (!f.exists()) return 0;
        return (int) (FileSizeUtil.getFileSize(file, 1) * 8.0 / duration);
    }

    /**
     * Copies the header's texts, colour, font and filter. A background video is kept only when it
     * has a non-empty path and is otherwise exported as null. Without a stored templateConf, the
     * template manager's default header conf is used. Returns null when the film has no header.
     */
    private HeadScenariosInfo getHeadScenariosInfo() {
        ScenariosJSONBean headScenario = findHeadScenario(mShortFilmJSON);
        if (headScenario == null) return null;
        HeadScenariosInfo headScenariosInfo = new HeadScenariosInfo();
        HeadDataInfo headDataInfo = new HeadDataInfo();
        ScenariosJSONBean.HeadJSONBean headJSONBean = ((ScenariosJSONBean.HeadJSONBean) headScenario.data);
        headDataInfo.title = headJSONBean.title;
        headDataInfo.sub_title = headJSONBean.sub_title;
        headDataInfo.author_zh = headJSONBean.author_zh;
        headDataInfo.author_en = headJSONBean.author_en;
        headDataInfo.text_color = headJSONBean.text_color;
        headDataInfo.font = headJSONBean.fontInfo;
        if (headJSONBean.background_video != null && CollectionUtil.isNotEmpty(headJSONBean.background_video.path)) {
            headDataInfo.background_video = headJSONBean.background_video;
        } else {
            headDataInfo.background_video = null;
        }
        headDataInfo.filter = headJSONBean.filter;
        headScenariosInfo.data = headDataInfo;
        if (headScenario.templateConf == null) {
            headScenariosInfo.conf = ShortFilmTemplateManager.create().getHeadConf();
        } else {
            headScenariosInfo.conf = headScenario.templateConf;
        }
        return headScenariosInfo;
    }

    /**
     * The photo list and background come from getPhotoDataInfo. A caption is added only when the
     * bean has text, and in that case the filter is set again from the same bean. The conf falls
     * back to the default photo conf, and a transition is attached only when one is stored.
     */
    private PhotoScenariosInfo getPhotoScenariosInfo(ScenariosJSONBean photoScenario) {
        PhotoScenariosInfo photoScenariosInfo = new PhotoScenariosInfo();
        photoScenariosInfo.type = "photo";
        photoScenariosInfo.data = getPhotoDataInfo(photoScenario);
        PhotoJSONBean photoJSONBean = ((PhotoJSONBean) photoScenario.data);
        PhotoJSONBean.Text text = photoJSONBean.text;
        if (text != null) {
            photoScenariosInfo.data.text = new BiliTextInfo();
            photoScenariosInfo.data.text.style = text.style;
            photoScenariosInfo.data.text.content = text.content;
            photoScenariosInfo.data.text.font = text.fontInfo;
            photoScenariosInfo.data.text.text_color = text.text_color;
            photoScenariosInfo.data.filter = photoJSONBean.filter;
        }
        if (photoScenario.templateConf == null) {
            photoScenariosInfo.conf = ShortFilmTemplateManager.create().getPhotoConf();
        } else {
            photoScenariosInfo.conf = photoScenario.templateConf;
        }
        // transition
        if (photoScenario.templateTransition != null) photoScenariosInfo.transition = photoScenario.templateTransition;
        return photoScenariosInfo;
    }

    /**
     * For each photo, path, rect and rotation are copied. The etag is taken from the bean, or
     * computed as the file's MD5 when empty, and the size comes from FileSizeUtil with unit code
     * 2. photos must be non-null here, whereas getScenariosVistaPathList checks it.
     */
    private PhotoDataInfo getPhotoDataInfo(ScenariosJSONBean photoScenario) {
        PhotoDataInfo photoDataInfo = new PhotoDataInfo();
        List<PhotoInfo> photos = new ArrayList<>();
        PhotoJSONBean photoJSONBean = ((PhotoJSONBean) photoScenario.data);
        for (PhotoJSONBean.Photo p : photoJSONBean.photos) {
            PhotoInfo photoInfo = new PhotoInfo();
            photoInfo.path = p.path;
            photoInfo.etag = p.etag;
            photoInfo.rect = p.rect;
            if (CollectionUtil.isEmpty(p.etag)) {
                photoInfo.etag = Md5Util.fileMd5(photoInfo.path);
            } else {
                photoInfo.etag = p.etag;
            }
            photoInfo.rotate = p.rotate;
            photoInfo.size = (int) FileSizeUtil.getFileSize(photoInfo.path, 2);
            photos.add(photoInfo);
        }
        photoDataInfo.photos = photos;
        if (photoJSONBean.background_video != null && CollectionUtil.isNotEmpty(photoJSONBean.background_video.path)) {
            photoDataInfo.background_video = photoJSONBean.background_video;
        } else {
            photoDataInfo.background_video = null;
        }
        photoDataInfo.filter = photoJSONBean.filter;
        return photoDataInfo;
    }

    /**
     * Describes a whole video file as a background: start 0, end and length from the reader's
     * duration, and a rect covering the full frame. It also records the pixel size, the size with
     * unit code 2, and a bitrate computed as the size with unit code 1 divided by the length.
     * Returns null for a missing file, and the reader is closed before returning.
     */
    public BgVideo getOriginBgVideoByPath(String path) {
        File f = new File(path);
        if (!f.exists()) return null;
        BgVideo background_video = new BgVideo();
        background_video.rotate = 0;
        background_video.path = path;
        background_video.start = 0;
        VideoReader videoReader = new VideoReader(background_video.path);
        background_video.end = (int) videoReader.getDuration();
        background_video.rect = new Rect();
        background_video.rect.x = 0;
        background_video.rect.y = 0;
        background_video.rect.w = videoReader.getVideoWidth();
        background_video.rect.h = videoReader.getVideoHeight();
        background_video.size = (float) FileSizeUtil.getFileSize(background_video.path, 2);
        background_video.height_pixel = videoReader.getVideoHeight();
        background_video.width_pixel = videoReader.getVideoWidth();
        background_video.length = (float) videoReader.getDuration();
        background_video.bit_rate = (int) (FileSizeUtil.getFileSize(background_video.path, 1) / background_video.length);
        background_video.etag = Md5Util.fileMd5(background_video.path);
        videoReader.close();
        return background_video;
    }

    /**
     * Copies the trim range, path, dimensions, rotation, scene id, rect, caption, filter and
     * bitrate into a VideoInfo. length is end minus start; for example, start 1000 and end 4500
     * give 3500. When the film is muted, both the export volume and the bean's own volume are set
     * to 0. Otherwise the float volume is cast to int, so 0.5 exports as 0. The path is made
     * root-relative only for videos with a scene id, and text is always present, empty when the
     * bean has none.
     */
    private VideoScenariosInfo getVideoDataInfo(ScenariosJSONBean videoScenario) {
        VideoScenariosInfo videoScenariosInfo = new VideoScenariosInfo();
        VideoJSONBean videoJSONBean = ((VideoJSONBean) videoScenario.data);
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.start = videoJSONBean.start;
        videoInfo.end = videoJSONBean.end;
        videoInfo.path = videoJSONBean.path;
        if (getMuteStatus()) {
            videoInfo.volume = 0;
            videoJSONBean.volume = 0f;
        } else {
            videoInfo.volume = (int) videoJSONBean.volume;
        }
        // Without a stored md5 the etag stays unset; unlike photos and audio, no MD5 is computed
        // here.
        if (CollectionUtil.isNotEmpty(videoJSONBean.md5)) {
            videoInfo.etag = videoJSONBean.md5;
        }
        videoInfo.size = getVideoSize(videoJSONBean.path);
        videoInfo.length = videoJSONBean.end - videoJSONBean.start;
        videoInfo.width_pixel = videoJSONBean.videoWidth;
        videoInfo.height_pixel = videoJSONBean.videoHeight;
        videoInfo.rotate = (int) videoJSONBean.rotate;
        videoInfo.scene_id = videoJSONBean.scene_id;
        if (CollectionUtil.isNotEmpty(videoInfo.scene_id)) {
            videoInfo.path = DraftPathUtil.stripBasePath(videoInfo.path);
        }
        if (videoJSONBean.rect != null) {
            videoInfo.rect = new Rect();
            videoInfo.rect.x = videoJSONBean.rect.x;
            videoInfo.rect.y = videoJSONBean.rect.y;
            videoInfo.rect.w = videoJSONBean.rect.w;
            videoInfo.rect.h = videoJSONBean.rect.h;
        }
        videoInfo.text = new BiliTextInfo();
        if (videoJSONBean.text != null) {
            videoInfo.text.font = videoJSONBean.text.fontInfo;
            videoInfo.text.text_color = videoJSONBean.text.text_color;
            videoInfo.text.content = videoJSONBean.text.content;
            videoInfo.text.style = videoJSONBean.text.style;
        }
        videoInfo.filter = videoJSONBean.filter;
        videoInfo.bit_rate = videoJSONBean.bit_rate;
        videoScenariosInfo.data = videoInfo;
        if (videoScenario.templateConf == null) {
            videoScenariosInfo.conf = ShortFilmTemplateManager.create().getNormalConf();
        } else {
            videoScenariosInfo.conf = videoScenario.templateConf;
        }
        // transition
        if (videoScenario.templateTransition != null) videoScenariosInfo.transition = videoScenario.templateTransition;
        return videoScenariosInfo;
    }

    /**
     * Returns 0 for a null or empty path; otherwise the file size with unit code 2, read through
     * the absolute form of the path.
     */
    private float getVideoSize(String path) {
        if (CollectionUtil.isEmpty(path))
            return 0;
        return (float) FileSizeUtil.getFileSize(new File(path).getAbsolutePath(), 2);
    }

    /**
     * The background video is first copied as is, then replaced by null unless it has a non-empty
     * path, the same rule used for header and photo. The conf falls back to the default text conf,
     * and a transition is attached only when one is stored.
     */
    private TextScenariosInfo getTextDataInfo(ScenariosJSONBean textScenario) {
        TextScenariosInfo textScenariosInfo = new TextScenariosInfo();
        TextInfo textInfo = new TextInfo();
        TextJSONBean textJSONBean = ((TextJSONBean) textScenario.data);
        textInfo.background_video = textJSONBean.background_video;
        textInfo.scenario_text = textJSONBean.scenario_text;
        textInfo.font = textJSONBean.fontInfo;
        if (textJSONBean.background_video != null && CollectionUtil.isNotEmpty(textJSONBean.background_video.path)) {
            textInfo.background_video = textJSONBean.background_video;
        } else {
            textInfo.background_video = null;
        }
        textInfo.filter = textJSONBean.filter;
        textInfo.text_color = textJSONBean.text_color;
        textScenariosInfo.data = textInfo;
        if (textScenario.templateConf == null) {
            textScenariosInfo.conf = ShortFilmTemplateManager.create().getTextConf();
        } else {
            textScenariosInfo.conf = textScenario.templateConf;
        }
        // transition
        if (textScenario.templateTransition != null) textScenariosInfo.transition = textScenario.templateTransition;
        return textScenariosInfo;
    }

    /**
     * Reads the last scenario as the tail and exports its star and author names in both languages.
     * The default tail conf is used when none is stored.
     */
    private TailScenariosInfo getTailDataInfo() {
        ScenariosJSONBean scenariosJSONBean = mShortFilmJSON.scenarios.get(getTailIndex());
        TailScenariosInfo tailScenariosInfo = new TailScenariosInfo();
        tailScenariosInfo.data = new TailInfo();
        TailJSONBean tailJSONBean = (TailJSONBean) scenariosJSONBean.data;
        tailScenariosInfo.data.star_zh = tailJSONBean.star_zh;
        tailScenariosInfo.data.star_en = tailJSONBean.star_en;
        tailScenariosInfo.data.author_en = tailJSONBean.author_en;
        tailScenariosInfo.data.author_zh = tailJSONBean.author_zh;
        if (scenariosJSONBean.templateConf == null) {
            tailScenariosInfo.conf = ShortFilmTemplateManager.create().getTailConf();
        } else {
            tailScenariosInfo.conf = scenariosJSONBean.templateConf;
        }
        return tailScenariosInfo;
    }

    /**
     * Exports an 'ae' scenario's text and mask videos as root-relative paths, with MD5s of their
     * absolute files. Unlike the other scenario builders there is no default conf: conf and
     * transition are set only when stored, and the background is left out when its path is empty.
     */
    private ScenariosInfo getCustomDataInfo(ScenariosJSONBean customScenario) {
        CustomJSONBean customJSONBean = (CustomJSONBean) customScenario.data;
        CustomScenariosInfo customScenariosInfo = new CustomScenariosInfo();
        CustomDataInfo customDataInfo = new CustomDataInfo();
        customDataInfo.text_video = DraftPathUtil.stripBasePath(customJSONBean.text_video);
        customDataInfo.text_video_etag = Md5Util.fileMd5(DraftPathUtil.toAbsolutePath(customJSONBean.text_video));
        customDataInfo.mask_video = DraftPathUtil.stripBasePath(customJSONBean.mask_video);
        customDataInfo.mask_video_etag = Md5Util.fileMd5(DraftPathUtil.toAbsolutePath(customJSONBean.mask_video));
        if (customJSONBean.background_video != null && CollectionUtil.isNotEmpty(customJSONBean.background_video.path)) {
            customDataInfo.background_video = customJSONBean.background_video;
        }
        customScenariosInfo.data = customDataInfo;

        if (customScenario.templateConf != null) {
            customScenariosInfo.conf = customScenario.templateConf;
        }

        if (customScenario.templateTransition != null) {
            customScenariosInfo.transition = customScenario.templateTransition;
        }
        return customScenariosInfo;
    }

    /**
     * Fills the scenario's own VideoJSONBean in place from the file and returns that same object.
     * It gets a full-frame rect, the file MD5, rotation 0, the whole length as trim range, a
     * bitrate from getMp4BitRate, an empty caption, volume 1 and the frame size. The reader opens
     * the absolute path and is closed after use.
     */
    public VideoJSONBean getNetVideoJsonBean(ScenariosJSONBean videoScenario) {
        VideoJSONBean videoJSONBean = (VideoJSONBean) videoScenario.data;
        VideoReader videoReader = new VideoReader(DraftPathUtil.toAbsolutePath(videoJSONBean.path));
        videoJSONBean.rect = new VideoJSONBean.Rect();
        videoJSONBean.rect.x = videoJSONBean.rect.y = 0;
        videoJSONBean.rect.w = videoReader.getVideoWidth();
        videoJSONBean.rect.h = videoReader.getVideoHeight();
        videoJSONBean.md5 = Md5Util.fileMd5(DraftPathUtil.toAbsolutePath(videoJSONBean.path));
        videoJSONBean.rotate = 0;
        videoJSONBean.start = 0;
        videoJSONBean.end = (float) videoReader.getDuration();
        videoJSONBean.bit_rate = getMp4BitRate(DraftPathUtil.toAbsolutePath(videoJSONBean.path), (int) videoReader.getDuration());
        videoJSONBean.text = new VideoJSONBean.Text();
        videoJSONBean.volume = 1;
        videoJSONBean.videoWidth = videoReader.getVideoWidth();
        videoJSONBean.videoHeight = videoReader.getVideoHeight();
        videoReader.close();
        return videoJSONBean;
    }


    /**
     * 检查草稿完整性
     *
     * @param cache 草稿对象
     */
    public DraftResponse checkDraft(ShortFilmCache cache) {
        // 对草稿的状态进行分类
        DraftResponse response = new DraftResponse();
        // Classifies a draft cache and repairs it in place. Type -1 means nothing was wrong, 1
        // means the draft is unusable and the check stopped early, and 2 means it was repaired
        // with losses. Once set to 2 the type never returns to -1, and response keeps the message
        // of the last problem found. Photo scenarios left with no photos and video scenarios
        // without a file are dropped from the list at the end.
        response.type = -1;

        // A missing cache, bean, UUID or scenario list counts as invalid, type 1.
        if (cache == null || cache.mShortFilmJSON == null || CollectionUtil.isEmpty(cache.shortFilmUUID) || CollectionUtil.isEmpty(cache.mShortFilmJSON.scenarios)) {
            response.type = 1;
            response.response = "无效的草稿";
            return response;
        }

        List<ScenariosJSONBean> scenarios = cache.mShortFilmJSON.scenarios;
        List<ScenariosJSONBean> removeScenarios = new ArrayList<>();

        for (ScenariosJSONBean s : scenarios) {
            ConfInfo conf = s.templateConf;
            // test template
            if (conf != null) {
                // Template and transition files are checked in decompressed form: the stored path
                // with .gz removed, resolved to an absolute path. A missing file is downloaded
                // when online; offline, the check returns type 1 at once.
                String jsonPath = DraftPathUtil.toAbsolutePath(conf.path.replace(".gz", ""));
                if (!com.blankj.utilcode.util.FileUtils.isFileExists(jsonPath)) {
                    if (!NetworkUtils.isNetworkAvailable()) {
                        response.type = 1;
                        response.response = "模板文件丢失，请联网重试！";
                        return response;
                    }

                    TemplateDownloader downloader = new TemplateDownloader();
                    boolean res = downloader.prepareResources(conf.path, conf.etag);
                    if (!res) {
                        // A failed template download swaps in the default conf for this scenario
                        // type; json_conf is not reloaded here.
                        s.templateConf = ShortFilmTemplateManager.create().getConfInfo(s.type);
                        response.type = 2;
                        response.response = "部分模板文件丢失";
                    }
                }
            }

            TransitionInfo trans = s.templateTransition;
            if (trans != null) {
                String transPath = DraftPathUtil.toAbsolutePath(trans.path.replace(".gz", ""));
                if (!com.blankj.utilcode.util.FileUtils.isFileExists(transPath)) {
                    if (!NetworkUtils.isNetworkAvailable()) {
                        response.type = 1;
                        response.response = "转场文件丢失，请联网重试！";
                        return response;
                    }

                    TemplateDownloader downloader = new TemplateDownloader();
                    boolean res = downloader.prepareResources(trans.path, trans.etag);
                    // A failed transition download only sets type 2; the transition stays attached
                    // to the scenario.
                    if (!res) {
                        response.type = 2;
                        response.response = "转场文件丢失";
                    }
                }
            }

            // test file
            if ("photo".equals(s.type)) {
                PhotoJSONBean photo = (PhotoJSONBean) s.data;
                BgVideo bgVideo = photo.background_video;
                // A background video with an empty path or a missing file is removed from the
                // photo scenario, and the scenario itself is kept.
                if (bgVideo != null) {
                    if (CollectionUtil.isEmpty(bgVideo.path)) {
                        photo.background_video = null;
                        response.type = 2;
                        response.response = "背景视频损坏";
                    } else {
                        File vf = new File(DraftPathUtil.toAbsolutePath(bgVideo.path));
                        if (!vf.exists()) {
                            photo.background_video = null;
                            response.type = 2;
                            response.response = "背景视频文件丢失";
                        }
                    }
                }
                List<PhotoJSONBean.Photo> photos = photo.photos;
                List<PhotoJSONBean.Photo> missingPhotos = new ArrayList<>();
                // A photo whose file is missing is kept when its originPath still exists, in which
                // case SlidePhotoHandler.copyPhotoByMinSize is called with that path and 960.
                // Otherwise the photo is collected for removal. An empty path ends the scan at
                // that photo, so later photos of the same scenario are not checked.
                for (int i = 0; i < photos.size(); i++) {
                    PhotoJSONBean.Photo p = photos.get(i);
                    if (CollectionUtil.isEmpty(p.path)) {
                        response.type = 2;
                        response.response = "图片文件丢失";
                        missingPhotos.add(p);
                        break;
                    }

                    File file = new File(p.path);

                    if (!file.exists()) {
                        String originPath = p.originPath;
                        if (CollectionUtil.isNotEmpty(originPath)) {
                            File originFile = new File(originPath);
                            if (originFile.exists()) {
                                SlidePhotoHandler.copyPhotoByMinSize(originPath, 960);
                            } else {
                                response.type = 2;
                                response.response = "图片文件丢失";
                                missingPhotos.add(p);
                            }
                        } else {
                            response.type = 2;
                            response.response = "图片文件丢失";
                            missingPhotos.add(p);
                        }
                    }

                }
                // Example: three photos with one missing and no origin leave two photos and keep
                // the scenario, while three missing photos remove the scenario after the loop. A
                // kept photo scenario without a templateConf gets the default photo conf and its
                // json_conf from ShortFilmJsonCache.
                photos.removeAll(missingPhotos);
                if (photos.size() == 0) {
                    removeScenarios.add(s);
                } else {
                    if (s.templateConf == null) {
                        s.templateConf = ShortFilmTemplateManager.create().getPhotoConf();
                        String path = ShortFilmJsonCache.getInstance().getPathByType("photo");
                        s.json_conf = ShortFilmJsonCache.getInstance().getJsonValue(path);
                    }
                }

            }

            if ("video".equals(s.type)) {

                // A video scenario with an empty or missing path is queued for removal, and its
                // remaining checks are skipped.
                VideoJSONBean v = (VideoJSONBean) s.data;
                if (CollectionUtil.isEmpty(v.path)) {
                    response.type = 2;
                    response.response = "视频文件丢失";
                    removeScenarios.add(s);
                    continue;
                }
                File vf = new File(v.path);
                if (!vf.exists()) {
                    vf = new File(v.path);
                    if (!vf.exists()) {
                        response.type = 2;
                        response.response = "视频文件丢失";
                        removeScenarios.add(s);
                        continue;
                    }
                }

                // 封面缺失时用视频首帧生成
                if(isInvalidVistaPath(s.vista_path)) {
                    // The first decoded frame is saved at quality 80 to the scenario's existing
                    // vista_path, after AppConfig.shortFilmDir has been created. Nothing is
                    // written when the reader fails to prepare or yields no frame, and the reader
                    // is closed in every case.
                    VideoReader videoReader = new VideoReader(v.path);
                    if(videoReader.prepareSuccess) {
                        Bitmap bitmap = videoReader.nextFrame();
                        if(bitmap != null) {
                            File file = new File(AppConfig.shortFilmDir);
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            ImageUtil.INS.saveBitmapToFile(bitmap, s.vista_path, 80);
                        }
                    }
                    videoReader.close();
                }
            }

        }
        // Removal waits until after the loop so the list is not changed while it is being
        // iterated.
        scenarios.removeAll(removeScenarios);
        return response;
    }

    /**
     * Returns true only for a non-empty, non-http path whose file is missing. Empty paths and http
     * URLs count as valid, so no cover is generated for them.
     */
    private boolean isInvalidVistaPath(String vistaPath) {
        if(CollectionUtil.isNotEmpty(vistaPath)) {
            if(!vistaPath.startsWith("http://")) {
                File vistaFile = new File(vistaPath);
                return !vistaFile.exists();
            }
        }
        return false;
    }

    /**
     * Returns true only when the 'version' directory under rootDir holds all ten config files
     * listed here; any single missing file gives false.
     */
    public boolean isDefaultResourceExist() {
        String rootDir = AppConfig.rootDir + "version";
        File d = new File(rootDir);
        if (!d.exists()) return false;
        File normal = new File(d, "normal_conf.json");
        File photo = new File(d, "photo_conf.json");
        File tail = new File(d, "tail_conf.json");
        File text = new File(d, "text_conf.json");
        File head = new File(d, "head_conf.json");
        File transition = new File(d, "transition_conf.json");
        File albumMV = new File(d, "album_mv.json");
        File videoMV = new File(d, "video_mv.json");
        File videoMVColorful = new File(d, "video_mv_colorful.json");
        File albumMVColorful = new File(d, "album_mv_colorful.json");

        return normal.exists() && photo.exists() && tail.exists()
                && text.exists() && transition.exists()
                && albumMV.exists() && videoMV.exists()
                && head.exists() && videoMVColorful.exists()
                && albumMVColorful.exists();
    }

    /**
     * Counts the entries of rootDir/film_header_temp, skipping any whose path contains 'ds_store'
     * in any letter case, and needs at least three. A missing directory or a failed listing gives
     * false. Example: two files plus a .DS_Store give a count of 2 and false.
     */
    public boolean isFilmDefaultResourceExist() {
        File film_temp = new File(AppConfig.rootDir + "film_header_temp/");
        if (film_temp.exists() && film_temp.isDirectory()) {
            File[] files = film_temp.listFiles();
            if (files == null) return false;
            int validCount = 0;
            for (int i = 0; i < files.length; i++) {
                if (files[i].getAbsolutePath().toLowerCase().contains("ds_store")) continue;
                validCount++;
            }
            return validCount >= 3;

        }
        return false;
    }


    /**
     * 校验内部压缩包中的文件是否都已存在
     */
    public boolean isInnerFileAllExists(Context context) {
        // Gets the entry list of the bundled inner.zip from a JSON list cached in the 'inner'
        // preference when present. Otherwise it copies the zip from assets to rootDir if needed,
        // lists it and caches the list, so later calls never read the zip again. Returns true only
        // when every listed entry exists under rootDir; a missing zip or an empty list gives
        // false.
        CloudLogUtil.INSTANCE.writeLine("开始校验资源结构");
        String innerConfig = MyPreference.INSTANCE.getAttributeString("inner", "");
        List<String> fileList;

        if (CollectionUtil.isNotEmpty(innerConfig)) {
            Gson g = new Gson();
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            fileList = g.fromJson(innerConfig, listType);
        } else {
            File f = new File(AppConfig.rootDir + "inner.zip");
            if (!f.exists()) {
                FileUtil.copyAssetsToSdcard(MyApplication.getContext(), "inner.zip", AppConfig.rootDir + "inner.zip");
            }
            // Checked again after the copy attempt, since the copy may not have produced the file.
            if (!f.exists()) {
                CloudLogUtil.INSTANCE.writeLine("解压包不存在");
                return false;
            }
            fileList = FileUtil.INS.getZipFilePath(f.getAbsolutePath());
            Gson g = new Gson();
            String jsonString = g.toJson(fileList);
            MyPreference.INSTANCE.setAttributeString("inner", jsonString);
        }
        if (!CollectionUtil.isNotEmpty(fileList)) return false;
        for (int i = 0; i < fileList.size(); i++) {
            File file = new File(AppConfig.rootDir + fileList.get(i));
            if (!file.exists()) {
                CloudLogUtil.INSTANCE.writeLine("开始校验资源结构");
                return false;
            }
        }
        return true;

    }

    /**
     * With a null callback nothing is checked. When the inner files are all present, the callback
     * runs at once on the caller's thread. Otherwise a progress dialog is shown, AppInitTask
     * starts on a new thread, and a background task polls MyApplication.sInitFlag every 100 ms
     * until it leaves 0. The dialog then closes and the callback runs on the UI thread. This task
     * uses execute(), not sExecutor, so it does not wait behind draft tasks.
     */
    public void ensureDefaultExist(final Activity context, final ReadyCallback callback) {
        if (callback != null) {
            if (isInnerFileAllExists(context)) {
                callback.onReady();
            } else {
                final LoadingDialog progressDialog = AppUtil.getProgressDialog(context, "系统资源准备中...");

                // sInitFlag is zeroed before the thread starts, so the poll waits for this run.
                // ApplicationCache.networkAvailable stays true until onPostExecute sets it back to
                // false.
                MyApplication.sInitFlag = 0;
                ApplicationCache.networkAvailable = true;
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        Thread initThread = new Thread(new AppInitTask());
                        initThread.start();
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {

                        while (MyApplication.sInitFlag == 0) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void r) {
                        super.onPostExecute(r);
                        ApplicationCache.networkAvailable = false;
                        CloudLogUtil.INSTANCE.writeLine("资源解压校验成功");
                        progressDialog.dismiss();
                        callback.onReady();
                    }
                }.execute();

            }

        }
    }

    /**
     * Clears the temporary draft through DraftHandler. When an attached draft row has a slide
     * code, the row stored with slide type 4396 and that code is found, its serialized file and
     * cover under rootDir are deleted, and the row is removed. The draft field itself is not
     * cleared. A DeleteDraftEvent with an empty string is posted in every case.
     */
    public void deleteDraft() {
        DraftHandler.INS.clearDraft();
        String draftCode = "";
        if(draft != null) {
            draftCode = draft.getSlideCode();
        }
        if(EmptyCheckUtil.hasText(draftCode)) { // 已经将该草稿保存在某处
            Draft savedDraft = DraftDao.getInstance().findByCode(4396, draftCode);
            if (savedDraft != null) {
                File serFile = new File(AppConfig.rootDir + savedDraft.getSerPath());
                if(serFile.exists()) {
                    serFile.delete();
                }
                // 删除logo文件
                File logoFile = new File(AppConfig.rootDir + savedDraft.getLogoPath());
                if(logoFile.exists()) {
                    logoFile.delete();
                }
                DraftDao.getInstance().delete(savedDraft);
            }
        }
        EventBus.getDefault().post(new DeleteDraftEvent(""));
    }


    /**
     * Called by ensureDefaultExist once resources are in place, either directly on the caller's
     * thread or from onPostExecute.
     */
    public interface ReadyCallback {
        void onReady();
    }

    /**
     * Completion signal for saveTempDraftWithCallback, delivered on the UI thread.
     */
    public interface SaveCallback {
        void onCompleted();
    }

    /**
     * path is the root-relative MP4 path; isUpdate is true when an existing video record was
     * overwritten.
     */
    public interface OnSaveListener {
        void onSaved(String path, boolean isUpdate);
    }

    /**
     * size is the scenario count after checkDraft; result.jsonResult is set only for type -1 or 2.
     */
    public interface DraftLoadListener {
        void onDraftLoaded(DraftResponse result, int size);
    }

    /**
     * onStart is called only by saveDraft; onResult reports whether there was a film to save.
     */
    public interface DraftSyncListener {
        void onStart();

        void onResult(boolean result);
    }

    /**
     * Set by saveVideo and read when the chosen save finishes, which may be after a dialog click.
     */
    public OnSaveListener onSaveListener;

    /**
     * Lists every file and directory under AppConfig.rootDir recursively and writes them as a JSON
     * array of FileEntry to rootDir/log.json, replacing any earlier file. I/O errors are only
     * printed.
     */
    public void printColorvDir() {
        List<File> files = com.blankj.utilcode.util.FileUtils.listFilesInDir(AppConfig.rootDir, true);
        Gson g = new Gson();
        List<FileEntry> fileEntries = new ArrayList<>();
        for (File file : files) {
            FileEntry fileEntry = new FileEntry(file.getName(), file.getAbsolutePath(), file.isDirectory());
            fileEntries.add(fileEntry);
        }
        Type listType = new TypeToken<List<FileEntry>>() {
        }.getType();

        String jsonString = g.toJson(fileEntries, listType);

        File log = new File(AppConfig.rootDir, "log.json");
        if (log.exists()) log.delete();
        try {
            log.createNewFile();
            FileWriter fileWriter = new FileWriter(log);
            BufferedWriter bfw = new BufferedWriter(fileWriter);
            bfw.write(jsonString);
            bfw.flush();
            bfw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Name, absolute path and directory flag of one entry, in the shape printColorvDir writes
     * through Gson.
     */
    public static class FileEntry {
        public String name;
        public String path;
        public boolean directory;

        FileEntry(String name, String path, boolean directory) {
            this.name = name;
            this.path = path;
            this.directory = directory;
        }
    }
}
