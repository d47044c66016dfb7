/*
 * Keeps the list of text colors offered for the scenario being edited and writes the chosen color
 * into that scenario. init binds to the scenario that VideoDetailEditManager returns and restores
 * its stored text_color_index. It then loads the list cached in preferences and asks the server
 * for a fresh one. A non-empty server reply replaces the list, is cached again and triggers the
 * refresh listener. setSelectedIndex stores the index, copies the chosen color's JSON into the
 * scenario data and pushes the re-serialized data to FilmRenderManager, so init must run before
 * any selection.
 */
package cn.galvivo.modules.short_film.manager;

import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.TextColorBean;
import cn.galvivo.modules.short_film.bean.TextJSONBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.renderer.renderer.film.FilmRenderContext;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.EmptyCheckUtil;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 字体颜色相关
 * 设置字体颜色
 */

public enum TextColorListManager {
    INS;

    /**
     * Preference key under which the color list is cached as Gson JSON; getListFromLocal and
     * saveListToLocal both use it.
     */
    private static final String DAO_KEY = "short_film_text_color";

    /**
     * Current color list: null until a cached or server list arrives, and reset by destroy.
     * Positions in its table are the indexes stored in the scenario as text_color_index.
     */
    private TextColorBean mTextColorList;

    /**
     * Scenario being edited, fetched in init; destroy does not clear it, so selections keep
     * writing to it until the next init.
     */
    private ScenariosJSONBean mScenariosJSONBean;

    /**
     * Selected position in the color list; -1 means no color and is also the value after destroy.
     */
    private int selectIndex;

    private ColorListRefreshListener mRefreshListener;

    /**
     * The local load runs first so a cached list is available at once while the asynchronous
     * request is pending; the server list replaces it later only when it has items.
     */
    public void init() {
        mScenariosJSONBean = VideoDetailEditManager.INS.getScenario();
        selectIndex = mScenariosJSONBean.text_color_index;

        //获取本地及网络上的颜色列表
        getListFromLocal();
        getListFromServer();

    }

    public void destroy() {
        selectIndex = -1;
        mTextColorList = null;
        mRefreshListener = null;
    }

    public int getSelectedIndex() {
        return selectIndex;
    }

    /**
     * Updates the in-memory index and applies it to the scenario and the renderer at once; for
     * example, selecting 2 copies table[2].json_data into the text settings and stores 2 as
     * text_color_index.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectIndex = selectedIndex;

        saveIndexChange(selectedIndex);
    }

    private void saveIndexChange(int text_color_index) {
        // Stays null when the index is -1 or no list is loaded, so a non -1 index with no list
        // writes null as the color.
        JsonObject colorJsonValue = null;
        if (text_color_index != -1 && mTextColorList != null && mTextColorList.table != null) {
            //获取选中颜色的json对象
            JsonObject jsonObject = mTextColorList.table.get(text_color_index).json_data;
            colorJsonValue = jsonObject;
        }

        // Position of this scenario in the whole film, which tells the renderer whose user data to
        // replace.
        int scenarioIndex = VideoDetailEditManager.INS.scenarioIndex;
        // Photo and video scenarios nest their text settings under data.text, while text and
        // header scenarios hold text_color directly. Any other type, or data of a different class,
        // changes nothing but the stored index.
        switch (mScenariosJSONBean.type) {
            case "photo":
                if (mScenariosJSONBean.data instanceof PhotoJSONBean) {
                    // -1 writes an empty JSON object rather than null, so the serialized data
                    // still carries a text_color entry with no fields.
                    if (text_color_index == -1) {
                        ((PhotoJSONBean) mScenariosJSONBean.data).text.text_color = new JsonObject();
                    } else {
                        ((PhotoJSONBean) mScenariosJSONBean.data).text.text_color = colorJsonValue;
                    }
                    // The whole data object is serialized and re-parsed into the renderer's JSON
                    // type, so the renderer receives the complete updated settings rather than
                    // only the color.
                    FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil
                            .toJson(mScenariosJSONBean.data)), scenarioIndex);
                }
                break;
            case "video":
                if (mScenariosJSONBean.data instanceof VideoJSONBean) {
                    if (text_color_index == -1) {
                        ((VideoJSONBean) mScenariosJSONBean.data).text.text_color = new JsonObject();
                    } else {
                        ((VideoJSONBean) mScenariosJSONBean.data).text.text_color = colorJsonValue;
                    }
                    FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil
                            .toJson(mScenariosJSONBean.data)), scenarioIndex);
                }
                break;
            case "text":
                if (mScenariosJSONBean.data instanceof TextJSONBean) {
                    if (text_color_index == -1) {
                        ((TextJSONBean) mScenariosJSONBean.data).text_color = new JsonObject();
                    } else {
                        ((TextJSONBean) mScenariosJSONBean.data).text_color = colorJsonValue;
                    }
                    FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil
                            .toJson(mScenariosJSONBean.data)), scenarioIndex);
                }

                break;
            case "header":
                if (mScenariosJSONBean.data instanceof ScenariosJSONBean.HeadJSONBean) {
                    if (text_color_index == -1) {
                        ((ScenariosJSONBean.HeadJSONBean) mScenariosJSONBean.data).text_color = new JsonObject();
                    } else {
                        ((ScenariosJSONBean.HeadJSONBean) mScenariosJSONBean.data).text_color = colorJsonValue;
                    }
                    FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil
                            .toJson(mScenariosJSONBean.data)), scenarioIndex);
                }
                break;
        }
        // Recorded after the data change so that a later init restores this selection.
        mScenariosJSONBean.text_color_index = text_color_index;
    }

    /**
     * Returns 0 while no list is loaded, so callers can ask before the first load finishes.
     */
    public int getListSize() {
        if (mTextColorList == null || mTextColorList.table == null) {
            return 0;
        }
        return mTextColorList.table.size();
    }

    /**
     * Returns null while no list is loaded; once a list exists the index goes straight to List.get
     * without a range check.
     */
    public TextColorBean.Color getColorItem(int index) {
        if (mTextColorList == null || mTextColorList.table == null) {
            return null;
        }
        return mTextColorList.table.get(index);
    }

    //保存颜色列表到本地
    public void saveListToLocal() {
        if (mTextColorList == null) {
            return;
        }
        Gson gson = new Gson();
        MyPreference.INSTANCE.setAttributeString(DAO_KEY, gson.toJson(mTextColorList));
    }

    //获取本地颜色列表
    public void getListFromLocal() {
        String result = MyPreference.INSTANCE.getAttributeString(DAO_KEY, null);
        if (result == null) {
            return;
        }
        Gson gson = new Gson();
        mTextColorList = gson.fromJson(result, TextColorBean.class);

        if (mRefreshListener != null) {
            mRefreshListener.onColorListRefresh();
        }
    }

    //获取颜色列表网络数据
    public void getListFromServer() {
        // Requests the list with the arguments 1 and the renderer version. A failed request is
        // ignored, so the cached list stays in use.
        RetrofitManager.getInstance().getApi().getTextColorList( 1,FilmRenderContext.getRenererVersion())
                .enqueue(new Callback<BaseResponse<TextColorBean>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<TextColorBean>> call, Response<BaseResponse<TextColorBean>> response) {
                        // A missing or empty table counts as no data, so a server reply never
                        // clears a list that is already loaded.
                        if (response.body() == null || response.body().data == null || !EmptyCheckUtil.hasCollectionItems(response.body().data.table)) {
                            return;
                        }
                        mTextColorList = response.body().data;
                        // Caching before notifying means the listener sees the same list that the
                        // next getListFromLocal will return.
                        saveListToLocal();
                        if (mRefreshListener != null) {
                            mRefreshListener.onColorListRefresh();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<TextColorBean>> call, Throwable t) {

                    }
                });
    }

    /**
     * 刷新字体颜色配置列表接口
     */

    public interface ColorListRefreshListener {
        public void onColorListRefresh();
    }


    /**设置颜色列表刷新监听
     * @param colorListRefreshListener
     */
    public void setOnTextColorListRefreshListener(ColorListRefreshListener colorListRefreshListener) {
        // Only one listener is kept: a new call replaces it, and destroy clears it.
        mRefreshListener = colorListRefreshListener;
    }
}
