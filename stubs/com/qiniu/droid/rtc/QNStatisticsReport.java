/*
 * Stand-in for the Qiniu RTC SDK (com.qiniu.droid.rtc): a stream's statistics; nothing is carried,
 * so the stand-in reports none.
 */
package com.qiniu.droid.rtc;

public class QNStatisticsReport {
}
