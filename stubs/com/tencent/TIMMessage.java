/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): a message: its elements, sender, time (Unix seconds), conversation and
 * state. A new message belongs to the logged-in user; the copy a recipient gets has isSelf() false.
 * The custom int is a local mark that is not sent.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    final List<TIMElem> elems = new ArrayList<>();
    final long uniqueId;
    String sender;
    boolean self = true;
    long timestamp;
    TIMConversation conversation;
    TIMMessageStatus status = TIMMessageStatus.Sending;
    private int customInt;

    public TIMMessage() {
        uniqueId = ImCloud.nextSeq();
        timestamp = System.currentTimeMillis() / 1000;
    }

    private TIMMessage(long uniqueId) {
        this.uniqueId = uniqueId;
    }

    /** The copy of a sent message that a recipient keeps in its own conversation. */
    TIMMessage receivedAs(TIMConversation conversation, boolean self) {
        TIMMessage copy = new TIMMessage(uniqueId);
        copy.elems.addAll(elems);
        copy.sender = sender;
        copy.self = self;
        copy.timestamp = timestamp;
        copy.conversation = conversation;
        copy.status = TIMMessageStatus.SendSucc;
        return copy;
    }

    public int addElement(TIMElem elem) {
        if (elem == null) {
            return 1;
        }
        elems.add(elem);
        return 0;
    }

    public TIMElem getElement(int i) {
        return i >= 0 && i < elems.size() ? elems.get(i) : null;
    }

    public int getElementCount() {
        return elems.size();
    }

    /** Takes the elements of another message, e.g. to forward it. */
    public boolean copyFrom(TIMMessage other) {
        if (other == null) {
            return false;
        }
        elems.clear();
        elems.addAll(other.elems);
        return true;
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    public String getSender() {
        return sender;
    }

    public TIMUserProfile getSenderProfile() {
        return sender == null ? null : ImCloud.profile(sender);
    }

    /** The sender's member info when the message is in a group, else null. */
    public TIMGroupMemberInfo getSenderGroupMemberProfile() {
        if (sender == null || conversation == null || conversation.getType() != TIMConversationType.Group) {
            return null;
        }
        return ImCloud.memberInfo(conversation.getPeer(), sender);
    }

    public boolean isSelf() {
        return self;
    }

    public long timestamp() {
        return timestamp;
    }

    public TIMMessageStatus status() {
        return status;
    }

    public String getMsgId() {
        return String.valueOf(uniqueId);
    }

    public long getMsgUniqueId() {
        return uniqueId;
    }

    public int getCustomInt() {
        return customInt;
    }

    public void setCustomInt(int customInt) {
        this.customInt = customInt;
    }

    /** Deletes the message from the local history of its conversation. */
    public boolean remove() {
        boolean removed = conversation != null && conversation.removeLocal(this);
        if (removed) {
            status = TIMMessageStatus.HasDeleted;
        }
        return removed;
    }
}
