package cn.galvivo.modules.im.presenter;

import java.util.Observable;

/**
 * Tells the chat screens and the conversation list to load their messages again, e.g. after the
 * IM SDK synced the conversations or a chat was left.
 */
public class ChatManager extends Observable {

    private static ChatManager instance;

    private ChatManager() {
    }

    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    public void onRefresh() {
        setChanged();
        notifyObservers();
    }
}
