/*
 * Loads the JSON configs that film scenarios refer to and keeps them in an in-memory cache keyed
 * by absolute path, so a template file is read again only after eviction. loadBeanConfigs fills a
 * deserialized project bean, and parseProjectJson fills a raw project JSON tree. Both resolve each
 * scenario's template config, using the built-in config for its type when none is given, plus its
 * transition and the MV config. Values read through getJsonValue are also listed so that release
 * can destroy them, after which getInstance starts again with new lists.
 */
package cn.galvivo.modules.short_film.manager;

import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmJSONBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TransitionInfo;
import cn.galvivo.modules.short_film.util.DraftPathUtil;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.renderer.library.json.JsonValue;

import com.blankj.utilcode.util.CacheMemoryUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 缓存分镜头中使用的json对象
 */
public class ShortFilmJsonCache {
    private ShortFilmJsonCache(){}
    private static ShortFilmJsonCache instance;

    /**
     * These static fields are created together with the instance in getInstance and are null
     * before the first call; release nulls both lists, so other methods need getInstance to have
     * run since the last release.
     */
    private static List<String> cachedKeys;
    private static CacheMemoryUtils cache;
    private static List<JsonValue> loadedValues;

    public static ShortFilmJsonCache getInstance() {
        if(null == instance) {
            synchronized (ShortFilmJsonCache.class) {
                if(null == instance) {
                    instance = new ShortFilmJsonCache();
                    // A shared CacheMemoryUtils instance holding at most 30 entries, so older
                    // entries can be evicted and reread from file.
                    cache = CacheMemoryUtils.getInstance(30);
                    cachedKeys = new ArrayList<>();
                    loadedValues = new ArrayList<>();
                }
            }
        }
        return instance;
    }

    /**
     * 从给定的url读取返回JsonValue对象(会缓存读取出的值)
     * @param url 带后缀的文件名
     * @return json对象
     */
    public JsonValue getJsonValue(String url) {
        // A null read result is returned without being cached, so a missing file is retried on
        // every call.
        JsonValue value = (JsonValue) cache.get(url);
        if(null == value) {
            value = ShortFilmJsonUtil.readJsonValueFromFile(url);
            if(null != value) {
                cache.put(url, value);
                // Every loaded value is recorded so release() can destroy it, even after eviction.
                cachedKeys.add(url);
                loadedValues.add(value);
            }
        }
        return value;
    }

    /**
     * Unlike getJsonValue, the result is cached and its key recorded without a null check, and it
     * is not tracked for destruction in release.
     */
    public JsonObject getJsonObject(String url) {
        JsonObject json = (JsonObject) cache.get(url);
        if(null == json) {
            json = ShortFilmJsonUtil.readJsonObjectFromFile(url);
            cache.put(url, json);
            cachedKeys.add(url);
        }
        return json;
    }

    /**
     * 获取内置模板配置的路径(去掉.gz后缀)
     * @param type 类型
     * @return 模板配置的路径
     */
    public String getPathByType(String type) {
        // Each call builds a new ShortFilmTemplateManager, so the built-in ConfInfo, MD5 etag
        // included, is recomputed every time; types other than the five listed give null.
        String path = null;
        switch (type) {
            case "header":
                path = ShortFilmTemplateManager.create().getHeadConf().path;
                path = path.replace(".gz", "");
                break;
            case "photo":
                path = ShortFilmTemplateManager.create().getPhotoConf().path;
                path = path.replace(".gz", "");
                break;
            case "video":
                path = ShortFilmTemplateManager.create().getNormalConf().path;
                path = path.replace(".gz", "");
                break;
            case "text":
                path = ShortFilmTemplateManager.create().getTextConf().path;
                path = path.replace(".gz", "");
                break;
            case "tail":
                path = ShortFilmTemplateManager.create().getTailConf().path;
                path = path.replace(".gz", "");
                break;
        }
        return path;
    }

    /**
     * 根据ShortFilmJSONBean对象加载这个片子需要的json配置内容
     * @param bean ShortFilmJSONBean序列化后得到的对象
     */
    public void loadBeanConfigs(ShortFilmJSONBean bean) {
        // The MV config is loaded only for a non-empty mvPath; otherwise bean.mv keeps its current
        // value.
        if(CollectionUtil.isNotEmpty(bean.mvPath)) {
            bean.mv = ShortFilmJsonCache.getInstance().getJsonValue(DraftPathUtil.toAbsolutePath(bean.mvPath));
        }

        for(ScenariosJSONBean beanPiece : bean.scenarios) {
            ConfInfo conf = beanPiece.templateConf;
            if(conf != null) {
                // A custom template whose config cannot be read falls back to the built-in config
                // for the scenario's type; a scenario without templateConf uses the built-in one
                // directly.
                beanPiece.json_conf = this.getJsonValue(DraftPathUtil.toAbsolutePath(conf.path).replace(".gz", ""));
                if (beanPiece.json_conf == null) {
                    // 尝试获取内置模板的配置
                    beanPiece.json_conf = this.getJsonValue(DraftPathUtil.toAbsolutePath(getPathByType(beanPiece.type)));
                }
            } else {
                beanPiece.json_conf = this.getJsonValue(DraftPathUtil.toAbsolutePath(getPathByType(beanPiece.type)));
            }

            TransitionInfo transitionInfo = beanPiece.templateTransition;
            if(transitionInfo != null) {
                // Without templateTransition, json_transition is left unchanged.
                beanPiece.json_transition = this.getJsonValue(DraftPathUtil.toAbsolutePath(transitionInfo.path).replace(".gz", ""));
            }
        }
    }

    /**
     * 把json字符串转换为JsonValue
     * 如果你手上有ShortFilmJSONBean类型的bean, 你应该用{@link ShortFilmJsonCache#loadBeanConfigs(ShortFilmJSONBean)}
     * @param json string格式的json
     * @param scenraioSize json中的分镜头个数
     * @return JsonValue
     */
    public JsonValue parseProjectJson(String json, int scenraioSize) {
        // Returns the "mShortFilmJSON" subtree with configs attached, not the whole parsed
        // document.
        JsonValue jsonValue = JsonValue.parse(json);
        jsonValue = jsonValue.get("mShortFilmJSON");
        String mvPath = jsonValue.get("mvPath").asString();
        JsonValue audios = jsonValue.get("audios");
        boolean hasLyrics = CollectionUtil.isNotEmpty(audios.get(0).get("lyrics_path").asString());
        // The MV config is attached only when both mvPath and the first audio's lyrics_path are
        // non-empty; loadBeanConfigs needs only mvPath.
        if(CollectionUtil.isNotEmpty(mvPath) && hasLyrics) {
            // mv
            jsonValue.set("mv", this.getJsonValue(DraftPathUtil.toAbsolutePath(mvPath)));
        }
        // scenarios
        JsonValue scenarios = jsonValue.get("scenarios");
        // Only the first scenraioSize entries are filled, so callers pass the number of scenarios
        // in the JSON.
        for(int i = 0; i < scenraioSize; i ++) {
            JsonValue scenario = scenarios.get(i);
            JsonValue conf = scenario.get("templateConf");
            JsonValue transition = scenario.get("templateTransition");
            String type = scenario.get("type").asString();
            // Here only a null templateConf selects the built-in config for the type; a present
            // templateConf is used as given, even when its file cannot be read.
            JsonValue json_conf = conf.isNull() ? this.getJsonValue(DraftPathUtil.toAbsolutePath(getPathByType(type)))
                        : this.getJsonValue(DraftPathUtil.toAbsolutePath(conf.get("path").asString().replace(".gz", "")));
            scenario.set("json_conf", json_conf);
            if(!transition.isNull()) {
                scenario.set("json_transition",
                        this.getJsonValue(DraftPathUtil.toAbsolutePath(transition.get("path").asString().replace(".gz", ""))));
            }
            scenarios.set(i, scenario);
        }
        jsonValue.set("scenarios", scenarios);
        return jsonValue;
    }

    public void release() {
        if(instance != null) {
            instance = null;
            // JsonValue需要手动destroy
            // Only JsonValue entries are destroyed; values stored by getJsonObject are left as
            // they are. Each loaded value is destroyed once, including evicted ones.
            for(JsonValue loaded : loadedValues) {
                loaded.__destroy__();
            }
            loadedValues.clear();
            loadedValues = null;
            cachedKeys.clear();
            cachedKeys = null;
            cache.clear();
        }
    }
}
