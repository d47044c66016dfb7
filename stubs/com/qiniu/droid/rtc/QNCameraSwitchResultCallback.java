/*
 * Stand-in for the Qiniu RTC SDK (com.qiniu.droid.rtc): the answer to a camera switch.
 */
package com.qiniu.droid.rtc;

public interface QNCameraSwitchResultCallback {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorMessage);
}
