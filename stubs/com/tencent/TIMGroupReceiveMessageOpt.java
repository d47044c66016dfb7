/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): how a member takes the messages of a group: NotReceive gets none.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public enum TIMGroupReceiveMessageOpt {
    ReceiveAndNotify, NotReceive, ReceiveNotNotify
}
