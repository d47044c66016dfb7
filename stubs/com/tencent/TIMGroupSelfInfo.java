/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): the logged-in user's own role and message option in a group.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public class TIMGroupSelfInfo {
    private final TIMGroupMemberRoleType role;
    private final TIMGroupReceiveMessageOpt recvMsgOption;

    TIMGroupSelfInfo(TIMGroupMemberInfo member) {
        role = member.role;
        recvMsgOption = member.recvOpt;
    }

    public TIMGroupMemberRoleType getRole() {
        return role;
    }

    public TIMGroupReceiveMessageOpt getRecvMsgOption() {
        return recvMsgOption;
    }
}
