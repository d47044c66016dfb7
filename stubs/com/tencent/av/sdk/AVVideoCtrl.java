/*
 * Stand-in for the Tencent AV SDK (com.tencent.av.sdk): the video control. There is no camera
 * here, so no local frame comes to the pre-process callback; the beauty and whitening levels are
 * kept for the frames that would.
 */
package com.tencent.av.sdk;

public class AVVideoCtrl {

    public interface LocalVideoPreProcessCallback {
        void onFrameReceive(VideoFrame videoFrame);
    }

    /** A camera frame (I420), changed in place by the pre-process callback. */
    public static class VideoFrame {
        public byte[] data;
        public int width;
        public int height;
    }

    private LocalVideoPreProcessCallback preProcessCallback;
    private float beautyLevel;
    private float whiteningLevel;

    public boolean setLocalVideoPreProcessCallback(LocalVideoPreProcessCallback callback) {
        preProcessCallback = callback;
        return true;
    }

    public int inputBeautyParam(float level) {
        beautyLevel = level;
        return 0;
    }

    public int inputWhiteningParam(float level) {
        whiteningLevel = level;
        return 0;
    }
}
