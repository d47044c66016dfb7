/*
 * Sends a prepared TIMMessage to a group conversation and forwards the SDK result to an optional
 * callback, passing the sent message on success.
 */
package cn.galvivo.modules.qiniu.im;

import cn.galvivo.modules.qiniu.callback.ResultCallback;

import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;

/**腾讯IM消息发送*/

public class MessageSender {

    /**
     * @param callback onSuccess参数为已发送的消息
     */
    public void sendGroupMessage(final String groupId, TIMMessage message, final ResultCallback<TIMMessage> callback) {

        // The conversation is looked up by group id on each call; nothing is cached here.
        TIMConversation conversation =
                TIMManager.getInstance().getConversation(
                        TIMConversationType.Group,
                        groupId);
        conversation.sendMessage(message, new TIMValueCallBack() {
            @Override
            public void onSuccess(Object msg) {
                handleSuccess(((TIMMessage) msg));
            }

            @Override
            public void onError(int code, String desc) {
                // Errors are forwarded once with no retry, unlike the group operations.
                if(callback != null) callback.onError(code, desc);
            }

            public void handleSuccess(TIMMessage msg) {
                if(callback!= null) callback.onSuccess(msg);
            }

        });
    }
}
