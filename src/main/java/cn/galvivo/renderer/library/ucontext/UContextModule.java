/*
 * Registers the "ucontext" module with the shared NativeModuleManager, then triggers its class
 * registration, which calls NativeRenderer.registerClasses with that key.
 */
package cn.galvivo.renderer.library.ucontext;

import cn.galvivo.renderer.library.foundation.NativeModule;
import cn.galvivo.renderer.library.foundation.NativeModuleManager;
import cn.galvivo.stub.renderer.NativeRenderer;

public class UContextModule extends NativeModule {
    @Override
    public void registerNativeClass() {
        nativeRegisterClass();
    }

    public static void register() {
        // Must run before registerModuleClass, which would otherwise find no module.
        NativeModuleManager.getInstance().registerModule("ucontext", new UContextModule());
        NativeModuleManager.getInstance().registerModuleClass("ucontext");
    }

    private void nativeRegisterClass() { NativeRenderer.registerClasses("ucontext"); }
}
