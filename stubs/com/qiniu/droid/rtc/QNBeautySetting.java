/*
 * Stand-in for the Qiniu RTC SDK (com.qiniu.droid.rtc): the SDK's own beauty levels (0..1). There
 * is no video here, so they are only kept.
 */
package com.qiniu.droid.rtc;

public class QNBeautySetting {

    private float beautyLevel;
    private float whiten;
    private float redden;
    private boolean enabled;

    public QNBeautySetting(float beautyLevel, float whiten, float redden) {
        this.beautyLevel = beautyLevel;
        this.whiten = whiten;
        this.redden = redden;
    }

    public void setEnable(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBeautyLevel(float beautyLevel) {
        this.beautyLevel = beautyLevel;
    }

    public void setWhiten(float whiten) {
        this.whiten = whiten;
    }

    public void setRedden(float redden) {
        this.redden = redden;
    }
}
