/*
 * Stand-in for the Tencent IM service, the side the SDK talks to (not an SDK class): the accounts
 * (every IM id is an account, with an empty profile until its user sets one), their blacklists and
 * conversations, and the groups with their members, all in memory in this process; nothing leaves
 * the machine. TIMConversation.sendMessage hands a message to route(), which gives a copy to the
 * C2C peer or to each group member (refused when the peer blacklisted the sender, the group does
 * not exist or the sender is not in it); a recipient that is logged in (TIMManager) gets it through
 * its TIMMessageListeners on the main thread. Joining and leaving a group sends the members a group
 * tip. The public static methods are what the app's own server does through Tencent's server API
 * (make a group, add or remove a member, send a message as some user); the API server stand-in
 * reaches them through cn.galvivo.stub.server.ImAdmin, for which this class registers itself (again
 * at each login and reset, so the server reaches the cloud of the app that runs now). Callbacks of
 * the SDK stand-ins run on the main thread, as the SDK's do.
 */
package com.tencent;

import android.os.Handler;
import android.os.Looper;

import cn.galvivo.stub.server.ImAdmin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

public final class ImCloud {

    private static final AtomicLong seq = new AtomicLong(1);
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Group> groups = new LinkedHashMap<>();

    private static final ImAdmin.Api ADMIN = new ImAdmin.Api() {
        @Override
        public void createGroup(String groupId, String type, String name, String owner) {
            ImCloud.createGroup(groupId, type, name, owner);
        }

        @Override
        public void addGroupMember(String groupId, String user, boolean admin) {
            ImCloud.addGroupMember(groupId, user, admin);
        }

        @Override
        public void removeGroupMember(String groupId, String user) {
            ImCloud.removeGroupMember(groupId, user);
        }

        @Override
        public void sendCustomMessage(String from, String type, String to, byte[] data, String desc) {
            TIMCustomElem elem = new TIMCustomElem();
            elem.setData(data);
            elem.setDesc(desc);
            TIMMessage msg = new TIMMessage();
            msg.addElement(elem);
            ImCloud.sendMessage(from, TIMConversationType.valueOf(type), to, msg);
        }
    };

    static {
        ImAdmin.register(ADMIN);
    }

    /** Makes this cloud the one the app's server stand-in reaches. */
    static void serve() {
        ImAdmin.register(ADMIN);
    }

    private ImCloud() {
    }

    static final class Account {
        final TIMUserProfile profile;
        final Map<String, TIMConversation> conversations = new LinkedHashMap<>();
        final Set<String> blacklist = new LinkedHashSet<>();

        Account(String id) {
            profile = new TIMUserProfile(id);
        }
    }

    static final class Group {
        final String id;
        final String type;
        final String name;
        final Map<String, TIMGroupMemberInfo> members = new LinkedHashMap<>();

        Group(String id, String type, String name) {
            this.id = id;
            this.type = type;
            this.name = name;
        }
    }

    /** A refusal of the service, with the SDK's error code. */
    static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    static long nextSeq() {
        return seq.getAndIncrement();
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    static synchronized Account account(String id) {
        return accounts.computeIfAbsent(id, Account::new);
    }

    static synchronized TIMUserProfile profile(String id) {
        return account(id).profile.copy();
    }

    static synchronized TIMConversation conversation(String owner, TIMConversationType type, String peer) {
        return account(owner).conversations.computeIfAbsent(type + "/" + peer, k -> new TIMConversation(owner, type, peer));
    }

    /** The owner's conversations that hold messages. */
    static synchronized List<TIMConversation> conversations(String owner) {
        List<TIMConversation> list = new ArrayList<>();
        for (TIMConversation conversation : account(owner).conversations.values()) {
            if (!conversation.messages.isEmpty()) {
                list.add(conversation);
            }
        }
        return list;
    }

    static synchronized boolean deleteConversation(String owner, TIMConversationType type, String peer) {
        TIMConversation removed = account(owner).conversations.remove(type + "/" + peer);
        return removed != null;
    }

    static synchronized Group group(String id) {
        Group group = groups.get(id);
        if (group == null) {
            throw new Failure(10010, "group does not exist: " + id);
        }
        return group;
    }

    static synchronized List<Group> groupsOf(String user) {
        List<Group> list = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.members.containsKey(user)) {
                list.add(group);
            }
        }
        return list;
    }

    static synchronized TIMGroupMemberInfo member(String groupId, String user) {
        TIMGroupMemberInfo member = group(groupId).members.get(user);
        if (member == null) {
            throw new Failure(10007, "not a member of group " + groupId);
        }
        return member;
    }

    static synchronized TIMGroupMemberInfo memberInfo(String groupId, String user) {
        Group group = groups.get(groupId);
        TIMGroupMemberInfo member = group == null ? null : group.members.get(user);
        return member != null ? member : new TIMGroupMemberInfo(user, TIMGroupMemberRoleType.NotMember);
    }

    /** Runs op for the manager's logged-in user on the main thread and answers cb with its value. */
    static <T> void answer(TIMManager manager, TIMValueCallBack<T> cb, Function<String, T> op) {
        post(() -> {
            T value;
            try {
                value = run(manager, op);
            } catch (Failure failure) {
                cb.onError(failure.code, failure.getMessage());
                return;
            }
            cb.onSuccess(value);
        });
    }

    static void answer(TIMManager manager, TIMCallBack cb, Consumer<String> op) {
        post(() -> {
            try {
                run(manager, me -> {
                    op.accept(me);
                    return null;
                });
            } catch (Failure failure) {
                cb.onError(failure.code, failure.getMessage());
                return;
            }
            cb.onSuccess();
        });
    }

    private static <T> T run(TIMManager manager, Function<String, T> op) {
        String me = manager.getLoginUser();
        if (me == null) {
            throw new Failure(6014, "not logged in");
        }
        synchronized (ImCloud.class) {
            return op.apply(me);
        }
    }

    /**
     * Gives a message sent in the conversation to its recipients; null when it went through.
     * An online message is not stored and only reaches recipients that are logged in.
     */
    static synchronized Failure route(TIMConversation from, TIMMessage msg, boolean online) {
        String sender = from.owner();
        try {
            if (from.getType() == TIMConversationType.C2C) {
                if (account(from.getPeer()).blacklist.contains(sender)) {
                    throw new Failure(20007, "the peer blacklisted the sender");
                }
                deliver(from.getPeer(), TIMConversationType.C2C, sender, msg, online);
            } else if (from.getType() == TIMConversationType.Group) {
                Group group = group(from.getPeer());
                member(group.id, sender);
                for (TIMGroupMemberInfo member : group.members.values()) {
                    if (!member.getUser().equals(sender) && member.recvOpt != TIMGroupReceiveMessageOpt.NotReceive) {
                        deliver(member.getUser(), TIMConversationType.Group, group.id, msg, online);
                    }
                }
            } else {
                throw new Failure(6004, "cannot send in a " + from.getType() + " conversation");
            }
        } catch (Failure failure) {
            return failure;
        }
        return null;
    }

    private static void deliver(String user, TIMConversationType type, String peer, TIMMessage msg, boolean online) {
        List<TIMManager> sessions = TIMManager.sessionsOf(user);
        if (online && sessions.isEmpty()) {
            return;
        }
        TIMConversation conversation = conversation(user, type, peer);
        boolean self = user.equals(msg.sender);
        TIMMessage copy = msg.receivedAs(conversation, self);
        if (!online) {
            conversation.messages.add(copy);
            if (!self) {
                conversation.unread++;
            }
        }
        for (TIMManager session : sessions) {
            session.dispatch(Collections.singletonList(copy));
        }
    }

    private static void tip(Group group, TIMGroupTipsType type, String user) {
        TIMGroupTipsElem elem = new TIMGroupTipsElem(type, user, Collections.singletonList(user));
        TIMGroupMemberInfo member = group.members.get(user);
        if (member != null) {
            elem.getChangedGroupMemberInfo().put(user, member);
        }
        TIMMessage msg = new TIMMessage();
        msg.addElement(elem);
        msg.sender = user;
        for (TIMGroupMemberInfo each : new ArrayList<>(group.members.values())) {
            deliver(each.getUser(), TIMConversationType.Group, group.id, msg, false);
        }
    }

    static synchronized void join(Group group, String user, TIMGroupMemberRoleType role) {
        if (group.members.containsKey(user)) {
            throw new Failure(10013, "already a member of group " + group.id);
        }
        group.members.put(user, new TIMGroupMemberInfo(user, role));
        tip(group, TIMGroupTipsType.Join, user);
    }

    static synchronized void leave(Group group, String user, TIMGroupTipsType type) {
        if (group.members.remove(user) == null) {
            throw new Failure(10007, "not a member of group " + group.id);
        }
        tip(group, type, user);
    }

    static synchronized Group newGroup(String groupId, String type, String name) {
        if (groups.containsKey(groupId)) {
            throw new Failure(10021, "group id in use: " + groupId);
        }
        Group group = new Group(groupId, type, name);
        groups.put(groupId, group);
        return group;
    }

    static synchronized void removeGroup(String groupId) {
        groups.remove(groupId);
    }

    // What the app's server does through Tencent's server API.

    /** Makes a group owned by owner; false when the id is taken. */
    public static synchronized boolean createGroup(String groupId, String type, String name, String owner) {
        try {
            join(newGroup(groupId, type, name), owner, TIMGroupMemberRoleType.Owner);
            return true;
        } catch (Failure failure) {
            return false;
        }
    }

    /** Adds a member (an admin when admin is true); false when there is no such group or the user is in it. */
    public static synchronized boolean addGroupMember(String groupId, String user, boolean admin) {
        try {
            join(group(groupId), user, admin ? TIMGroupMemberRoleType.Admin : TIMGroupMemberRoleType.Normal);
            return true;
        } catch (Failure failure) {
            return false;
        }
    }

    /** Removes a member (kicks); false when there is no such group or member. */
    public static synchronized boolean removeGroupMember(String groupId, String user) {
        try {
            leave(group(groupId), user, TIMGroupTipsType.Kick);
            return true;
        } catch (Failure failure) {
            return false;
        }
    }

    /**
     * Sends msg as user from to a C2C peer or a group, as the service's send API does; it is kept in
     * the sender's history too and reaches the sender's logged-in devices. Returns the SDK error code, 0 when it went through.
     */
    public static synchronized int sendMessage(String from, TIMConversationType type, String to, TIMMessage msg) {
        TIMConversation conversation = conversation(from, type, to);
        msg.sender = from;
        msg.conversation = conversation;
        conversation.messages.add(msg);
        Failure failure = route(conversation, msg, false);
        msg.status = failure == null ? TIMMessageStatus.SendSucc : TIMMessageStatus.SendFail;
        if (failure == null) {
            // the sender's own devices get it too, as the service syncs them
            for (TIMManager session : TIMManager.sessionsOf(from)) {
                session.dispatch(Collections.singletonList(msg));
            }
        }
        return failure == null ? 0 : failure.code;
    }

    /** Forgets all accounts, groups and messages and logs every user out (between tests). */
    public static synchronized void reset() {
        accounts.clear();
        groups.clear();
        TIMManager.logoutAll();
        serve();
    }
}
