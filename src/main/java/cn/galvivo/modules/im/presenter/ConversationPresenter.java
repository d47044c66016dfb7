package cn.galvivo.modules.im.presenter;

import cn.galvivo.modules.im.listener.MessageListener;
import cn.galvivo.util.EmptyCheckUtil;

import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 消息列表逻辑
 */
public class ConversationPresenter implements Observer {

    private MessageListener listener;

    /**
     * Registers itself with both observables as soon as it is constructed.
     */
    public ConversationPresenter(MessageListener listener) {
        ConversationObservable.getInstance().addObserver(this);
        ChatManager.getInstance().addObserver(this);
        this.listener = listener;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof ConversationObservable) {//收到获取最新消息通知，刷新会话列表
            TIMMessage msg = (TIMMessage) data;
            if (listener != null) {
                // msg may be null. It is null after a successful send and after a failed
                // per-conversation fetch.
                listener.onMessageReceived(msg);
            }
        } else if (observable instanceof ChatManager) {
            if (listener != null) {
                listener.onRefresh();
            }
        }
    }


    /**
     * 加载最近消息列表
     */
    public void loadConversations() {
        List<TIMConversation> conversationList = TIMManager.getInstance().getConversionList();//获取会话列表
        for (TIMConversation conversation : conversationList) {
            // Skips system conversations and ones with no local last message. They are still part
            // of the list passed to onConversationsLoaded.
            if (conversation.getType() == TIMConversationType.System || EmptyCheckUtil.isEmptyCollection(conversation.getLastMsgs(1))) {
                continue;
            }
            // Each fetch is asynchronous. onConversationsLoaded below does not wait for these
            // results.
            conversation.getMessage(1, null, new TIMValueCallBack<List<TIMMessage>>() {//获取消息回调
                @Override
                public void onError(int code, String desc) {//获取消息失败
                    if (listener != null) {
                        listener.onMessageReceived(null);
                    }
                }

                @Override
                public void onSuccess(List<TIMMessage> timMessages) {//获取消息成功
                    onMessagesLoaded(timMessages);
                }

                private void onMessagesLoaded(List<TIMMessage> msgs) {
                    if (msgs != null && msgs.size() > 0 && listener != null) {
                        listener.onMessageReceived(msgs.get(0));
                    }
                }
            });
        }

        if (listener != null) {
            listener.onConversationsLoaded(conversationList);
        }
    }

    /**
     * 删除会话
     *
     * @param type     会话类型
     * @param identify 会话id，群聊则为群id，c2c聊天则为对方id
     */
    public boolean deleteConversation(TIMConversationType type, String identify) {
        // Also deletes the local messages of that conversation. The result is the library's
        // success flag.
        return TIMManager.getInstance().deleteConversationAndLocalMsgs(type, identify);
    }

    /**
     * 获取未读消息总数
     */
    public int getUnreadCount() {
        int unreadCount = 0;
        // Returns 0 when no user is logged in.
        String id = TIMManager.getInstance().getLoginUser();
        if (id != null) {
            long count = TIMManager.getInstance().getConversationCount();
            for (long i = 0; i < count; ++i) {
                TIMConversation conversation = TIMManager.getInstance().getConversationByIndex(i);
                if (conversation.getType() == TIMConversationType.System) continue; // 跳过系统消息
                // Conversations whose peer contains "quiz" are left out of the count.
                if (conversation.getPeer() != null && conversation.getPeer().contains("quiz")) continue; // 屏蔽答题
                unreadCount += conversation.getUnreadMessageNum();
            }
        }

        return unreadCount;

    }
}
