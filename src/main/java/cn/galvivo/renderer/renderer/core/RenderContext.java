package cn.galvivo.renderer.renderer.core;

import cn.galvivo.renderer.library.ucontext.Context;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;

public class RenderContext extends Context {

    public native ArgumentSet getArgumentSet();

    public native void createRenderStrategy();

    public native double getFrameRate();

    public native void updateTextAtlas();
    
    /**
     * The error flag can be read and written from Java, so a caller can also clear it.
     */
    public native boolean hasError();
    public native void setHasError(boolean hasError);

    public native String getVersion();

    /**
     * Render size and output size are reported separately.
     */
    public native int getRenderWidth();

    public native int getRenderHeight();

    public native int getOutputWidth();

    public native int getOutputHeight();

    public native void clearChars();  // 清除缓存字符
}
