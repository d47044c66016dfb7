package cn.galvivo.modules.im.model.bean;

import cn.galvivo.modules.im.util.MessageConverter;
import cn.galvivo.util.EmptyCheckUtil;

import com.tencent.TIMConversation;
import com.tencent.TIMMessage;

import java.util.List;

/**
 * A one-to-one or group conversation. Its last message is the one last received while the list is
 * open, or else the newest one in the stored history.
 */
public class NomalConversation extends Conversation {

    private final TIMConversation conversation;
    private Message lastMessage;

    public NomalConversation(TIMConversation conversation) {
        this.conversation = conversation;
        type = conversation.getType();
        identify = conversation.getPeer();
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    private Message getLastMessage() {
        if (lastMessage == null) {
            List<TIMMessage> last = conversation.getLastMsgs(1);
            if (EmptyCheckUtil.hasCollectionItems(last)) {
                lastMessage = MessageConverter.convert(last.get(0));
            }
        }
        return lastMessage;
    }

    @Override
    public CharSequence getLastMessageSummary() {
        Message last = getLastMessage();
        return last == null ? "" : last.getSummary();
    }

    @Override
    public long getLastMessageTime() {
        Message last = getLastMessage();
        return last == null || last.getMessage() == null ? 0 : last.getMessage().timestamp();
    }

    @Override
    public long getUnreadNum() {
        return conversation.getUnreadMessageNum();
    }
}
