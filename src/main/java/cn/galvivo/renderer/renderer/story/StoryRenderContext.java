package cn.galvivo.renderer.renderer.story;

import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;
import cn.galvivo.renderer.renderer.core.RenderContext;

/**
 * Has no String overloads, so callers parse and destroy their own JsonValue.
 */
public class StoryRenderContext extends RenderContext {
    public native StoryRenderContext init(ArgumentSet argumentSet);
    public native void updateUserConfig(JsonValue jsonValue);
    public static native String getRenererVersion();
}
