/*
 * Re-parses each scenario of a short film into a ScenariosJSONBean whose generic element type
 * matches its type field. It does this by serializing the scenario with Gson and reading the JSON
 * back through a ScenarioJsonParser subclass for that type. parseAllScenarios rewrites the given
 * bean in place. copyAndParseShortFilm first makes a separate copy through a JSON round trip with
 * the Gson from createGsonExcludingConf, so anything that Gson leaves out is not carried into the
 * copy. Both replace scenarios with a new list in the original order.
 */
package cn.galvivo.modules.short_film.util;

import cn.galvivo.modules.short_film.bean.CustomJSONBean;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmJSONBean;
import cn.galvivo.modules.short_film.bean.TailJSONBean;
import cn.galvivo.modules.short_film.bean.TextJSONBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ShortFilmScenarioParser {

    /**
     * Mutates and returns the same bean. Unlike copyAndParseShortFilm, it does not check scenarios
     * first, so a null list throws here.
     */
    public static ShortFilmJSONBean parseAllScenarios(ShortFilmJSONBean shortFilmJSONBean) {
        List<ScenariosJSONBean> scenariosJSONBeen = new ArrayList<>();
        for (ScenariosJSONBean scenariosJSONBean : shortFilmJSONBean.scenarios) {
            scenariosJSONBeen.add(parseScenario(scenariosJSONBean));
        }
        shortFilmJSONBean.scenarios = scenariosJSONBeen;
        return shortFilmJSONBean;
    }

    public static ShortFilmJSONBean copyAndParseShortFilm(ShortFilmJSONBean shortFilmJSONBean) {
        Gson gson = ShortFilmJsonUtil.createGsonExcludingConf();
        //copy
        String json = gson.toJson(shortFilmJSONBean);
        shortFilmJSONBean = gson.fromJson(json, ShortFilmJSONBean.class);
        // A missing or empty scenarios list is returned exactly as it was deserialized.
        if (CollectionUtil.isNotEmpty(shortFilmJSONBean.scenarios)) {
            List<ScenariosJSONBean> scenariosJSONBeen = new ArrayList<>();
            for (ScenariosJSONBean scenariosJSONBean : shortFilmJSONBean.scenarios) {
                scenariosJSONBeen.add(parseScenario(scenariosJSONBean));
            }
            shortFilmJSONBean.scenarios = scenariosJSONBeen;
        }
        return shortFilmJSONBean;
    }

    private static ScenariosJSONBean parseScenario(ScenariosJSONBean scenariosJSONBean) {
        // Serializes with createGson, a different Gson from the excluding one used for the copy
        // step.
        String jsonString = ShortFilmJsonUtil.createGson().toJson(scenariosJSONBean);
        // unknown types are returned unchanged
        ScenariosJSONBean scenariosJSONBeen = scenariosJSONBean;
        String type = scenariosJSONBean.type;
        // Switching on a String throws NullPointerException when type is null. Each of 'photo',
        // 'header', 'text', 'video', 'tail' and 'ae' yields a new object parsed from jsonString.
        switch (type) {
            case "photo":
                scenariosJSONBeen = parsePhotoScenario(jsonString);
                break;
            case "header":
                scenariosJSONBeen = parseHeadScenario(jsonString);
                break;
            case "text":
                scenariosJSONBeen = parseTextScenario(jsonString);
                break;
            case "video":
                scenariosJSONBeen = parseVideoScenario(jsonString);
                break;
            case "tail":
                scenariosJSONBeen = parseTailScenario(jsonString);
                break;
            case "ae":
                scenariosJSONBeen = parseCustomScenario(jsonString);
                break;
        }
        return scenariosJSONBeen;
    }

    /**
     * The trailing braces create an anonymous subclass, so the element type is recorded in its
     * generic superclass and can be read at runtime; a plain instance would lose the type argument
     * to erasure.
     */
    public static ScenariosJSONBean<PhotoJSONBean> parsePhotoScenario(String jsonString) {
        return new ScenarioJsonParser<PhotoJSONBean>() {
        }.parse(jsonString);
    }

    public static ScenariosJSONBean<VideoJSONBean> parseVideoScenario(String jsonString) {
        return new ScenarioJsonParser<VideoJSONBean>() {
        }.parse(jsonString);
    }

    public static ScenariosJSONBean<TextJSONBean> parseTextScenario(String jsonString) {
        return new ScenarioJsonParser<TextJSONBean>() {
        }.parse(jsonString);
    }

    /**
     * 'header' scenarios use the nested HeadJSONBean type, and 'ae' scenarios below use
     * CustomJSONBean.
     */
    public static ScenariosJSONBean<ScenariosJSONBean.HeadJSONBean> parseHeadScenario(String jsonString) {
        return new ScenarioJsonParser<ScenariosJSONBean.HeadJSONBean>() {
        }.parse(jsonString);
    }

    public static ScenariosJSONBean<TailJSONBean> parseTailScenario(String jsonString) {
        return new ScenarioJsonParser<TailJSONBean>() {
        }.parse(jsonString);
    }

    public static ScenariosJSONBean<CustomJSONBean> parseCustomScenario(String jsonString) {
        return new ScenarioJsonParser<CustomJSONBean>() {
        }.parse(jsonString);
    }
}
