/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): the push token the app hands to IM for offline pushes (kept, never used).
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public class TIMOfflinePushToken {
    private long bussid;
    private String token;

    public void setBussid(long bussid) {
        this.bussid = bussid;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
