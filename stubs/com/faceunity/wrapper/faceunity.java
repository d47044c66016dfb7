/*
 * Stand-in for the FaceUnity face effects library (com.faceunity.wrapper.faceunity, a native
 * renderer): it keeps the items made from packages and their parameters, and frames pass through
 * unchanged (no face tracking, no effect is drawn). fuSetup reads neither the data nor the
 * licence bytes it is given, and grants nothing by them.
 */
package com.faceunity.wrapper;

import java.util.HashMap;
import java.util.Map;

public class faceunity {

    private static int nextItem = 1;
    private static final Map<Integer, Map<String, Double>> items = new HashMap<>();

    public static synchronized int fuSetup(byte[] data, Object unused, byte[] auth) {
        return 0;
    }

    /** A new item handle (never 0) for the package. */
    public static synchronized int fuCreateItemFromPackage(byte[] data) {
        int handle = nextItem++;
        items.put(handle, new HashMap<String, Double>());
        return handle;
    }

    public static synchronized int fuItemSetParam(int item, String name, double value) {
        Map<String, Double> params = items.get(item);
        if (params == null) {
            return 0;
        }
        params.put(name, value);
        return 1;
    }

    public static synchronized void fuDestroyItem(int item) {
        items.remove(item);
    }

    public static synchronized void fuDestroyAllItems() {
        items.clear();
    }

    /** No face is tracked: there is no image analysis here. */
    public static int fuIsTracking() {
        return 0;
    }

    /** The frame passes through: the input texture is the output. */
    public static int fuDualInputToTexture(byte[] img, int texture, int flags, int width, int height, int frameId, int[] items) {
        return texture;
    }

    /** The I420 frame passes through unchanged. */
    public static int fuRenderToI420Image(byte[] img, int width, int height, int frameId, int[] items, int flags) {
        return 0;
    }

    public static void fuOnCameraChange() {
    }

    public static void fuOnDeviceLost() {
    }
}
