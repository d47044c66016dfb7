package cn.galvivo.renderer.renderer.argument;

import cn.galvivo.renderer.library.foundation.NativeModule;
import cn.galvivo.renderer.library.foundation.NativeModuleManager;
import cn.galvivo.stub.renderer.NativeRenderer;

public class ArgumentModule extends NativeModule {
    private void nativeRegisterClass() { NativeRenderer.registerClasses("argument"); }

    @Override
    public void registerNativeClass() {
        this.nativeRegisterClass();
    }

    /**
     * Registers the module under "argument" first, then its classes under that same name; both
     * strings must match.
     */
    public static void register() {
        NativeModuleManager.getInstance().registerModule("argument", new ArgumentModule());
        NativeModuleManager.getInstance().registerModuleClass("argument");
    }
}
