/*
 * Stand-in for the Qiniu RTC SDK (com.qiniu.droid.rtc): what a device hears of its room. For a
 * remote publisher, isVideo, isMai and hasVideo all tell whether it sends video (a video link) or
 * audio only. The stand-in calls these on the main thread.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;

public interface QNRoomEventListener {
    void onJoinedRoom();

    void onLocalPublished();

    void onSubscribed(String userId);

    void onRemoteUserJoined(String userId);

    void onRemoteUserLeaved(String userId);

    void onRemotePublished(String userId, boolean isVideo, boolean isMai);

    void onRemoteUnpublished(String userId);

    /** The window to show the user's stream in, one of the added remote windows; null shows it nowhere. */
    QNRemoteSurfaceView onRemoteStreamAdded(String userId, boolean isConnected, boolean isVideo, boolean isMai, boolean hasVideo);

    void onRemoteStreamRemoved(String userId);

    void onRemoteMute(String userId, boolean audioMuted, boolean videoMuted);

    void onStateChanged(QNRoomState state);

    void onError(int errorCode, String description);

    void onStatisticsUpdated(QNStatisticsReport report);

    void onUserKickedOut(String userId);

    void onAudioRouteChanged(QNAudioDevice device);

    void onCreateMergeJobSuccess(String mergeJobId);
}
