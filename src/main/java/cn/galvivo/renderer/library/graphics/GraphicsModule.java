/*
 * Registers the "graphics" module with the shared NativeModuleManager, then triggers its class
 * registration, which calls NativeRenderer.registerClasses with that key.
 */
package cn.galvivo.renderer.library.graphics;

import cn.galvivo.renderer.library.foundation.NativeModule;
import cn.galvivo.renderer.library.foundation.NativeModuleManager;
import cn.galvivo.stub.renderer.NativeRenderer;

public class GraphicsModule extends NativeModule {
    @Override
    public void registerNativeClass() {
        nativeRegisterClass();
    }

    public static void register() {
        // Must run before registerModuleClass, which looks this key up.
        NativeModuleManager.getInstance().registerModule("graphics", new GraphicsModule());
        NativeModuleManager.getInstance().registerModuleClass("graphics");
    }

    private void nativeRegisterClass() { NativeRenderer.registerClasses("graphics"); }
}
