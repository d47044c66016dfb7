/*
 * Keeps the list of text fonts offered for the scenario being edited, tracks which fonts are fully
 * on disk, and writes the chosen font into that scenario. init binds to the scenario from
 * VideoDetailEditManager, restores its text_font_index, then loads the list cached in preferences
 * and requests a fresh one from the server. Each loaded list has its download flags recomputed by
 * comparing MD5 hashes of local files with stored etags. It then gets a blank entry at position 0
 * that stands for no font. setSelectedIndex reads the chosen font's config file and pushes the
 * updated scenario data to FilmRenderManager.
 */
package cn.galvivo.modules.short_film.manager;

import cn.galvivo.bean.BaseResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.short_film.bean.ConfigJSONBean;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.TextFontBean;
import cn.galvivo.modules.short_film.bean.TextJSONBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.FontInfo;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.renderer.renderer.film.FilmRenderContext;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.EmptyCheckUtil;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 字体样式相关
 * 设置字体样式
 */

public enum  TextFontListManager {
    INS;

    /**
     * Preference key under which the font list is cached as Gson JSON.
     */
    private static final String DAO_KEY = "short_film_text_font";

    /**
     * Font list; after either load path its position 0 is the blank no-font entry, and positions
     * are the values stored as text_font_index.
     */
    private TextFontBean mTextFontList;
    private ScenariosJSONBean mScenariosJSONBean;
    /**
     * Selected position: 0 is the blank entry, and -1 is the value after destroy.
     */
    private int selectedIndex;

    private FontListRefreshListener mRefreshListener;

    /**
     * The local load gives an immediate list; the server reply replaces it asynchronously only if
     * it has items.
     */
    public void init(){
        mScenariosJSONBean = VideoDetailEditManager.INS.getScenario();
        selectedIndex = mScenariosJSONBean.text_font_index;

        //获取本地及网络字体列表
        getListFromLocal();
        getListFromServer();

    }

    public void destroy() {
        selectedIndex = -1;
        mTextFontList = null;
        mRefreshListener = null;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;

        saveIndexChange(selectedIndex);
    }

    /**
     * Returns while no list is loaded, so in that case the index is not stored in the scenario
     * either.
     */
    private void saveIndexChange(int text_font_index) {
        if (mTextFontList == null || mTextFontList.table == null) {
            return;
        }
        JsonObject fontJsonValue = null;
        // Position 0 is the blank entry, so fontJsonValue stays null and the font is cleared.
        // Other positions read the config with .gz removed from its path; for example, config_path
        // fonts/a.json.gz is read from AppConfig.rootDir + fonts/a.json.
        if (text_font_index != 0) {
            //读取字体配置文件
            JsonObject jsonObject = ShortFilmJsonUtil.readJsonObjectFromFile(AppConfig.rootDir + mTextFontList.table.get(text_font_index).config_path.replace(".gz", ""));
            fontJsonValue = jsonObject;
        }


        int scenarioIndex = VideoDetailEditManager.INS.scenarioIndex;
        // For position 0, FontInfo is built from the blank entry's fields.
        TextFontBean.Font font = mTextFontList.table.get(text_font_index);
        // FontInfo keeps config_path as given, including any .gz suffix, along with its etag and
        // cloud code, next to the parsed config stored in font.
        FontInfo fontInfo = new FontInfo(font.config_path,
                font.config_etag, font.cloud_code);

        // Photo and video scenarios nest the text settings under data.text, while text and header
        // scenarios hold font and fontInfo directly; any other type only gets the index stored.
        switch (mScenariosJSONBean.type) {
            case "photo":
                if (mScenariosJSONBean.data instanceof PhotoJSONBean) {
                    ((PhotoJSONBean) mScenariosJSONBean.data).text.font = fontJsonValue;
                    ((PhotoJSONBean) mScenariosJSONBean.data).text.fontInfo = fontInfo;
                    // Sends the full re-serialized data so the renderer replaces this scenario's
                    // settings as a whole.
                    FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson
                            (mScenariosJSONBean.data)), scenarioIndex);
                }
                break;
            case "video":
                if (mScenariosJSONBean.data instanceof VideoJSONBean) {
                    ((VideoJSONBean) mScenariosJSONBean.data).text.font = fontJsonValue;
                    ((VideoJSONBean) mScenariosJSONBean.data).text.fontInfo = fontInfo;
                    FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson
                            (mScenariosJSONBean.data)), scenarioIndex);
                }
                break;
            case "text":
                if (mScenariosJSONBean.data instanceof TextJSONBean) {
                    ((TextJSONBean) mScenariosJSONBean.data).font = fontJsonValue;
                    ((TextJSONBean) mScenariosJSONBean.data).fontInfo = fontInfo;
                    FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson
                            (mScenariosJSONBean.data)), scenarioIndex);
                }

                break;
            case "header":
                if (mScenariosJSONBean.data instanceof ScenariosJSONBean.HeadJSONBean) {
                    ((ScenariosJSONBean.HeadJSONBean) mScenariosJSONBean.data).font = fontJsonValue;
                    ((ScenariosJSONBean.HeadJSONBean) mScenariosJSONBean.data).fontInfo = fontInfo;
                    FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson
                            (mScenariosJSONBean.data)), scenarioIndex);
                }
                break;
        }
        // Stored so that a later init restores this font.
        mScenariosJSONBean.text_font_index = text_font_index;
    }

    public int getSize() {
        if (mTextFontList == null || mTextFontList.table == null) {
            return 0;
        }
        // Counts the blank entry at position 0 as well.
        return mTextFontList.table.size();
    }

    public TextFontBean.Font getFontItem(int index) {
        if (mTextFontList == null || mTextFontList.table == null) {
            return null;
        }
        // Indexes at or past the end return null instead of throwing; a negative index still
        // reaches List.get.
        if (index >= getSize()) {
            return null;
        }

        return mTextFontList.table.get(index);
    }

    /**
     * In the server path this runs before addNoneItem, so the cached JSON holds only server fonts;
     * getListFromLocal adds the blank entry after reading it, which keeps each reload to a single
     * blank entry.
     */
    private void saveListToLocal() {
        if (mTextFontList == null) {
            return;
        }

        Gson gson = new Gson();
        MyPreference.INSTANCE.setAttributeString(DAO_KEY, gson.toJson(mTextFontList));
    }

    public void getListFromLocal() {
        String result = MyPreference.INSTANCE.getAttributeString(DAO_KEY, null);
        if (result == null) {
            return;
        }
        Gson gson = new Gson();

        mTextFontList = gson.fromJson(result, TextFontBean.class);

        // Download flags read from the cache are recomputed from the files now on disk. This runs
        // before addNoneItem, so the blank entry is not checked here.
        getDownloadState();
        addNoneItem();    //加一个空的在队列最前

        if (mRefreshListener != null) {
            mRefreshListener.onRefresh();
        }
    }

    public void getListFromServer() {
        // Requests the list with the arguments 1 and the renderer version. A failed request is
        // ignored and the current list stays.
        RetrofitManager.getInstance().getApi().getTextFontList(1,FilmRenderContext.getRenererVersion())
                .enqueue(new retrofit2.Callback<BaseResponse<TextFontBean>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<TextFontBean>> call, Response<BaseResponse<TextFontBean>> response) {
                        // A missing or empty table is treated as no reply, so a loaded list is
                        // never replaced by an empty one.
                        if (response.body() == null || response.body().data == null || !EmptyCheckUtil.hasCollectionItems(response.body().data.table)) {
                            return;
                        }
                        mTextFontList = response.body().data;
                        // Order matters: flags are computed first, then the list is cached without
                        // the blank entry, then the blank entry is inserted, and only then is the
                        // listener told.
                        getDownloadState();
                        saveListToLocal();
                        addNoneItem();
                        if (mRefreshListener != null) {
                            mRefreshListener.onRefresh();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<TextFontBean>> call, Throwable t) {

                    }
                });
    }

    /**
     * Creates the list and table when absent so the blank entry can be inserted at position 0; it
     * is marked downloaded because it has no files to fetch.
     */
    private void addNoneItem() {
        if (mTextFontList == null) {
            mTextFontList = new TextFontBean();
        }
        if (mTextFontList.table == null) {
            mTextFontList.table = new ArrayList<>();
        }
        TextFontBean.Font item = new TextFontBean.Font();
        item.isDownload = true;
        mTextFontList.table.add(0, item);
    }

    /**
     * A font counts as downloaded only when its config file (without .gz) exists, its MD5 equals
     * config_etag, it parses as ConfigJSONBean, and every resource passes isResourceAvailable.
     * Entries with no config_path keep whatever flag they already had.
     */
    private void getDownloadState() {
        if (mTextFontList == null) {
            return;
        }
        TextFontBean.Font fontItem;
        // getFontItem cannot return null inside this loop, because i stays below getSize and the
        // list is non-null.
        for (int i = 0; i < getSize(); i++) {
            fontItem = getFontItem(i);
            if (fontItem.config_path != null) {
                String filePath = AppConfig.rootDir + fontItem.config_path.replace(".gz", "");
                File file = new File(filePath);
                if (file.exists()) {
                    // config_etag is compared with the MD5 of the file stored without .gz, not
                    // with the compressed download.
                    String etag = Md5Util.fileMd5(filePath);
                    if (etag.equals(fontItem.config_etag)) {
                        String json = ShortFilmJsonUtil.readFileToString(filePath);
                        Gson gson = new Gson();
                        ConfigJSONBean configJSONBean = gson.fromJson(json, ConfigJSONBean.class);
                        if (configJSONBean != null) {
                            if (isResourceAvailable(configJSONBean.resource)) {
                                fontItem.isDownload = true;
                            } else {
                                fontItem.isDownload = false;
                            }
                        } else {
                            fontItem.isDownload = false;
                        }
                    } else {
                        fontItem.isDownload = false;
                    }
                } else {
                    fontItem.isDownload = false;
                }
            }
        }
    }

    /**
     * Returns false for a null list and true for an empty one. Each resource must exist at rootDir
     * + path with .gz removed, and its etag must equal that file's MD5; the first failure ends the
     * check.
     */
    private boolean isResourceAvailable(List<ConfigJSONBean.Resource> resources) {
        if (resources == null) {
            return false;
        }
        for (ConfigJSONBean.Resource resource : resources) {
            String filePath = (AppConfig.rootDir + resource.path).replace(".gz", "");
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            } else {
                if (!resource.etag.equals(Md5Util.fileMd5(filePath))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 字体样式配置列表刷新
     */
    public interface FontListRefreshListener {
        public void onRefresh();
    }

    /**
     * Only one listener is kept: later calls replace it, and destroy clears it.
     */
    public void setOnTextFontListRefreshListener(FontListRefreshListener refreshListener) {
        this.mRefreshListener = refreshListener;
    }
}
