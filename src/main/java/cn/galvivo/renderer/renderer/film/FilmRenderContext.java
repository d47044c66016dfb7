package cn.galvivo.renderer.renderer.film;

import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;
import cn.galvivo.renderer.renderer.core.RenderContext;

/**
 * Film-specific render context; the String overloads below parse JSON and forward to the native
 * methods that take a JsonValue.
 */
public class FilmRenderContext extends RenderContext {
    public native FilmRenderContext init(ArgumentSet argumentSet);
    public native void updateUserConfig(JsonValue jsonValue);
    public native void clearTranstion(int index);
    public native void updateAudioConfig(JsonValue jsonValue);
    public native void updateMvConfig(JsonValue jsonValue);
    public native void addScenario(JsonValue jsonValue);
    public native void updateScenario(JsonValue jsonValue, int index);
    public native void insertScenario(JsonValue jsonValue, int index);
    public native void removeScenario(int index);
    public native void updateUserData(JsonValue jsonValue, int index);
    public native void updateConf(JsonValue jsonValue, int index);
    public native void updateTransition(JsonValue jsonValue, int index);
    public static native String getRenererVersion();
    public native void clearMvConfig();
    public native void resetOrder(int[] newOrder);

    // 以下为扩展接口：解析 JSON 字符串后调用上面的接口
    public void updateUserConfig(String userConfig) {
        // The parsed value lives only for the native call and is destroyed right after it, so
        // native code must not keep a reference to it.
        JsonValue jv = JsonValue.parse(userConfig);
        updateUserConfig(jv);
        // Releases the parsed value; jv must not be used after this.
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
     * Unlike addScenario, this takes the position the new scenario goes to.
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
