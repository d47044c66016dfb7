/*
 * Stand-in for the Qiniu RTC SDK (com.qiniu.droid.rtc.renderer.video): the surface a stream is
 * drawn on. No video is carried here, so nothing is drawn; the view's tag names the user shown.
 */
package com.qiniu.droid.rtc.renderer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class RTCSurfaceView extends SurfaceView {

    public RTCSurfaceView(Context context) {
        super(context);
    }

    public RTCSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
