/*
 * Render context for album output that holds named configuration sections: template, user, text
 * style, text font, text color, mv and video text type. Sections are written with
 * RenderStandIn.setConfig and removed with clearConfig. Each String overload parses the JSON into
 * a JsonValue, hands it to the matching JsonValue overload, and then calls __destroy__ on it. As a
 * result, the JsonValue overloads are the ones to use when the caller wants to keep ownership of
 * the value.
 */
package cn.galvivo.renderer.renderer.album;

import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;
import cn.galvivo.renderer.renderer.core.RenderContext;
import cn.galvivo.stub.renderer.NativeRenderer;
import cn.galvivo.stub.renderer.RenderStandIn;

public class AlbumRenderContext extends RenderContext {

    /**
     * The values meant for updateVideoTextTypeConfig: 0 for marquee text, 1 for roll-up text.
     */
    public static final int VIDEO_TEXT_TYPE_MARQUEE = 0;
    public static final int VIDEO_TEXT_TYPE_ROLL_UP = 1;

    /**
     * Static route to the same NativeRenderer.VERSION value that RenderContext.getVersion returns
     * on an instance.
     */
    public static String getRenererVersion() { return NativeRenderer.VERSION; }

    /**
     * Returns RenderStandIn.initContext's result for chaining.
     */
    public AlbumRenderContext init(ArgumentSet argumentSet) { return RenderStandIn.initContext(this, argumentSet); }

    public void updateTemplateConfig(String templateConfig) {
        // The value is parsed, applied, and only then destroyed, so it is still alive while the
        // section is being set; every String overload below follows this order.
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
     * Stores the value under the "template" section; each JsonValue overload below does the same
     * with its own section name.
     */
    public void updateTemplateConfig(JsonValue templateConfig) { RenderStandIn.setConfig(this, "template", templateConfig); }

    public void updateUserConfig(JsonValue userConfig) { RenderStandIn.setConfig(this, "user", userConfig); }

    public void updateTextStyleConfig(JsonValue textStyleConfig) { RenderStandIn.setConfig(this, "textStyle", textStyleConfig); }

    public void updateTextFontConfig(JsonValue textFontConfig) { RenderStandIn.setConfig(this, "textFont", textFontConfig); }

    public void updateTextColorConfig(JsonValue textColorConfig) { RenderStandIn.setConfig(this, "textColor", textColorConfig); }

    public void updateMvConfig(JsonValue mvConfig) { RenderStandIn.setConfig(this, "mv", mvConfig); }

    /**
     * Clearing exists only for text style, text font, text color, mv and video text type; template
     * and user sections have no clear method here.
     */
    public void clearTextStyleConfig() { RenderStandIn.clearConfig(this, "textStyle"); }

    public void clearTextFontConfig() { RenderStandIn.clearConfig(this, "textFont"); }

    public void clearTextColorConfig() { RenderStandIn.clearConfig(this, "textColor"); }

    public void clearMvConfig() { RenderStandIn.clearConfig(this, "mv"); }

    /**
     * Stores the plain int rather than a JSON value; the VIDEO_TEXT_TYPE constants are the
     * intended values, but nothing here checks the range.
     */
    public void updateVideoTextTypeConfig(int videoTextType) { RenderStandIn.setConfig(this, "videoTextType", videoTextType); }

    public void clearVideoTextTypeConfig() { RenderStandIn.clearConfig(this, "videoTextType"); }
}
