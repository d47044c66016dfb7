/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): the kinds of message element.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public enum TIMElemType {
    Invalid, Text, Image, Sound, Custom, Face, GroupTips, GroupSystem
}
