/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): the states of a message.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public enum TIMMessageStatus {
    Sending, SendSucc, SendFail, HasDeleted
}
