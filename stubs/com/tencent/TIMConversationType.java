/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): the kinds of conversation.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public enum TIMConversationType {
    Invalid, C2C, Group, System
}
