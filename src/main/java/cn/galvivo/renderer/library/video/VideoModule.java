/*
 * Registers the "video" module: register adds a new VideoModule to the shared NativeModuleManager
 * under that name, then calls registerModuleClass with the same name. registerNativeClass forwards
 * to NativeRenderer.registerClasses("video").
 */
package cn.galvivo.renderer.library.video;

import cn.galvivo.renderer.library.foundation.NativeModule;
import cn.galvivo.renderer.library.foundation.NativeModuleManager;
import cn.galvivo.stub.renderer.NativeRenderer;

public class VideoModule extends NativeModule {
    private void nativeRegisterClass() { NativeRenderer.registerClasses("video"); }

    @Override
    public void registerNativeClass() {
        this.nativeRegisterClass();
    }

    public static void register() {
        // The module is added first, so the name given to registerModuleClass is already known to
        // the manager.
        NativeModuleManager.getInstance().registerModule("video", new VideoModule());
        NativeModuleManager.getInstance().registerModuleClass("video");
    }
}
