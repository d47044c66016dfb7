/*
 * Stand-in for the Qiniu RTC SDK (com.qiniu.droid.rtc): a window for a remote user's stream. The
 * room service binds a subscribed stream to it (getStreamUserId); there are no frames to draw.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;

import com.qiniu.droid.rtc.renderer.video.RTCSurfaceView;

public class QNRemoteSurfaceView extends RTCSurfaceView {

    private String streamUserId;

    public QNRemoteSurfaceView(Context context) {
        super(context);
    }

    public QNRemoteSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The user whose stream this window shows, null when none. */
    public String getStreamUserId() {
        return streamUserId;
    }

    void bindStream(String userId) {
        streamUserId = userId;
    }
}
