package cn.galvivo.modules.short_film.util;

import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 按场景数据类型解析场景JSON: 子类(匿名类)的类型参数即 data 的类型,
 * 如 new ScenarioJsonParser&lt;PhotoJSONBean&gt;() {}.parse(json) 得到 ScenariosJSONBean&lt;PhotoJSONBean&gt;
 */
public abstract class ScenarioJsonParser<T> {

    private final Type dataType;

    protected ScenarioJsonParser() {
        dataType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public ScenariosJSONBean<T> parse(String jsonString) {
        Type type = TypeToken.getParameterized(ScenariosJSONBean.class, dataType).getType();
        return ShortFilmJsonUtil.createGson().fromJson(jsonString, type);
    }
}
