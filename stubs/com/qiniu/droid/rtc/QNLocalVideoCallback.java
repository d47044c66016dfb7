/*
 * Stand-in for the Qiniu RTC SDK (com.qiniu.droid.rtc): the hook into the local camera's frames
 * (preview bytes and the texture to be encoded). The stand-in has no camera, so no frames come.
 */
package com.qiniu.droid.rtc;

import org.webrtc.VideoFrame;

public interface QNLocalVideoCallback {
    int onRenderingFrame(int textureId, int width, int height, VideoFrame.TextureBuffer.Type type, long timestampNs);

    void onPreviewFrame(byte[] data, int width, int height, int rotation, int format, long timestampNs);

    void onSurfaceCreated();

    void onSurfaceChanged(int width, int height);

    void onSurfaceDestroyed();
}
