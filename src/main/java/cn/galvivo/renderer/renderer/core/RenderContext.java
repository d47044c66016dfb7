/*
 * Base render context that exposes the argument set, frame rate, version, render and output sizes,
 * and an error flag kept as a keyed value. createRenderStrategy, updateTextAtlas and clearChars
 * each only record a call through NativeRenderer.count.
 */
package cn.galvivo.renderer.renderer.core;

import cn.galvivo.renderer.library.ucontext.Context;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;
import cn.galvivo.stub.renderer.NativeRenderer;
import cn.galvivo.stub.renderer.RenderStandIn;

public class RenderContext extends Context {

    public ArgumentSet getArgumentSet() { return RenderStandIn.arguments(this); }

    /**
     * Only records a call count under "createRenderStrategy"; no other state is touched.
     * updateTextAtlas and clearChars work the same way under their own names.
     */
    public void createRenderStrategy() { NativeRenderer.count(this, "createRenderStrategy"); }

    /**
     * Always the fixed RenderStandIn.FRAME_RATE value, whatever the context's arguments hold.
     */
    public double getFrameRate() { return RenderStandIn.FRAME_RATE; }

    public void updateTextAtlas() { NativeRenderer.count(this, "updateTextAtlas"); }
    
    /**
     * False until setHasError stores a value under the "error" key.
     */
    public boolean hasError() { return NativeRenderer.get(this, "error", false); }
    public void setHasError(boolean hasError) { NativeRenderer.put(this, "error", hasError); }

    public String getVersion() { return NativeRenderer.VERSION; }

    public int getRenderWidth() { return RenderStandIn.width(this); }

    public int getRenderHeight() { return RenderStandIn.height(this); }

    /**
     * Output size and render size read the same RenderStandIn.width and height, so they are always
     * equal here.
     */
    public int getOutputWidth() { return RenderStandIn.width(this); }

    public int getOutputHeight() { return RenderStandIn.height(this); }

    public void clearChars() { NativeRenderer.count(this, "clearChars"); }  // 清除缓存字符
}
