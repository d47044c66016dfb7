/*
 * Stand-in for WebRTC's video frame (org.webrtc.VideoFrame, shipped inside the Qiniu RTC SDK): only
 * the kind of texture a frame is handed over in, which the local video callback receives.
 */
package org.webrtc;

public class VideoFrame {

    public interface TextureBuffer {
        enum Type {
            OES,
            RGB
        }
    }
}
