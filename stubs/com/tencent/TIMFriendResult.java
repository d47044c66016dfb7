/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): the result of a blacklist operation for one user.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public class TIMFriendResult {
    private final String identifier;
    private final int status;

    TIMFriendResult(String identifier, int status) {
        this.identifier = identifier;
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
