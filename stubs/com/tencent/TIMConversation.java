/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): one user's conversation with a peer (a user or a group): its message
 * history (kept in ImCloud, so it is there again after the next login) and unread count. sendMessage
 * stores the message and hands it to ImCloud, which gives it to the peer or the group's members.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    private final String owner;
    private final TIMConversationType type;
    private final String peer;
    /** Oldest first; guarded by ImCloud's lock. */
    final List<TIMMessage> messages = new ArrayList<>();
    long unread;

    TIMConversation(String owner, TIMConversationType type, String peer) {
        this.owner = owner;
        this.type = type;
        this.peer = peer;
    }

    String owner() {
        return owner;
    }

    public TIMConversationType getType() {
        return type;
    }

    public String getPeer() {
        return peer;
    }

    public long getUnreadMessageNum() {
        synchronized (ImCloud.class) {
            return unread;
        }
    }

    /** The newest messages, newest first. */
    public List<TIMMessage> getLastMsgs(long count) {
        synchronized (ImCloud.class) {
            return older(messages.size(), (int) Math.min(count, Integer.MAX_VALUE));
        }
    }

    /**
     * Up to count messages before lastMsg (or the newest when it is null), newest first.
     */
    public void getMessage(final int count, final TIMMessage lastMsg, final TIMValueCallBack<List<TIMMessage>> cb) {
        ImCloud.post(() -> {
            List<TIMMessage> page;
            synchronized (ImCloud.class) {
                int end = messages.size();
                if (lastMsg != null) {
                    for (int i = 0; i < messages.size(); i++) {
                        if (messages.get(i).uniqueId == lastMsg.uniqueId) {
                            end = i;
                            break;
                        }
                    }
                }
                page = older(end, count);
            }
            cb.onSuccess(page);
        });
    }

    private List<TIMMessage> older(int end, int count) {
        List<TIMMessage> page = new ArrayList<>();
        for (int i = end - 1; i >= 0 && page.size() < count; i--) {
            page.add(messages.get(i));
        }
        return page;
    }

    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        send(msg, cb, false);
    }

    /** Sends without storing: only a peer that is logged in now gets it (e.g. "typing"). */
    public void sendOnlineMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        send(msg, cb, true);
    }

    private void send(final TIMMessage msg, final TIMValueCallBack<TIMMessage> cb, final boolean online) {
        if (owner == null) {
            ImCloud.post(() -> cb.onError(6014, "not logged in"));
            return;
        }
        synchronized (ImCloud.class) {
            msg.sender = owner;
            msg.self = true;
            msg.conversation = this;
            msg.status = TIMMessageStatus.Sending;
            msg.timestamp = System.currentTimeMillis() / 1000;
            if (!online && !messages.contains(msg)) {
                messages.add(msg);
            }
        }
        ImCloud.post(() -> {
            ImCloud.Failure failure = ImCloud.route(this, msg, online);
            if (failure == null) {
                msg.status = TIMMessageStatus.SendSucc;
                cb.onSuccess(msg);
            } else {
                msg.status = TIMMessageStatus.SendFail;
                cb.onError(failure.code, failure.getMessage());
            }
        });
    }

    public void setReadMessage() {
        synchronized (ImCloud.class) {
            unread = 0;
        }
    }

    /** Marks read up to and with msg: only later messages from others stay unread. */
    public void setReadMessage(TIMMessage msg) {
        if (msg == null) {
            setReadMessage();
            return;
        }
        synchronized (ImCloud.class) {
            long left = 0;
            for (int i = messages.size() - 1; i >= 0 && messages.get(i).uniqueId != msg.uniqueId; i--) {
                if (!messages.get(i).self) {
                    left++;
                }
            }
            unread = Math.min(unread, left);
        }
    }

    boolean removeLocal(TIMMessage msg) {
        synchronized (ImCloud.class) {
            return messages.remove(msg);
        }
    }
}
