/*
 * Stand-in for the Qiniu RTC SDK (com.qiniu.droid.rtc): how a device publishes (camera, codec,
 * bitrates, video sizes, and whether it sends video at all or audio only).
 */
package com.qiniu.droid.rtc;

public class QNRTCSetting {

    public enum CAMERA_FACING_ID {
        FRONT,
        BACK
    }

    private CAMERA_FACING_ID cameraId = CAMERA_FACING_ID.FRONT;
    private boolean hwCodecEnabled;
    private boolean videoEnabled = true;
    private int videoBitrate;
    private int audioBitrate;
    private QNVideoFormat previewFormat;
    private QNVideoFormat encodeFormat;

    public QNRTCSetting setCameraID(CAMERA_FACING_ID cameraId) {
        this.cameraId = cameraId;
        return this;
    }

    public QNRTCSetting setHWCodecEnabled(boolean enabled) {
        this.hwCodecEnabled = enabled;
        return this;
    }

    public QNRTCSetting setVideoEnabled(boolean enabled) {
        this.videoEnabled = enabled;
        return this;
    }

    public QNRTCSetting setVideoBitrate(int bitrate) {
        this.videoBitrate = bitrate;
        return this;
    }

    public QNRTCSetting setAudioBitrate(int bitrate) {
        this.audioBitrate = bitrate;
        return this;
    }

    public QNRTCSetting setVideoPreviewFormat(QNVideoFormat format) {
        this.previewFormat = format;
        return this;
    }

    public QNRTCSetting setVideoEncodeFormat(QNVideoFormat format) {
        this.encodeFormat = format;
        return this;
    }

    CAMERA_FACING_ID getCameraId() {
        return cameraId;
    }

    boolean isVideoEnabled() {
        return videoEnabled;
    }
}
