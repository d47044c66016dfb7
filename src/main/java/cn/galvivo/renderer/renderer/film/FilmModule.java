/*
 * Registers the native module keyed "film": register() hands a new FilmModule to the
 * NativeModuleManager singleton and then names the same key for class registration, and
 * registerNativeClass() forwards to NativeRenderer.registerClasses("film").
 */
package cn.galvivo.renderer.renderer.film;

import cn.galvivo.renderer.library.foundation.NativeModule;
import cn.galvivo.renderer.library.foundation.NativeModuleManager;
import cn.galvivo.stub.renderer.NativeRenderer;

public class FilmModule extends NativeModule {
    private void nativeRegisterClass() { NativeRenderer.registerClasses("film"); }

    public static void register() {
        // The instance is registered before the class call, and both calls use the same "film"
        // key.
        NativeModuleManager.getInstance().registerModule("film", new FilmModule());
        NativeModuleManager.getInstance().registerModuleClass("film");
    }

    @Override
    public void registerNativeClass() {
        nativeRegisterClass();
    }
}
