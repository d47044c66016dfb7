/*
 * Gives each subclass instance a native handle, created from its runtime class name at
 * construction, plus a manual reference count that starts at 1. __retain__ and __release__ move
 * the count. When the count drops to zero or below, __destroy__ frees the handle and sets it to 0,
 * so later destroys skip the native call.
 */
package cn.galvivo.renderer.library.foundation;
import cn.galvivo.stub.renderer.NativeRenderer;

public class NativeObject {
    private long mNativeHandler;
    private int mRefCount = 0;

    public NativeObject() {
        // getClass() returns the concrete subclass, so the native side is keyed by names such as
        // the one for Color.
        mNativeHandler = createNativeObject(this.getClass().getName());
        mRefCount = 1;
    }

    // ------------------
    // memory manage
    // ------------------

    public void __retain__() {
        mRefCount += 1;
    }

    public void __release__() {
        mRefCount -= 1;
        if(mRefCount <= 0) {
            // A release that pushes the count below zero calls __destroy__ again, which then skips
            // the native call because the handle is already 0.
            __destroy__();
        }
    }

    public synchronized void __destroy__() {
        if(mNativeHandler != 0) {
            destroyNativeObject(this.getClass().getName(), mNativeHandler);
            // Zeroing under the lock makes any later destroy, or a concurrent one, see 0 and skip
            // the native free.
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
    public static long createNativeObject(String className) { return NativeRenderer.create(className); }
    public static void destroyNativeObject(String className, long handler) { NativeRenderer.destroy(className, handler); }
}
