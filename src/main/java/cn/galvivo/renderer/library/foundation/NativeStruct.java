/*
 * Holds a native handle that is either created from the subclass name or taken from a value the
 * caller supplies. It keeps no reference count. The handle is freed by an explicit __destroy call
 * or by finalize when the garbage collector reclaims the object, and setting it to 0 after the
 * first free keeps the second path from freeing it again.
 */
package cn.galvivo.renderer.library.foundation;
import cn.galvivo.stub.renderer.NativeRenderer;

public class NativeStruct {
    private long mNativeHandler;

    public NativeStruct() {
        mNativeHandler = createNativeStruct(getClass().getName());
    }
    public NativeStruct(long nativeHandler) {
        // An adopted handle is later freed by this object too, using this object's class name.
        mNativeHandler = nativeHandler;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        __destroy();
    }

    // ------------------
    // memory manage
    // ------------------

    public synchronized void __destroy() {
        if(mNativeHandler != 0) {
            destroyNativeStruct(getClass().getName(), mNativeHandler);
            mNativeHandler = 0;
        }
    }

    // ------------------
    // member getter
    // ------------------

    public long getNativeHandler() {
        return mNativeHandler;
    }

    // ------------------
    // native methods
    // ------------------
    public static long createNativeStruct(String structName) { return NativeRenderer.create(structName); }
    public static void destroyNativeStruct(String structName, long handler) { NativeRenderer.destroy(structName, handler); }
}
