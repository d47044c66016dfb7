/*
 * Exposes a story render context through forwards to RenderStandIn. init returns the initialized
 * context so calls can be chained, and updateUserConfig sets the "user" config. The renderer
 * version is read statically from NativeRenderer.VERSION.
 */
package cn.galvivo.renderer.renderer.story;

import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;
import cn.galvivo.renderer.renderer.core.RenderContext;
import cn.galvivo.stub.renderer.NativeRenderer;
import cn.galvivo.stub.renderer.RenderStandIn;

public class StoryRenderContext extends RenderContext {
    public StoryRenderContext init(ArgumentSet argumentSet) { return RenderStandIn.initContext(this, argumentSet); }
    public void updateUserConfig(JsonValue jsonValue) { RenderStandIn.setConfig(this, "user", jsonValue); }
    public static String getRenererVersion() { return NativeRenderer.VERSION; }
}
