/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): the group operations of one user's SDK instance (getInstance() for
 * the app's user, getInstanceById for another local user). Groups live in ImCloud: a group made here
 * has the user as owner; applying to join adds the user at once (except to a Private group, which
 * takes members only by invitation).
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMGroupManager {
    private static final TIMGroupManager instance = new TIMGroupManager(TIMManager.getInstance());

    private final TIMManager manager;

    private TIMGroupManager(TIMManager manager) {
        this.manager = manager;
    }

    public static TIMGroupManager getInstance() {
        return instance;
    }

    public static TIMGroupManager getInstanceById(String identifier) {
        return new TIMGroupManager(TIMManager.getInstanceById(identifier));
    }

    public void createGroup(String type, List<String> members, String name, String groupId, TIMValueCallBack<String> cb) {
        ImCloud.answer(manager, cb, me -> {
            String id = groupId != null && !groupId.isEmpty() ? groupId : "@TGS#" + ImCloud.nextSeq();
            ImCloud.Group group = ImCloud.newGroup(id, type, name);
            ImCloud.join(group, me, TIMGroupMemberRoleType.Owner);
            for (String member : members) {
                if (!group.members.containsKey(member)) {
                    ImCloud.join(group, member, TIMGroupMemberRoleType.Normal);
                }
            }
            return id;
        });
    }

    public void applyJoinGroup(String groupId, String reason, TIMCallBack cb) {
        ImCloud.answer(manager, cb, me -> {
            ImCloud.Group group = ImCloud.group(groupId);
            if ("Private".equals(group.type)) {
                throw new ImCloud.Failure(10014, "a Private group takes members by invitation only");
            }
            ImCloud.join(group, me, TIMGroupMemberRoleType.Normal);
        });
    }

    public void quitGroup(String groupId, TIMCallBack cb) {
        ImCloud.answer(manager, cb, me -> {
            ImCloud.Group group = ImCloud.group(groupId);
            if (ImCloud.member(groupId, me).getRole() == TIMGroupMemberRoleType.Owner && !"AVChatRoom".equals(group.type)) {
                throw new ImCloud.Failure(10009, "the owner cannot quit the group");
            }
            ImCloud.leave(group, me, TIMGroupTipsType.Quit);
        });
    }

    public void deleteGroup(String groupId, TIMCallBack cb) {
        ImCloud.answer(manager, cb, me -> {
            if (ImCloud.member(groupId, me).getRole() != TIMGroupMemberRoleType.Owner) {
                throw new ImCloud.Failure(10004, "only the owner can delete the group");
            }
            ImCloud.removeGroup(groupId);
        });
    }

    /** The details of those of the groups that exist. */
    public void getGroupDetailInfo(List<String> groupIds, TIMValueCallBack<List<TIMGroupDetailInfo>> cb) {
        ImCloud.answer(manager, cb, me -> {
            List<TIMGroupDetailInfo> list = new ArrayList<>();
            for (String id : groupIds) {
                try {
                    ImCloud.Group group = ImCloud.group(id);
                    list.add(new TIMGroupDetailInfo(group.id, group.name, group.type, ""));
                } catch (ImCloud.Failure ignored) {
                    // a group that does not exist is left out
                }
            }
            return list;
        });
    }

    /** The groups the user is in. */
    public void getGroupList(TIMValueCallBack<List<TIMGroupBaseInfo>> cb) {
        ImCloud.answer(manager, cb, me -> {
            List<TIMGroupBaseInfo> list = new ArrayList<>();
            for (ImCloud.Group group : ImCloud.groupsOf(me)) {
                list.add(new TIMGroupBaseInfo(group.id, new TIMGroupSelfInfo(group.members.get(me))));
            }
            return list;
        });
    }

    public void getGroupMembers(String groupId, TIMValueCallBack<List<TIMGroupMemberInfo>> cb) {
        ImCloud.answer(manager, cb, me -> new ArrayList<>(ImCloud.group(groupId).members.values()));
    }

    public void getSelfInfo(String groupId, TIMValueCallBack<TIMGroupSelfInfo> cb) {
        ImCloud.answer(manager, cb, me -> new TIMGroupSelfInfo(ImCloud.member(groupId, me)));
    }

    public void modifyReceiveMessageOpt(String groupId, TIMGroupReceiveMessageOpt opt, TIMCallBack cb) {
        ImCloud.answer(manager, cb, me -> {
            ImCloud.member(groupId, me).recvOpt = opt;
        });
    }
}
