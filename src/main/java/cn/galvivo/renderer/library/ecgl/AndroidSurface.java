package cn.galvivo.renderer.library.ecgl;

import android.view.Surface;

import cn.galvivo.renderer.library.foundation.NativeObject;

/**
 * An Android Surface the renderer's context draws into.
 */
public class AndroidSurface extends NativeObject {
    private Surface surface;

    public AndroidSurface init(Surface surface) {
        this.surface = surface;
        return this;
    }

    public Surface getSurface() {
        return surface;
    }
}
