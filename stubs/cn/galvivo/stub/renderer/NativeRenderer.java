package cn.galvivo.stub.renderer;

import cn.galvivo.renderer.library.foundation.NativeObject;
import cn.galvivo.renderer.library.foundation.NativeStruct;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native library libvideo-renderer.so, which is absent: the JNI methods of
 * cn.galvivo.renderer.** call into this package instead. It is not a renderer. It keeps each
 * native object's state under its handle, answers from what was passed in, and lets frames pass
 * through unchanged (see RenderStandIn, VideoStandIn, GlStandIn, GraphicsStandIn).
 */
public final class NativeRenderer {

    /**
     * Version the stand-in reports for the renderer.
     */
    public static final String VERSION = "stand-in";

    private static final Set<String> loadedLibraries = new LinkedHashSet<>();
    private static final Set<String> registeredModules = new LinkedHashSet<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Map<String, Object>> objects = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> classStates = new ConcurrentHashMap<>();

    private NativeRenderer() {
    }

    /**
     * Takes the place of System.loadLibrary for the renderer: the stand-in is always there.
     */
    public static synchronized void loadLibrary(String name) {
        loadedLibraries.add(name);
    }

    public static synchronized boolean isLoaded(String name) {
        return loadedLibraries.contains(name);
    }

    public static synchronized void registerClasses(String module) {
        registeredModules.add(module);
    }

    public static synchronized Set<String> registeredModules() {
        return new LinkedHashSet<>(registeredModules);
    }

    /**
     * A new native object of the class: a fresh handle; its state is made when first used.
     */
    public static long create(String className) {
        return nextHandle.getAndIncrement();
    }

    public static void destroy(String className, long handle) {
        objects.remove(handle);
    }

    /**
     * The state of a live native object; using one after it was destroyed is an error.
     */
    public static Map<String, Object> state(Object self) {
        long handle;
        if (self instanceof NativeObject) {
            handle = ((NativeObject) self).getNativeHandler();
        } else if (self instanceof NativeStruct) {
            handle = ((NativeStruct) self).getNativeHandler();
        } else {
            throw new IllegalArgumentException("not a native object: " + self);
        }
        if (handle == 0) {
            throw new IllegalStateException("native object used after destroy: " + self.getClass().getName());
        }
        return objects.computeIfAbsent(handle, k -> new HashMap<>());
    }

    /**
     * State shared by a class's static native methods.
     */
    public static Map<String, Object> classState(Class<?> type) {
        return classStates.computeIfAbsent(type.getName(), k -> new ConcurrentHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object self, String key, T defaultValue) {
        Map<String, Object> state = state(self);
        synchronized (state) {
            Object value = state.get(key);
            return value == null ? defaultValue : (T) value;
        }
    }

    public static void put(Object self, String key, Object value) {
        Map<String, Object> state = state(self);
        synchronized (state) {
            state.put(key, value);
        }
    }

    /**
     * The object's value under key, made with the factory on first use.
     */
    @SuppressWarnings("unchecked")
    public static <T> T member(Object self, String key, java.util.function.Supplier<T> factory) {
        Map<String, Object> state = state(self);
        synchronized (state) {
            Object value = state.get(key);
            if (value == null) {
                value = factory.get();
                state.put(key, value);
            }
            return (T) value;
        }
    }

    /**
     * Counts a call that has no effect the stand-in can show, such as a GL setup step.
     */
    public static void count(Object self, String event) {
        Integer count = get(self, "count." + event, 0);
        put(self, "count." + event, count + 1);
    }

    public static int countOf(Object self, String event) {
        return get(self, "count." + event, 0);
    }

    /**
     * Native calls that only return their receiver (the init family) record their arguments.
     */
    public static <T> T init(T self, Object... args) {
        put(self, "initArgs", args);
        put(self, "initialized", Boolean.TRUE);
        return self;
    }
}
