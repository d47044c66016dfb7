/*
 * Registers the "json" module with the shared NativeModuleManager and then has it register its
 * classes through NativeRenderer.registerClasses.
 */
package cn.galvivo.renderer.library.json;

import cn.galvivo.renderer.library.foundation.NativeModule;
import cn.galvivo.renderer.library.foundation.NativeModuleManager;
import cn.galvivo.stub.renderer.NativeRenderer;

public class JsonModule extends NativeModule {
    @Override
    public void registerNativeClass() {
        nativeRegisterClass();
    }

    public static void register() {
        // Must come first, because registerModuleClass looks the key up.
        NativeModuleManager.getInstance().registerModule("json", new JsonModule());
        NativeModuleManager.getInstance().registerModuleClass("json");
    }

    private void nativeRegisterClass() { NativeRenderer.registerClasses("json"); }
}
