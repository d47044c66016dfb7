/*
 * Registers the "ecgl" module with the shared NativeModuleManager and then asks it to register its
 * classes, which calls NativeRenderer.registerClasses with the same key.
 */
package cn.galvivo.renderer.library.ecgl;

import cn.galvivo.renderer.library.foundation.NativeModule;
import cn.galvivo.renderer.library.foundation.NativeModuleManager;
import cn.galvivo.stub.renderer.NativeRenderer;

public class ECGLModule extends NativeModule{
    @Override
    public void registerNativeClass() {
        nativeRegisterClass();
    }

    public static void register() {
        // This line must come first, because registerModuleClass looks the key up and would get
        // null without it.
        NativeModuleManager.getInstance().registerModule("ecgl", new ECGLModule());
        NativeModuleManager.getInstance().registerModuleClass("ecgl");
    }

    private void nativeRegisterClass() { NativeRenderer.registerClasses("ecgl"); }

}
