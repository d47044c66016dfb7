package cn.galvivo.modules.im.util;

import cn.galvivo.modules.im.presenter.ChatManager;
import cn.galvivo.modules.im.presenter.ConversationObservable;

import com.tencent.TIMConversation;
import com.tencent.TIMManager;
import com.tencent.TIMRefreshListener;

import java.util.List;

/**
 * Joins the IM SDK to the app while the conversation list listens: new messages go to
 * ConversationObservable, and a sync of the conversations (after a login) to ChatManager, which
 * makes the list and open chats load again. release() undoes it.
 */
public class ImManager implements TIMRefreshListener {

    private static ImManager instance;

    private ImManager() {
        ConversationObservable.getInstance();
        TIMManager.getInstance().setRefreshListener(this);
    }

    public static synchronized ImManager getInstance() {
        if (instance == null) {
            instance = new ImManager();
        }
        return instance;
    }

    public void release() {
        synchronized (ImManager.class) {
            TIMManager.getInstance().setRefreshListener(null);
            instance = null;
        }
    }

    @Override
    public void onRefresh() {
        ChatManager.getInstance().onRefresh();
    }

    @Override
    public void onRefreshConversation(List<TIMConversation> conversations) {
        ChatManager.getInstance().onRefresh();
    }
}
