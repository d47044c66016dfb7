/*
 * Drives one chat conversation: it loads history from the IM SDK in pages of 20, sends messages,
 * and reacts to two observables. New messages from ConversationObservable go to the chat view when
 * they belong to this conversation. A ChatManager update clears the view and reloads the newest
 * page. start subscribes and loads the first page, and stop unsubscribes. redBagTip messages that
 * do not involve the current user are filtered out both on load and on arrival.
 */
package cn.galvivo.modules.im.presenter;

import android.util.Log;

import cn.galvivo.modules.im.listener.ChatInputListener;
import cn.galvivo.modules.im.model.bean.CustomMessage;
import cn.galvivo.modules.im.model.bean.Message;
import cn.galvivo.modules.im.util.MessageConverter;
import cn.galvivo.net.ApiClient;

import com.tencent.TIMConversation;
import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 聊天逻辑
 */
public class ChatPresenter implements Observer {

    private final int pageSize = 20;

    private ChatInputListener chatView;
    private TIMConversation conversation;
    /**
     * Guards loadMessages so that only one page request is in flight at a time; the flag is
     * cleared in both the success and the error callback.
     */
    private boolean isLoading = false;

    public ChatPresenter(ChatInputListener chatView, TIMConversation conversation) {
        this.chatView = chatView;
        this.conversation = conversation;
    }

    public void start() {
        ConversationObservable.getInstance().addObserver(this);
        ChatManager.getInstance().addObserver(this);
        loadMessages(null);
    }

    /**
     * Removes this presenter from both observables; until then they keep calling update.
     */
    public void stop() {
        ConversationObservable.getInstance().deleteObserver(this);
        ChatManager.getInstance().deleteObserver(this);
    }

    /**
     * 发送消息
     *
     * @param timMessage 消息
     */
    public void sendMessage(final TIMMessage timMessage) {
        // The message is announced to ConversationObservable at once, before the send completes,
        // and again with null on success. update treats a null payload as belonging to this
        // conversation, so it forwards null to the chat view and marks the conversation read.
        conversation.sendMessage(timMessage, new TIMValueCallBack<TIMMessage>() {//发送消息回调
            @Override
            public void onError(int code, String desc) {//发送消息失败
                chatView.onSendFailed(code, desc, timMessage);
            }

            @Override
            public void onSuccess(TIMMessage tIMMessage) {//发送消息成功
                onMessageSent(tIMMessage);
            }

            private void onMessageSent(TIMMessage msg) {
                // 通知会话列表更新
                ConversationObservable.getInstance().onNewMessage(null);
            }
        });
        // 通知会话列表有新消息
        ConversationObservable.getInstance().onNewMessage(timMessage);
    }

    /**
     * 发送在线消息
     *
     * @param timMessage 消息
     */
    public void sendOnlineMessage(final TIMMessage timMessage) {
        // Unlike sendMessage, nothing is announced to ConversationObservable here, and the success
        // callback does nothing.
        conversation.sendOnlineMessage(timMessage, new TIMValueCallBack<TIMMessage>() {//发送消息回调
            @Override
            public void onError(int code, String desc) {//发送消息失败
                chatView.onSendFailed(code, desc, timMessage);
            }

            @Override
            public void onSuccess(TIMMessage tIMMessage) {//发送消息成功
                onMessageSent(tIMMessage);
            }

            private void onMessageSent(TIMMessage msg) {
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof ConversationObservable) {//收到新消息
            // 有新消息推送过来
            // 判空
            TIMMessage msg = (TIMMessage) data;
            // && binds tighter than ||, so a null message also passes. It reaches onNewMessage as
            // null and still marks the conversation read.
            if (msg == null || msg.getConversation().getPeer().equals(conversation.getPeer())
                    && msg.getConversation().getType() == conversation.getType()) {//消息对应的会话是当前会话
                boolean shouldSkip = shouldSkip(msg);
                if (!shouldSkip) {
                    chatView.onNewMessage(msg);
                }
                // 设置当前会话已读
                markRead();
            }
        } else if (observable instanceof ChatManager) {
            // The view is cleared first so that the reloaded newest page replaces the history
            // shown; if a page is already loading, loadMessages returns without fetching.
            chatView.clearMessages();
            loadMessages(null);
        }
    }

    /**
     * 是否应该屏蔽消息，过滤红包
     */
    private boolean shouldSkip(TIMMessage msg){
        // A null message, or one whose converted form is not a CustomMessage, is never skipped.
        if (msg == null) return false;
        Message message = MessageConverter.convert(msg);
        // A redBagTip is kept only when the current user is its sender or receiver. When a
        // redBagTip is present the method returns here, so redBagTipPush is checked only when
        // redBagTip is null. For example, user 7 keeps a tip with send_user_id 3 and gain_user_id
        // 7, but a tip with 3 and 5 is skipped.
        if (message != null && message instanceof CustomMessage){
            if (ApiClient.getCurrentUserId()!= null ){
                CustomMessage customMessage = (CustomMessage) message;
                if (customMessage.redBagTip != null){
                    String uid = ApiClient.getCurrentUserId().toString();
                    return !(uid.equals(customMessage.redBagTip.send_user_id)||uid.equals(customMessage.redBagTip.gain_user_id));
                }
            }

            if (ApiClient.getCurrentUserId()!= null ){
                CustomMessage customMessage = (CustomMessage) message;
                if (customMessage.redBagTipPush != null){
                    String uid = ApiClient.getCurrentUserId().toString();
                    // A redBagTipPush is kept only for its receiver.
                    return !(uid.equals(customMessage.redBagTipPush.gain_user_id));
                }
            }

        }
        // With no logged-in user id, nothing is skipped.
        return false;
    }

    /**
     * 加载消息
     *
     * @param message 最后一条消息，用于键值拉取
     */
    public void loadMessages(TIMMessage message) {
        if (isLoading) {
            return;
        }
        isLoading = true;
        // A null message fetches the newest page of up to 20.
        conversation.getMessage(pageSize, message, new TIMValueCallBack<List<TIMMessage>>() {//获取消息回调
            @Override
            public void onError(int code, String desc) {//获取消息失败
                isLoading = false;
                Log.e("ChatPresenter", "get message error" + desc);
            }

            @Override
            public void onSuccess(List<TIMMessage> timMessages) {//获取消息成功
                onMessagesLoaded(timMessages);
            }

            private void onMessagesLoaded(List<TIMMessage> msgs) {
                isLoading = false;
                // 过滤红包相关的消息
                Iterator<TIMMessage> it = msgs.iterator();
                while (it.hasNext()){
                    TIMMessage msg = it.next();
                    if (shouldSkip(msg)){
                        it.remove();
                    }
                }

                chatView.onMessagesLoaded(msgs);
            }
        });
    }

    /**
     * 设置当前会话已读
     */
    public void markRead() {
        conversation.setReadMessage();
    }

}
