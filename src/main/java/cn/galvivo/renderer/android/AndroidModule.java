package cn.galvivo.renderer.android;

import cn.galvivo.renderer.library.foundation.NativeModule;
import cn.galvivo.renderer.library.foundation.NativeModuleManager;
import cn.galvivo.stub.renderer.NativeRenderer;

/**
 * The renderer's Android module: surfaces, drawables, work threads and recorders.
 */
public class AndroidModule extends NativeModule {
    private void nativeRegisterClass() {
        NativeRenderer.registerClasses("android");
    }

    @Override
    public void registerNativeClass() {
        this.nativeRegisterClass();
    }

    /**
     * Registers the module under "android", then its classes under the same name.
     */
    public static void register() {
        NativeModuleManager.getInstance().registerModule("android", new AndroidModule());
        NativeModuleManager.getInstance().registerModuleClass("android");
    }
}
