/*
 * Exposes the fixed list of text effects from TextSpecialEffects and applies a chosen effect to
 * the scenario being edited. init must run first: it binds to the scenario from
 * VideoDetailEditManager and restores its text_special_effect_index. setSelectIndex writes the
 * effect's value as the text style of photo and video scenarios and sends the re-serialized data
 * to FilmRenderManager; for other types it only records the index.
 */
package cn.galvivo.modules.short_film.manager;

import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.effects.TextSpecialEffects;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;

/**
 *    字体特效
 */

public enum TextSpecialEffectListManager {
    INS;

    /**
     * Source of the effect entries. It is null before init and after destroy, which makes the
     * getters return 0 or null.
     */
    private TextSpecialEffects mTextSpecialEffectConstant;
    private ScenariosJSONBean mScenariosJSONBean;
    private int selectIndex;

    public void init() {
        mTextSpecialEffectConstant = TextSpecialEffects.getInstance();
        mScenariosJSONBean = VideoDetailEditManager.INS.getScenario();
        selectIndex = mScenariosJSONBean.text_special_effect_index;
    }

    /**
     * The bound scenario is kept, so a selection after destroy writes a null style, because
     * getValue then returns null.
     */
    public void destroy() {
        selectIndex = -1;
        mTextSpecialEffectConstant = null;
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;

        saveIndexChange(selectIndex);
    }

    private void saveIndexChange(int text_special_effect_index) {
        int scenarioIndex = VideoDetailEditManager.INS.scenarioIndex;
        // Only photo and video data have a nested text object with a style; any other type only
        // gets the index recorded below.
        switch (mScenariosJSONBean.type) {
            case "photo":
                if (mScenariosJSONBean.data instanceof PhotoJSONBean) {
                    ((PhotoJSONBean) mScenariosJSONBean.data).text.style = getValue(text_special_effect_index);
                    FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil
                            .toJson(mScenariosJSONBean.data)), scenarioIndex);
                }
                break;
            case "video":
                if (mScenariosJSONBean.data instanceof VideoJSONBean) {
                    ((VideoJSONBean) mScenariosJSONBean.data).text.style = getValue(text_special_effect_index);
                    FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil
                            .toJson(mScenariosJSONBean.data)), scenarioIndex);
                }
                break;
        }

        mScenariosJSONBean.text_special_effect_index = text_special_effect_index;
    }

    public int getSize() {
        if (mTextSpecialEffectConstant != null) {
            return mTextSpecialEffectConstant.getCount();
        } else {
            return 0;
        }

    }

    public String getPath(int index) {
        if (mTextSpecialEffectConstant != null) {
            return mTextSpecialEffectConstant.getEffect(index).path;
        }
        return null;
    }

    /**
     * The value string is what gets written into text.style for the chosen index.
     */
    public String getValue(int index) {
        if (mTextSpecialEffectConstant != null) {
            return mTextSpecialEffectConstant.getEffect(index).value;
        }
        return null;
    }
}
