/*
 * Exposes a film render context as one-line forwards to RenderStandIn. Whole configs are set or
 * cleared by the names "user", "audio" and "mv". Scenarios are added, inserted, replaced, removed
 * or reordered by index, and a scenario's "data", "json_conf" and "json_transition" parts can each
 * be replaced on their own. The String overloads parse their text into a JsonValue, pass it to the
 * matching JsonValue overload and then destroy it. init returns whatever RenderStandIn.initContext
 * returns, typed as this class, so calls can be chained from it.
 */
package cn.galvivo.renderer.renderer.film;

import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;
import cn.galvivo.renderer.renderer.core.RenderContext;
import cn.galvivo.stub.renderer.NativeRenderer;
import cn.galvivo.stub.renderer.RenderStandIn;

public class FilmRenderContext extends RenderContext {
    /**
     * Config setters pass the config name and the JsonValue through unchanged, so adding a config
     * kind means choosing a new name string here.
     */
    public FilmRenderContext init(ArgumentSet argumentSet) { return RenderStandIn.initContext(this, argumentSet); }
    public void updateUserConfig(JsonValue jsonValue) { RenderStandIn.setConfig(this, "user", jsonValue); }
    /**
     * Clears a transition by writing null into the same "json_transition" part of scenario index
     * that updateTransition fills.
     */
    public void clearTranstion(int index) { RenderStandIn.updateScenarioPart(this, index, "json_transition", null); }
    public void updateAudioConfig(JsonValue jsonValue) { RenderStandIn.setConfig(this, "audio", jsonValue); }
    public void updateMvConfig(JsonValue jsonValue) { RenderStandIn.setConfig(this, "mv", jsonValue); }
    public void addScenario(JsonValue jsonValue) { RenderStandIn.addScenario(this, jsonValue); }
    public void updateScenario(JsonValue jsonValue, int index) { RenderStandIn.updateScenario(this, jsonValue, index); }
    public void insertScenario(JsonValue jsonValue, int index) { RenderStandIn.insertScenario(this, jsonValue, index); }
    public void removeScenario(int index) { RenderStandIn.removeScenario(this, index); }
    public void updateUserData(JsonValue jsonValue, int index) { RenderStandIn.updateScenarioPart(this, index, "data", jsonValue); }
    public void updateConf(JsonValue jsonValue, int index) { RenderStandIn.updateScenarioPart(this, index, "json_conf", jsonValue); }
    public void updateTransition(JsonValue jsonValue, int index) { RenderStandIn.updateScenarioPart(this, index, "json_transition", jsonValue); }
    /**
     * Static, so the version can be read without a context; it comes straight from
     * NativeRenderer.VERSION.
     */
    public static String getRenererVersion() { return NativeRenderer.VERSION; }
    public void clearMvConfig() { RenderStandIn.clearConfig(this, "mv"); }
    /**
     * The newOrder array is handed over as is, with no length or range check on this side.
     */
    public void resetOrder(int[] newOrder) { RenderStandIn.resetOrder(this, newOrder); }

    // 以下为扩展接口：解析 JSON 字符串后调用上面的接口
    public void updateUserConfig(String userConfig) {
        // The parsed value is destroyed with __destroy__ right after the forward returns, so the
        // JsonValue overloads must not keep the reference for later use.
        JsonValue jv = JsonValue.parse(userConfig);
        updateUserConfig(jv);
        jv.__destroy__();
    }

    public void updateAudioConfig(String audioConfig) {
        JsonValue jv = JsonValue.parse(audioConfig);
        updateAudioConfig(jv);
        jv.__destroy__();
    }

    public void updateMvConfig(String mvConfig) {
        JsonValue jv = JsonValue.parse(mvConfig);
        updateMvConfig(jv);
        jv.__destroy__();
    }

    public void updateScenario(String scenarioConfig, int index) {
        JsonValue jv = JsonValue.parse(scenarioConfig);
        updateScenario(jv, index);
        jv.__destroy__();
    }

    public void updateUserData(String userData, int index) {
        JsonValue jv = JsonValue.parse(userData);
        updateUserData(jv, index);
        jv.__destroy__();
    }

    public void updateConf(String config, int index) {
        JsonValue jv = JsonValue.parse(config);
        updateConf(jv, index);
        jv.__destroy__();
    }

    public void updateTransition(String transConf, int index) {
        JsonValue jv = JsonValue.parse(transConf);
        updateTransition(jv, index);
        jv.__destroy__();
    }

    /**
     * Same parse, forward and destroy pattern as the other String overloads; the index goes to
     * insertScenario exactly as the caller gave it.
     */
    public void insertScenario(String scenarioConf, int index) {
        JsonValue jv = JsonValue.parse(scenarioConf);
        insertScenario(jv, index);
        jv.__destroy__();
    }

    public void addScenario(String scenarioConf) {
        JsonValue jv = JsonValue.parse(scenarioConf);
        addScenario(jv);
        jv.__destroy__();
    }
}
