/*
 * Stand-in for the Qiniu RTC SDK (com.qiniu.droid.rtc): the local camera's preview. The stand-in
 * has no camera: no frame reaches the local video callback, and what is published carries none.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;

import com.qiniu.droid.rtc.renderer.video.RTCSurfaceView;

public class QNLocalSurfaceView extends RTCSurfaceView {

    private QNLocalVideoCallback localVideoCallback;

    public QNLocalSurfaceView(Context context) {
        super(context);
    }

    public QNLocalSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocalVideoCallback(QNLocalVideoCallback callback) {
        localVideoCallback = callback;
    }
}
