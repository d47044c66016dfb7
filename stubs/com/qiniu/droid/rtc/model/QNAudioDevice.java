/*
 * Stand-in for the Qiniu RTC SDK (com.qiniu.droid.rtc.model): where the room's sound is played.
 * There is no sound here, so the route never changes.
 */
package com.qiniu.droid.rtc.model;

public enum QNAudioDevice {
    SPEAKER_PHONE,
    EARPIECE,
    WIRED_HEADSET,
    BLUETOOTH
}
