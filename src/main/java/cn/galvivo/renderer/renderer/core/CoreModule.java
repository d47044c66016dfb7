package cn.galvivo.renderer.renderer.core;

import cn.galvivo.renderer.library.foundation.NativeModule;
import cn.galvivo.renderer.library.foundation.NativeModuleManager;

public class CoreModule extends NativeModule {
    private native void nativeRegisterClass();

    @Override
    public void registerNativeClass() {
        this.nativeRegisterClass();
    }

    /**
     * Registers the module under "core" first, then its classes under that same name; both strings
     * must match.
     */
    public static void register() {
        NativeModuleManager.getInstance().registerModule("core", new CoreModule());
        NativeModuleManager.getInstance().registerModuleClass("core");
    }
}
