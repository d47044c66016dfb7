/*
 * Registers the "glkit" module with the shared NativeModuleManager, then triggers its class
 * registration, which reaches NativeRenderer.registerClasses with the same key.
 */
package cn.galvivo.renderer.library.glkit;

import cn.galvivo.renderer.library.foundation.NativeModule;
import cn.galvivo.renderer.library.foundation.NativeModuleManager;
import cn.galvivo.stub.renderer.NativeRenderer;

public class GLKitModule extends NativeModule {
    @Override
    public void registerNativeClass() {
        nativeRegisterClass();
    }

    public static void register() {
        // Must precede registerModuleClass, which needs the key already in the map.
        NativeModuleManager.getInstance().registerModule("glkit", new GLKitModule());
        NativeModuleManager.getInstance().registerModuleClass("glkit");
    }

    private void nativeRegisterClass() { NativeRenderer.registerClasses("glkit"); }
}
