/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): the SDK instance of one user. getInstance() is the app's;
 * getInstanceById(id) gives another local user's own instance (that user logs in on it), so two users
 * of this process can chat. login takes any user id with a signature (the service that checks
 * signatures is not there). Conversations and history live in ImCloud, so a user finds them again
 * after the next login. The logging, report and push settings are only kept.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TIMManager {
    private static final TIMManager instance = new TIMManager();
    private static final Map<String, TIMManager> others = new LinkedHashMap<>();

    private volatile String loginUser;
    private final List<TIMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private TIMRefreshListener refreshListener;
    private TIMLogLevel logLevel = TIMLogLevel.DEBUG;
    private boolean logPrintEnabled = true;
    private boolean crashReport = true;
    private boolean beaconReport = true;
    private boolean friendshipStorage;
    private long friendshipFlags;
    private TIMOfflinePushToken offlinePushToken;

    public static TIMManager getInstance() {
        return instance;
    }

    /** The SDK instance of another local user. */
    public static synchronized TIMManager getInstanceById(String identifier) {
        return others.computeIfAbsent(identifier, id -> new TIMManager());
    }

    static synchronized List<TIMManager> sessionsOf(String user) {
        List<TIMManager> sessions = new ArrayList<>();
        if (user.equals(instance.loginUser)) {
            sessions.add(instance);
        }
        for (TIMManager other : others.values()) {
            if (user.equals(other.loginUser)) {
                sessions.add(other);
            }
        }
        return sessions;
    }

    static synchronized void logoutAll() {
        instance.loginUser = null;
        for (TIMManager other : others.values()) {
            other.loginUser = null;
        }
    }

    public void login(final String identifier, final String userSig, final TIMCallBack cb) {
        ImCloud.post(() -> {
            if (identifier == null || identifier.isEmpty() || userSig == null || userSig.isEmpty()) {
                cb.onError(6017, "identifier and userSig are needed");
                return;
            }
            loginUser = identifier;
            ImCloud.account(identifier);
            ImCloud.serve();
            cb.onSuccess();
            TIMRefreshListener listener = refreshListener;
            if (listener != null) {
                listener.onRefresh();
                listener.onRefreshConversation(getConversionList());
            }
        });
    }

    public void logout(final TIMCallBack cb) {
        ImCloud.post(() -> {
            loginUser = null;
            cb.onSuccess();
        });
    }

    /** The logged-in user's id, null when nobody is logged in. */
    public String getLoginUser() {
        return loginUser;
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        String me = loginUser;
        return me == null ? new TIMConversation(null, type, peer) : ImCloud.conversation(me, type, peer);
    }

    /** The conversations that hold messages. */
    public List<TIMConversation> getConversionList() {
        String me = loginUser;
        return me == null ? new ArrayList<>() : ImCloud.conversations(me);
    }

    public long getConversationCount() {
        return getConversionList().size();
    }

    public TIMConversation getConversationByIndex(long index) {
        List<TIMConversation> list = getConversionList();
        return index >= 0 && index < list.size() ? list.get((int) index) : null;
    }

    public boolean deleteConversationAndLocalMsgs(TIMConversationType type, String peer) {
        String me = loginUser;
        return me != null && ImCloud.deleteConversation(me, type, peer);
    }

    public void addMessageListener(TIMMessageListener listener) {
        messageListeners.add(listener);
    }

    public void removeMessageListener(TIMMessageListener listener) {
        messageListeners.remove(listener);
    }

    public void setRefreshListener(TIMRefreshListener listener) {
        refreshListener = listener;
    }

    void dispatch(final List<TIMMessage> msgs) {
        ImCloud.post(() -> {
            for (TIMMessageListener listener : messageListeners) {
                if (listener.onNewMessages(msgs)) {
                    break;
                }
            }
        });
    }

    public void disableCrashReport() {
        crashReport = false;
    }

    public void disableBeaconReport() {
        beaconReport = false;
    }

    public void setLogLevel(TIMLogLevel level) {
        logLevel = level;
    }

    public void setLogPrintEnable(boolean enable) {
        logPrintEnabled = enable;
    }

    public void enableFriendshipStorage(boolean enable) {
        friendshipStorage = enable;
    }

    public void initFriendshipSettings(long flags, List<String> customFields) {
        friendshipFlags = flags;
    }

    public void setOfflinePushToken(TIMOfflinePushToken token) {
        offlinePushToken = token;
    }
}
