/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): the gender in a user profile.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public enum TIMFriendGenderType {
    Unknow, Male, Female;

    /** 0 unknown, 1 male, 2 female. */
    public long getValue() {
        return ordinal();
    }
}
