/*
 * Registers the "math" module with the shared NativeModuleManager and then has it register its
 * classes through NativeRenderer.registerClasses.
 */
package cn.galvivo.renderer.library.math;

import cn.galvivo.renderer.library.foundation.NativeModule;
import cn.galvivo.renderer.library.foundation.NativeModuleManager;
import cn.galvivo.stub.renderer.NativeRenderer;

public class MathModule extends NativeModule {
    @Override
    public void registerNativeClass() {
        nativeRegisterClass();
    }

    public static void register() {
        // Must come first, because registerModuleClass looks the key up.
        NativeModuleManager.getInstance().registerModule("math", new MathModule());
        NativeModuleManager.getInstance().registerModuleClass("math");
    }

    private void nativeRegisterClass() { NativeRenderer.registerClasses("math"); }
}
