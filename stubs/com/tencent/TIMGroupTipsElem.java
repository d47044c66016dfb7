/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): a group tip: who joined, quit or was removed, sent by the group
 * itself to its members.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TIMGroupTipsElem extends TIMElem {
    private final TIMGroupTipsType tipsType;
    private final String opUser;
    private final List<String> userList;
    private final Map<String, TIMGroupMemberInfo> changedGroupMemberInfo = new LinkedHashMap<>();

    TIMGroupTipsElem(TIMGroupTipsType tipsType, String opUser, List<String> userList) {
        type = TIMElemType.GroupTips;
        this.tipsType = tipsType;
        this.opUser = opUser;
        this.userList = userList;
    }

    public TIMGroupTipsType getTipsType() {
        return tipsType;
    }

    public String getOpUser() {
        return opUser;
    }

    public List<String> getUserList() {
        return userList;
    }

    public Map<String, TIMGroupMemberInfo> getChangedGroupMemberInfo() {
        return changedGroupMemberInfo;
    }
}
