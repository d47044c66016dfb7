/*
 * Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk): hears a video view start and stop
 * showing a member's video (here: its placeholder, while the member's camera is on).
 */
package com.tencent.ilivesdk.view;

public interface VideoListener {
    void onFirstFrameRecved(int width, int height, int angle, String identifier);

    void onHasVideo(String identifier, int srcType);

    void onNoVideo(String identifier, int srcType);
}
