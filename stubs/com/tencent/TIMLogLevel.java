/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): the log levels (the stand-in only keeps the level set).
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public enum TIMLogLevel {
    OFF, ERROR, WARN, INFO, DEBUG
}
