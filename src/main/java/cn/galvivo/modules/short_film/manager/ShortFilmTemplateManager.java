/*
 * Manages the lists of downloadable short-film templates. A list is restored from preferences
 * under a tag, a built-in entry is put at index 0, and a newer list can be fetched from the server
 * and saved under the same tag. refreshDownloadStatus then marks which entries have their config
 * and resources on disk. The class also builds the built-in ConfInfo and TransitionInfo per
 * scenario type: the etag is the MD5 of the local file, and cloud_code joins a fixed code, the
 * path and the etag. Each create call returns a fresh manager, so list and conf state are per
 * instance.
 */
package cn.galvivo.modules.short_film.manager;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.short_film.bean.ConfigJSONBean;
import cn.galvivo.modules.short_film.bean.ConfigJSONBean.Resource;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean.ShortFilmTemplateItemBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TransitionInfo;
import cn.galvivo.modules.short_film.util.DraftPathUtil;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.renderer.renderer.film.FilmRenderContext;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.MyPreference;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 用于短片模板管理(下载管理, 已经下载信息持久化)
 */
public class ShortFilmTemplateManager {
    /**
     * The broadcast receiver calls this without a null check, so registerDownloadReceiver needs a
     * non-null listener; fetchTemplateList does check it.
     */
    private TemplateListener listener;
    private TransitionInfo transitionConf;

    public interface TemplateListener {
        void onDownloadComplete(long downloadId);
        void onTemplatesLoaded();
    }

    public ShortFilmTemplateListBean getTemplateList() {
        return templateList;
    }
    private ShortFilmTemplateListBean templateList;
    /**
     * No caching: each call returns a new manager with no list and no built-in confs computed yet.
     */
    public static ShortFilmTemplateManager create(){
        return new ShortFilmTemplateManager();
    }

    private BroadcastReceiver downloadReceiver;
    public void registerDownloadReceiver(TemplateListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the download id extra reports -1.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                ShortFilmTemplateManager.this.listener.onDownloadComplete(downloadId);
            }
        };
        MyApplication.getContext().registerReceiver(downloadReceiver, filter);
    }

    public int getTemplateCount() {
        // Returns 0 when no list is loaded or its table is null or empty.
        if(null != templateList && EmptyCheckUtil.hasCollectionItems(templateList.table)) {
            return templateList.table.size();
        }
        return 0;
    }

    /**
     * Requires a loaded list and a valid position, as there is no null check here.
     */
    public ShortFilmTemplateItemBean getTemplateItem(int pos) {
        return templateList.table.get(pos);
    }

    public boolean isTemplateAvailable(int pos) {
        return null != templateList && templateList.table.get(pos).available;
    }

    public String getAlertMessage(int pos) {
        if(null != templateList && !EmptyCheckUtil.isBlankText(templateList.table.get(pos).alert_msg)) {
            return templateList.table.get(pos).alert_msg;
        }
        return "";
    }

    /**
     * 加载缓存的模板列表, 并在首位添加内置模板
     */
    public synchronized void loadTemplateList(String tag) {
        // With no cached JSON the list stays as it was, null on a fresh manager, and the add
        // methods below create an empty one before inserting the built-in entry.
        String listJson = MyPreference.INSTANCE.getAttributeString(tag, null);
        if(null != listJson) {
            Gson gson = new Gson();
            templateList = gson.fromJson(listJson, ShortFilmTemplateListBean.class);
        }
        // Five tags get a built-in entry at index 0 and any other tag leaves the list as loaded;
        // each call inserts again, so loading twice on one manager puts two built-in entries at
        // the front.
        if(tag.equals("short_film_head")) {
            addDefaultHeadTemplate();
        }else if(tag.equals("short_film_photo")){
            addDefaultPhotoTemplate();
        }else if(tag.equals("short_film_text")){
            addDefaultTextTemplate();
        }else if(tag.equals("short_film_normal")){
            addNoneNormalTemplate();
        }else if(tag.equals("short_film_transform")){
            addNoneTransitionTemplate();
        }
    }

    /**
     * 获取远程模板列表
     * @param type 模板类型
     * @param tag 缓存的资源key
     */
    public void fetchTemplateList(String type, final String tag) {
        RetrofitManager.getInstance().getApi().getTemplateList(type, FilmRenderContext.getRenererVersion()).enqueue(new Callback<BaseResponse<ShortFilmTemplateListBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<ShortFilmTemplateListBean>> call, Response<BaseResponse<ShortFilmTemplateListBean>> response) {
                // A null body, null data or empty table keeps the current list and skips both
                // saving and the listener; a network failure is ignored in onFailure.
                if(response.body() == null || response.body().data == null
                        || !EmptyCheckUtil.hasCollectionItems(response.body().data.table)) {
                    return;
                } else {
                    // The fetched list replaces the current one, including any built-in entry
                    // added by loadTemplateList, and is saved exactly as returned.
                    templateList = response.body().data;
                }
                saveTemplateList(tag);
                if(null != listener) {
                    listener.onTemplatesLoaded();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<ShortFilmTemplateListBean>> call, Throwable t) {
            }
        });
    }

    /**
     * Maps a scenario type to its built-in config, giving null for unknown types; the five type
     * names match those in ShortFilmJsonCache.getPathByType.
     */
    public ConfInfo getConfInfo(String type) {
        ConfInfo conf;
        switch (type) {
            case "header":
                conf = getHeadConf();
                break;
            case "photo":
                conf = getPhotoConf();
                break;
            case "video":
                conf = getNormalConf();
                break;
            case "text":
                conf = getTextConf();
                break;
            case "tail":
                conf = getTailConf();
                break;
            default:
                conf = null;
        }
        return conf;
    }

    private ConfInfo headConf;
    public ConfInfo getHeadConf() {
        if(headConf == null){
            headConf = new ConfInfo();
            headConf.path = "version/head_conf.json";
            // The etag is the MD5 of the file at the absolute form of the relative path, computed
            // once per manager on the first call.
            headConf.etag = Md5Util.fileMd5(DraftPathUtil.toAbsolutePath(headConf.path));
            headConf.cloud_code = this.buildCloudCode("d0001", headConf);
        }
        return headConf;
    }

    private ConfInfo normalConf;
    public ConfInfo getNormalConf() {
        if(normalConf == null){
            normalConf = new ConfInfo();
            normalConf.path = "version/normal_conf.json";
            normalConf.etag = Md5Util.fileMd5(DraftPathUtil.toAbsolutePath(normalConf.path));
            normalConf.cloud_code = this.buildCloudCode("d0005", normalConf);
        }
        return normalConf;
    }

    private ConfInfo photoConf;
    public ConfInfo getPhotoConf() {
        if(photoConf == null) {
            photoConf = new ConfInfo();
            photoConf.path = "version/photo_conf.json";
            photoConf.etag = Md5Util.fileMd5(DraftPathUtil.toAbsolutePath(photoConf.path));
            photoConf.cloud_code = this.buildCloudCode("d0003", photoConf);
        }
        return photoConf;
    }

    private ConfInfo tailConf;
    public ConfInfo getTailConf() {
        if(tailConf == null) {
            tailConf = new ConfInfo();
            tailConf.path = "version/tail_conf.json";
            tailConf.etag = Md5Util.fileMd5(DraftPathUtil.toAbsolutePath(tailConf.path));
            tailConf.cloud_code = this.buildCloudCode("d0002", tailConf);
        }
        return tailConf;
    }

    private ConfInfo textConf;
    public ConfInfo getTextConf() {
        if(textConf == null){
            textConf = new ConfInfo();
            textConf.path = "version/text_conf.json";
            textConf.etag = Md5Util.fileMd5(DraftPathUtil.toAbsolutePath(textConf.path));
            textConf.cloud_code = this.buildCloudCode("d0004", textConf);
        }
        return textConf;
    }
    private String buildCloudCode(String type, ConfInfo conf) {
        // For code "d0001" and path "version/head_conf.json" the result is
        // "d0001,version/head_conf.json," followed by the file's MD5 etag.
        return type + "," + conf.path + "," + conf.etag;
    }

    public TransitionInfo getTransitionConf() {
        if(transitionConf == null){
            transitionConf = new TransitionInfo();
            transitionConf.path = "version/transition_conf.json";
            transitionConf.etag = Md5Util.fileMd5(DraftPathUtil.toAbsolutePath(transitionConf.path));
            // Same comma-joined format as buildCloudCode, with code "d0006".
            transitionConf.cloud_code = "d0006," + transitionConf.path + "," + transitionConf.etag;
        }
        return transitionConf;
    }

    // 添加内置的默认模板(标题位置模板)
    private void addDefaultHeadTemplate() {
        // Each built-in entry is marked downloaded and points at its built-in config with the .gz
        // suffix removed; the five add methods differ only in name, logo and the ConfInfo they
        // take.
        if(templateList == null){
            templateList = new ShortFilmTemplateListBean();
        }
        if(templateList.table == null){
            templateList.table = new ArrayList<>();
        }
        ShortFilmTemplateItemBean bean = new ShortFilmTemplateItemBean();
        bean.name = "默认";
        ConfInfo conf = getHeadConf();
        bean.setDownloaded(true);
        bean.config_path = conf.path.replace(".gz", "");
        bean.config_etag = conf.etag;
        bean.logo_url = AppConfig.rootDir + "resources/express_logo/piantou2_logo.jpg";
        templateList.table.add(0, bean);
    }

    private void addDefaultPhotoTemplate() {
        if(templateList == null){
            templateList = new ShortFilmTemplateListBean();
        }
        if(templateList.table == null){
            templateList.table = new ArrayList<>();
        }
        ShortFilmTemplateItemBean bean = new ShortFilmTemplateItemBean();
        bean.name = "默认";
        bean.setDownloaded(true);
        ConfInfo conf = getPhotoConf();
        bean.config_path = conf.path.replace(".gz", "");
        bean.config_etag = conf.etag;
        bean.logo_url = AppConfig.rootDir + "resources/express_logo/jingdian_logo.jpg";
        templateList.table.add(0, bean);
    }

    private void addDefaultTextTemplate(){
        if(templateList == null){
            templateList = new ShortFilmTemplateListBean();
        }
        if(templateList.table == null){
            templateList.table = new ArrayList<>();
        }
        ShortFilmTemplateItemBean bean = new ShortFilmTemplateItemBean();
        bean.name = "默认";
        bean.setDownloaded(true);
        ConfInfo conf = getTextConf();
        bean.config_path = conf.path.replace(".gz", "");
        bean.config_etag = conf.etag;
        bean.logo_url = AppConfig.rootDir + "resources/express_logo/textbg0_logo.jpg";
        templateList.table.add(0, bean);
    }

    private void addNoneNormalTemplate(){
        if(templateList == null){
            templateList = new ShortFilmTemplateListBean();
        }
        if(templateList.table == null){
            templateList.table = new ArrayList<>();
        }
        ShortFilmTemplateItemBean bean = new ShortFilmTemplateItemBean();
        bean.name = "无";
        bean.setDownloaded(true);
        ConfInfo conf = this.getNormalConf();
        bean.config_path = conf.path.replace(".gz", "");
        bean.config_etag = conf.etag;
        bean.logo_url = AppConfig.rootDir + "local/none_template_logo.png";
        templateList.table.add(0, bean);
    }

    private void addNoneTransitionTemplate(){
        if(templateList == null){
            templateList = new ShortFilmTemplateListBean();
        }
        if(templateList.table == null){
            templateList.table = new ArrayList<>();
        }
        ShortFilmTemplateItemBean bean = new ShortFilmTemplateItemBean();
        bean.name = "无";
        bean.setDownloaded(true);
        TransitionInfo conf = this.getTransitionConf();
        bean.config_path = conf.path.replace(".gz", "");
        // The transition entry sets no config_etag.
        bean.logo_url = AppConfig.rootDir + "local/none_template_logo.png";
        templateList.table.add(0, bean);
    }

    /**
     * Nothing is written when no list has been loaded or fetched.
     */
    private void saveTemplateList(String tag) {
        if(null == templateList) {
            return;
        }
        Gson gson = new Gson();
        MyPreference.INSTANCE.setAttributeString(tag, gson.toJson(templateList));
    }

    /**
     * Does nothing when registerDownloadReceiver was never called on this manager.
     */
    public void unregisterDownloadReceiver() {
        if(downloadReceiver != null) {
            MyApplication.getContext().unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Starts at index 1 so the built-in entry that loadTemplateList places at index 0 keeps its
     * downloaded flag.
     */
    public synchronized void refreshDownloadStatus() {
        String configPath;
        File f;
        Gson gson = new Gson();
        int count = getTemplateCount();
        for(int i = 1; i < count; i ++) {
            ShortFilmTemplateItemBean tpl = getTemplateItem(i);
            // Configs are looked up under AppConfig.defaultDir, while hasExistingResource looks up
            // resources under AppConfig.rootDir.
            configPath = AppConfig.defaultDir + tpl.config_path;
            // A config listed with .gz counts by its unpacked file, which is checked only for
            // existence, not against config_etag.
            if(configPath.endsWith(".gz")) {
                configPath = configPath.replace(".gz", "");
                f = new File(configPath);
                if(!f.exists()) {
                    tpl.setDownloaded(false);
                    continue;
                }
                String configStr = ShortFilmJsonUtil.readFileToString(configPath);
                // One existing resource is enough; a config that parses to null counts as not
                // downloaded.
                ConfigJSONBean configJSONBean = gson.fromJson(configStr, ConfigJSONBean.class);
                // 相关资源一个存在就认为已下载
                if(configJSONBean != null && hasExistingResource(configJSONBean.resource)) {
                    tpl.setDownloaded(true);
                } else {
                    tpl.setDownloaded(false);
                }
                continue;
            }

            f = new File(configPath);
            String configEtag = Md5Util.fileMd5(configPath);
            // A plain config must exist and its MD5 must equal config_etag, otherwise the entry is
            // marked not downloaded.
            if(!f.exists() || !tpl.config_etag.equals(configEtag)) {
                tpl.setDownloaded(false);
                continue;
            }
            String configStr = ShortFilmJsonUtil.readFileToString(configPath);
            ConfigJSONBean configJSONBean = gson.fromJson(configStr, ConfigJSONBean.class);
            // 相关资源一个存在就认为已下载
            if(configJSONBean != null && hasExistingResource(configJSONBean.resource)) {
                tpl.setDownloaded(true);
                continue;
            }
            tpl.setDownloaded(false);
        }
    }

    /**
     * Returns true at the first resource found on disk. A .gz resource counts if its unpacked file
     * exists; any other needs its MD5 to equal its etag. An empty list gives false.
     */
    private boolean hasExistingResource(List<Resource> list) {
        for(Resource res : list) {
            String path = AppConfig.rootDir + res.path;
            if(path.endsWith(".gz")) {
                String resToCheck = path.replace(".gz", "");
                File f = new File(resToCheck);
                if(f.exists()) {
                    return true;
                }
                continue;
            }
            File f = new File(path);
            if(f.exists() && res.etag.equals(Md5Util.fileMd5(path))) {
                return true;
            }
        }
        return false;
    }
}
