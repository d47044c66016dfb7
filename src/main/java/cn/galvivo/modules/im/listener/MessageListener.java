/*
 * Callback contract for IM events (loaded conversation lists, single incoming messages and refresh
 * requests), with a no-op adapter base class.
 */
package cn.galvivo.modules.im.listener;

import com.tencent.TIMConversation;
import com.tencent.TIMMessage;

import java.util.List;

public interface MessageListener {
    void onConversationsLoaded(List<TIMConversation> conversations);

    void onMessageReceived(TIMMessage message);

    void onRefresh();

    /**
     * Empty bodies for all three callbacks, so a subclass overrides only the ones it needs.
     */
    abstract class ListenerAdapter implements MessageListener {
        @Override
        public void onConversationsLoaded(List<TIMConversation> conversations) {
        }

        @Override
        public void onMessageReceived(TIMMessage message) {
        }

        @Override
        public void onRefresh() {
        }
    }
}
