/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): the result codes of a friendship (blacklist) operation.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public class TIMFriendStatus {
    public static final int TIM_FRIEND_STATUS_SUCC = 0;
}
