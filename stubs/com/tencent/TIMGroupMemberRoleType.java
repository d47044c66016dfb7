/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): the role of a group member.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public enum TIMGroupMemberRoleType {
    NotMember, Normal, Admin, Owner
}
