package cn.galvivo.modules.im.presenter;

import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;

import java.util.List;
import java.util.Observable;

/**
 * Tells the chat screens and the conversation list about each new message: the ones the IM SDK
 * receives for the logged-in user and the ones this app sends. Observers get the TIMMessage, or
 * null when the list only needs a redraw.
 */
public class ConversationObservable extends Observable implements TIMMessageListener {

    private static ConversationObservable instance;

    private ConversationObservable() {
    }

    public static synchronized ConversationObservable getInstance() {
        if (instance == null) {
            instance = new ConversationObservable();
            TIMManager.getInstance().addMessageListener(instance);
        }
        return instance;
    }

    @Override
    public boolean onNewMessages(List<TIMMessage> list) {
        for (TIMMessage message : list) {
            onNewMessage(message);
        }
        return false;
    }

    public void onNewMessage(TIMMessage message) {
        setChanged();
        notifyObservers(message);
    }
}
