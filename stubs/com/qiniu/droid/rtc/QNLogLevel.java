/*
 * Stand-in for the Qiniu RTC SDK (com.qiniu.droid.rtc): how much the SDK logs.
 */
package com.qiniu.droid.rtc;

public enum QNLogLevel {
    VERBOSE,
    INFO,
    WARNING,
    ERROR,
    NONE
}
