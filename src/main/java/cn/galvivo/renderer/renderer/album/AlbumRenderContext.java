package cn.galvivo.renderer.renderer.album;

import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;
import cn.galvivo.renderer.renderer.core.RenderContext;

public class AlbumRenderContext extends RenderContext {

    /**
     * Values for the int passed to updateVideoTextTypeConfig.
     */
    public static final int VIDEO_TEXT_TYPE_MARQUEE = 0;
    public static final int VIDEO_TEXT_TYPE_ROLL_UP = 1;

    public static native String getRenererVersion();

    public native AlbumRenderContext init(ArgumentSet argumentSet);

    /**
     * The parsed JsonValue lives only for this call and is destroyed once the native update
     * returns. The other string overloads below follow the same parse, update, destroy order.
     */
    public void updateTemplateConfig(String templateConfig) {
        JsonValue templateConfigJson = JsonValue.parse(templateConfig);
        updateTemplateConfig(templateConfigJson);
        templateConfigJson.__destroy__();
    }

    public void updateUserConfig(String userConfig) {
        JsonValue userConfigJson = JsonValue.parse(userConfig);
        updateUserConfig(userConfigJson);
        userConfigJson.__destroy__();
    }

    public void updateTextStyleConfig(String textStyleConfig) {
        JsonValue textStyleConfigJson = JsonValue.parse(textStyleConfig);
        updateTextStyleConfig(textStyleConfigJson);
        textStyleConfigJson.__destroy__();
    }

    public void updateTextFontConfig(String textFontConfig) {
        JsonValue textFontConfigJson = JsonValue.parse(textFontConfig);
        updateTextFontConfig(textFontConfigJson);
        textFontConfigJson.__destroy__();
    }

    public void updateTextColorConfig(String textColorConfig) {
        JsonValue textColorConfigJson = JsonValue.parse(textColorConfig);
        updateTextColorConfig(textColorConfigJson);
        textColorConfigJson.__destroy__();
    }

    public void updateMvConfig(String mvConfig) {
        JsonValue mvConfigJson = JsonValue.parse(mvConfig);
        updateMvConfig(mvConfigJson);
        mvConfigJson.__destroy__();
    }

    /**
     * The string wrappers destroy their JsonValue after these return. A caller passing its own
     * JsonValue therefore releases it the same way.
     */
    public native void updateTemplateConfig(JsonValue templateConfig);

    public native void updateUserConfig(JsonValue userConfig);

    public native void updateTextStyleConfig(JsonValue textStyleConfig);

    public native void updateTextFontConfig(JsonValue textFontConfig);

    public native void updateTextColorConfig(JsonValue textColorConfig);

    public native void updateMvConfig(JsonValue mvConfig);

    /**
     * Each clear call matches an update call: text style, font, color, mv and video text type.
     */
    public native void clearTextStyleConfig();

    public native void clearTextFontConfig();

    public native void clearTextColorConfig();

    public native void clearMvConfig();

    public native void updateVideoTextTypeConfig(int videoTextType);

    public native void clearVideoTextTypeConfig();
}
