/*
 * Registers the "album" module: register puts a new AlbumModule into the shared
 * NativeModuleManager, then calls registerModuleClass with that name. registerNativeClass passes
 * "album" to NativeRenderer.registerClasses.
 */
package cn.galvivo.renderer.renderer.album;

import cn.galvivo.renderer.library.foundation.NativeModule;
import cn.galvivo.renderer.library.foundation.NativeModuleManager;
import cn.galvivo.stub.renderer.NativeRenderer;

public class AlbumModule extends NativeModule {
    private void nativeRegisterClass() { NativeRenderer.registerClasses("album"); }

    @Override
    public void registerNativeClass() {
        this.nativeRegisterClass();
    }

    public static void register() {
        // Added before registerModuleClass, so the manager already holds the "album" entry when
        // its classes are registered.
        NativeModuleManager.getInstance().registerModule("album", new AlbumModule());
        NativeModuleManager.getInstance().registerModuleClass("album");
    }
}
