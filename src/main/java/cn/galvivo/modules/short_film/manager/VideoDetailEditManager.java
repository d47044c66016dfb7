/*
 * Holds which scenario of the film is being edited, and serves as the source that the text color,
 * font and effect managers bind to through getScenario. init either edits an existing scenario at
 * the given index, or builds a new text scenario from config files under AppConfig.rootDir, adds
 * it through ShortFilmJSONManager and then edits it. setTransition records or clears the
 * transition on the current scenario and keeps hasTransition in step.
 */
package cn.galvivo.modules.short_film.manager;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.modules.short_film.bean.TextJSONBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TransitionInfo;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.util.DraftPathUtil;
import cn.galvivo.renderer.library.json.JsonValue;

/**
 * 管理当前编辑的场景，包括添加文字场景及转场设置
 */

public enum  VideoDetailEditManager {
    INS;

    /**
     * Position of the edited scenario in ShortFilmJSONManager; the other managers also pass it to
     * the renderer.
     */
    public int scenarioIndex;

    private ScenariosJSONBean mScenariosJSONBean;

    /**
     * True when the current scenario's transform_index is non-zero; set by init for existing
     * scenarios and by setTransition.
     */
    public boolean hasTransition;

    private boolean mIsAddText;

    public void init(int index, boolean isAddText){
        scenarioIndex = index;
        mIsAddText = isAddText;
        if (mIsAddText) {
            // A new text scenario takes its config from version/text_conf.json, the textbg0 logo
            // image as vista_path, and the template manager's text config.
            ScenariosJSONBean scenariosJSONBean = new ScenariosJSONBean<TextJSONBean>();
            scenariosJSONBean.type = "text";

            scenariosJSONBean.data = new TextJSONBean();

            String jsonPath = AppConfig.rootDir + "version/text_conf.json";
            String vistaPath = AppConfig.rootDir + "resources/express_logo/textbg0_logo.jpg";
            JsonValue json = ShortFilmJsonUtil.readJsonValueFromFile(jsonPath);
            scenariosJSONBean.json_conf = json;
            scenariosJSONBean.vista_path = vistaPath;
            scenariosJSONBean.templateConf = ShortFilmTemplateManager.create().getTextConf();

            ShortFilmJSONManager.INS.addScenario(scenariosJSONBean);
            // Reads the scenario back by scenarioIndex after adding it, so the caller's index must
            // be the position addScenario gives the new entry.
            mScenariosJSONBean = ShortFilmJSONManager.INS.getScenariosJSONBean(scenarioIndex);
        } else {
            mScenariosJSONBean = ShortFilmJSONManager.INS.getScenariosJSONBean(scenarioIndex);
            // transform_index 0 means the scenario has no transition.
            hasTransition = mScenariosJSONBean.transform_index != 0;
        }
    }

    public void destroy(){
        mScenariosJSONBean = null;
    }

    /**
     * After destroy, calls init again with the last index and flag; if that flag was add-text,
     * this adds another new text scenario.
     */
    public ScenariosJSONBean getScenario(){
        if(mScenariosJSONBean == null){
            init(scenarioIndex, mIsAddText);
        }
        return mScenariosJSONBean;
    }

    /**
     * Requires a prior init. Index 0 clears both transition fields and never reads item; any other
     * index stores the JSON plus a TransitionInfo built from item, with the gz suffix added to
     * config_path through DraftPathUtil.
     */
    public void setTransition(JsonValue json_transition,int transformIndex, ShortFilmTemplateListBean.ShortFilmTemplateItemBean item){
        mScenariosJSONBean.transform_index = transformIndex;
        if(transformIndex == 0){
            mScenariosJSONBean.json_transition = null;
            mScenariosJSONBean.templateTransition = null;
            hasTransition = false;
        }else{
            mScenariosJSONBean.json_transition = json_transition;
            mScenariosJSONBean.templateTransition = new TransitionInfo();
            mScenariosJSONBean.templateTransition.path =  DraftPathUtil.appendGzSuffix(item.config_path);
            mScenariosJSONBean.templateTransition.etag = item.config_etag;
            mScenariosJSONBean.templateTransition.cloud_code = item.cloud_code;
            hasTransition = true;
        }
    }

    public void rollbackChanges(){
    }

    /**
     * Removes the scenario at the given index rather than scenarioIndex, and leaves the bound
     * scenario in place.
     */
    public void deleteAddText(int index) {
        ShortFilmJSONManager.INS.removeScenario(index);
    }
}
