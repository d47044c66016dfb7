/*
 * Keeps one process-wide map from module keys to NativeModule instances. Modules are added under
 * the object's lock and later looked up by key to trigger their class registration.
 */
package cn.galvivo.renderer.library.foundation;

import java.util.HashMap;
import java.util.Map;

public class NativeModuleManager {
    public static NativeModuleManager instance = new NativeModuleManager();
    private Map<String,NativeModule> mModuleMap = new HashMap<>();

    public static NativeModuleManager getInstance() {
        return instance;
    }

    public synchronized void registerModule(String key, NativeModule module) {
        // A repeated key replaces the module stored earlier.
        mModuleMap.put(key, module);
    }

    public NativeModule getNativeModuel(String key) {
        return mModuleMap.get(key);
    }

    public void registerModuleClass(String key) {
        // Throws NullPointerException if no module was registered under key.
        getNativeModuel(key).registerNativeClass();
    }
}
