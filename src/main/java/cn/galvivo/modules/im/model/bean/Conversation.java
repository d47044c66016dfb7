package cn.galvivo.modules.im.model.bean;

import com.tencent.TIMConversationType;

/**
 * One entry of the conversation list: a peer (user or group) with its last message and unread count.
 * Entries sort newest last message first; two entries are the same conversation when peer and type
 * match.
 */
public abstract class Conversation implements Comparable<Conversation> {

    /** The peer's IM id (user id or group id). */
    protected String identify;
    protected TIMConversationType type;

    public String getIdentify() {
        return identify;
    }

    public TIMConversationType getType() {
        return type;
    }

    public abstract CharSequence getLastMessageSummary();

    /** Time of the last message in Unix seconds, 0 when there is none. */
    public abstract long getLastMessageTime();

    public abstract long getUnreadNum();

    @Override
    public int compareTo(Conversation another) {
        return Long.compare(another.getLastMessageTime(), getLastMessageTime());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Conversation)) {
            return false;
        }
        Conversation that = (Conversation) o;
        return identify != null && identify.equals(that.identify) && type == that.type;
    }

    @Override
    public int hashCode() {
        int result = identify != null ? identify.hashCode() : 0;
        return 31 * result + (type != null ? type.hashCode() : 0);
    }
}
