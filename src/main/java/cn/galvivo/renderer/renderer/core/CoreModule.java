/*
 * Registers the "core" module: register adds a new CoreModule to the shared NativeModuleManager
 * and then calls registerModuleClass under the same name. registerNativeClass sends "core" to
 * NativeRenderer.registerClasses.
 */
package cn.galvivo.renderer.renderer.core;

import cn.galvivo.renderer.library.foundation.NativeModule;
import cn.galvivo.renderer.library.foundation.NativeModuleManager;
import cn.galvivo.stub.renderer.NativeRenderer;

public class CoreModule extends NativeModule {
    private void nativeRegisterClass() { NativeRenderer.registerClasses("core"); }

    @Override
    public void registerNativeClass() {
        this.nativeRegisterClass();
    }

    public static void register() {
        NativeModuleManager.getInstance().registerModule("core", new CoreModule());
        // Runs after registerModule, so the "core" name is already present in the manager.
        NativeModuleManager.getInstance().registerModuleClass("core");
    }
}
