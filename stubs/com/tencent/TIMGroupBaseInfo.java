/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): a group the logged-in user is in, with the user's own info in it.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public class TIMGroupBaseInfo {
    private final String groupId;
    private final TIMGroupSelfInfo selfInfo;

    TIMGroupBaseInfo(String groupId, TIMGroupSelfInfo selfInfo) {
        this.groupId = groupId;
        this.selfInfo = selfInfo;
    }

    public String getGroupId() {
        return groupId;
    }

    public TIMGroupSelfInfo getSelfInfo() {
        return selfInfo;
    }
}
