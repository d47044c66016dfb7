/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): one member of a group: the user, the name card in the group, the role
 * and how the member takes the group's messages.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public class TIMGroupMemberInfo {
    private final String user;
    TIMGroupMemberRoleType role;
    TIMGroupReceiveMessageOpt recvOpt = TIMGroupReceiveMessageOpt.ReceiveAndNotify;
    String nameCard = "";

    TIMGroupMemberInfo(String user, TIMGroupMemberRoleType role) {
        this.user = user;
        this.role = role;
    }

    public String getUser() {
        return user;
    }

    public String getNameCard() {
        return nameCard;
    }

    public TIMGroupMemberRoleType getRole() {
        return role;
    }
}
