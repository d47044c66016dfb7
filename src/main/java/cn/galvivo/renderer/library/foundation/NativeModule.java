package cn.galvivo.renderer.library.foundation;

/**
 * A module of the native renderer. Registering it with NativeModuleManager under its key lets the
 * manager ask it to register its native classes.
 */
public abstract class NativeModule {

    public abstract void registerNativeClass();
}
