/*
 * Registers the native module keyed "story": register() hands a new StoryModule to the
 * NativeModuleManager singleton, then names the same key for class registration, and
 * registerNativeClass() forwards to NativeRenderer.registerClasses("story").
 */
package cn.galvivo.renderer.renderer.story;

import cn.galvivo.renderer.library.foundation.NativeModule;
import cn.galvivo.renderer.library.foundation.NativeModuleManager;
import cn.galvivo.stub.renderer.NativeRenderer;

public class StoryModule extends NativeModule {
    private void nativeRegisterClass() { NativeRenderer.registerClasses("story"); }

    public static void register() {
        NativeModuleManager.getInstance().registerModule("story", new StoryModule());
        NativeModuleManager.getInstance().registerModuleClass("story");
    }

    @Override
    public void registerNativeClass() {
        nativeRegisterClass();
    }
}
