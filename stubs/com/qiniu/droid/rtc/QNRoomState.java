/*
 * Stand-in for the Qiniu RTC SDK (com.qiniu.droid.rtc): the connection state of a device's room.
 */
package com.qiniu.droid.rtc;

public enum QNRoomState {
    IDLE,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    RECONNECTED
}
