/*
 * Shows IM conversations in a ListView and opens a chat on tap or offers deletion on long press.
 * The constructor binds a ConversationAdapter to the conversations list and calls
 * reloadConversations, which starts LoginPresenter.login. onReady then starts a
 * ConversationPresenter that loads conversations into onConversationsLoaded, and onMessageReceived
 * merges each incoming message into the same list. The conversations, c2cPeers and groupPeers
 * lists are shared state between these callbacks and the adapter. Message arrivals and deletions
 * call moveOfficialToTop before notifyDataSetChanged, so one conversation with a fixed identifier
 * is placed first.
 */
package cn.galvivo.modules.im.ui.views;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.modules.av.callback.LiveEventListener;
import cn.galvivo.modules.av.presenter.LoginPresenter;
import cn.galvivo.modules.im.model.bean.Conversation;
import cn.galvivo.modules.im.model.bean.CustomMessage;
import cn.galvivo.modules.im.model.bean.Message;
import cn.galvivo.modules.im.model.bean.NomalConversation;
import cn.galvivo.modules.im.listener.MessageListener;
import cn.galvivo.modules.im.presenter.ConversationPresenter;
import cn.galvivo.modules.im.ui.adapter.ConversationAdapter;
import cn.galvivo.modules.im.util.ImManager;
import cn.galvivo.modules.im.util.MessageConverter;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.dialog.CenterPopDialog;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.net.ServerApi;

import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 会话界面逻辑
 */
public class ConversationListController implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        LiveEventListener, MessageListener {
    private Activity activity;
    private ListView listView;
    private ListCallback callback;

    /**
     * Handed to the adapter at construction and edited in place afterwards; changes appear on
     * screen only after notifyDataSetChanged.
     */
    private List<Conversation> conversations = new LinkedList<>();
    private ConversationAdapter adapter;

    /**
     * Set once startListening has created the ConversationPresenter. onReady checks it so loading
     * starts only once, refresh clears it when no IM user is logged in, and destroy releases
     * ImManager only while it is set.
     */
    private boolean listening;

    /**
     * Peers whose profiles or group details were already requested; onMessageReceived checks them
     * so details are fetched only for new peers, and refreshAdapter hands both lists to
     * loadProfiles.
     */
    private List<String> c2cPeers = new ArrayList<>();
    private List<String> groupPeers = new ArrayList<>();
    private ChatOpener actionHandler;


    /**
     * Optional hooks: onLoadStart fires when a reload begins, onLoadEnd when onReady or onResult
     * arrives.
     */
    public interface ListCallback {
        void onLoadStart();

        void onLoadEnd();
    }

    private LoginPresenter presenter;
    /**
     * Null until onReady runs startListening; both delete paths go through it.
     */
    private ConversationPresenter conversationStore;

    public ConversationListController(Activity activity, ListView listView) {
        this(activity, listView, null);
    }

    public ConversationListController(Activity activity, ListView listView, ListCallback callback) {
        this.activity = activity;
        this.listView = listView;
        this.callback = callback;

        adapter = new ConversationAdapter(activity, R.layout.item_conversation_new, conversations);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);
        presenter = new LoginPresenter(activity, this);

        // Starts login at once, so the list begins loading without any further call from the
        // owner.
        reloadConversations();

    }


    /**
     * With no IM user logged in, the list is emptied and listening is cleared, so the next onReady
     * builds a fresh ConversationPresenter. Separately, if ServerApi reports a login, the whole
     * login and load cycle runs again.
     */
    public void refresh() {
        if (TIMManager.getInstance().getLoginUser() == null) {
            listening = false;

            if (EmptyCheckUtil.isNotEmpty(conversations)) {
                conversations.clear();
                moveOfficialToTop();
                adapter.notifyDataSetChanged();

            }
        }
        if (ServerApi.isLoggedIn()) {
            reloadConversations();
        }
    }

    public void reloadConversations() {
        if (callback != null) {
            callback.onLoadStart();
        }
        presenter.login();
    }

    /**
     * Must run after login succeeds; it is only reached from onReady.
     */
    private void startListening() {
        conversationStore = new ConversationPresenter(this);
        conversationStore.loadConversations();
        listening = true;
    }


    /**
     * Rebuilds the list from scratch: C2C conversations are always kept, group ones only when
     * filtered by peer name, and all other types are dropped.
     */
    @Override
    public void onConversationsLoaded(List<TIMConversation> conversations) {
        this.conversations.clear();
        for (TIMConversation timConversation : conversations) {
            switch (timConversation.getType()) {
                case C2C:
                    NomalConversation c2CConversation = new NomalConversation(timConversation);
                    this.conversations.add(c2CConversation);
                    c2cPeers.add(timConversation.getPeer());
                    break;
                case Group:
                    // Example: Group peers "post_1" and "room_2" give one entry for "post_1";
                    // "room_2" is skipped.
                    if (timConversation.getPeer().contains("post") || timConversation.getPeer().contains("group")) {
                        NomalConversation groupConversation = new NomalConversation(timConversation);
                        this.conversations.add(groupConversation);
                        groupPeers.add(timConversation.getPeer());
                    } else {
                        continue;
                    }
                    break;
                default:
                    break;
            }
        }
        // The list is not sorted or re-pinned here; only the collected peers are passed on to the
        // adapter.
        refreshAdapter();
    }

    /**
     * Merges one new message into the list, or only re-pins and redraws when the message is null.
     */
    @Override
    public void onMessageReceived(TIMMessage message) {
        if (message == null) {
            moveOfficialToTop();
            adapter.notifyDataSetChanged();
            return;
        }
        Message tmpMsg = MessageConverter.convert(message);

        if (tmpMsg instanceof CustomMessage) {
            CustomMessage customMessage = (CustomMessage) tmpMsg;
            // Custom messages other than the COLORV type are ignored and change nothing in the
            // list.
            if (!CustomMessage.Type.COLORV.equals(customMessage.getType())) return;
        }

        TIMConversation conversation = message.getConversation();
        if (conversation.getType().equals(TIMConversationType.System) || conversation.getType().equals(TIMConversationType.Invalid)) {
            return;
        }
        // A group peer seen for the first time gets a one-off details load, but only if its name
        // passes the same "post"/"group" filter.
        if (conversation.getType().equals(TIMConversationType.Group) && !groupPeers.contains(conversation.getPeer())) {
            if (conversation.getPeer().contains("post") || conversation.getPeer().contains("group")) {
                groupPeers.add(conversation.getPeer());
                List<String> list = new ArrayList<>();
                list.add(conversation.getPeer());
                adapter.loadGroupDetails(list);
            }
        }

        NomalConversation nomalConversation = new NomalConversation(conversation);

        String identify = nomalConversation.getIdentify();

        if (EmptyCheckUtil.isNotEmpty(identify)) {

            // Same one-off pattern for C2C peers, here loading a user profile.
            if (!c2cPeers.contains(identify) && TIMConversationType.C2C.equals(nomalConversation.getType())) {
                c2cPeers.add(identify);
                List<String> list = new ArrayList<>();
                list.add(identify);
                adapter.loadUserProfiles(list);
            }


        }

        // If an equal conversation is already listed, that existing object is reused and taken out
        // so it can be re-added with the new last message; the break removes at most one match.
        for (Iterator<Conversation> iterator = conversations.iterator(); iterator.hasNext(); ) {
            Conversation item = iterator.next();
            boolean same = nomalConversation.equals(item);
            if (same) {
                nomalConversation = (NomalConversation) item;
                iterator.remove();
                break;
            }
        }

        // Group conversations whose peer lacks both "post" and "group" are not re-added, so a
        // matching entry removed above drops out of the list.
        nomalConversation.setLastMessage(tmpMsg);
        if (nomalConversation.getType().equals(TIMConversationType.Group)) {

            if (conversation.getPeer().contains("post") || conversation.getPeer().contains("group")) {
                this.conversations.add(nomalConversation);
                // Sorting uses Conversation's natural order; moveOfficialToTop then overrides the
                // first position.
                Collections.sort(this.conversations);
            }
        } else {
            this.conversations.add(nomalConversation);
            Collections.sort(this.conversations);
        }

        moveOfficialToTop();
        adapter.notifyDataSetChanged();
    }


    /**
     * Acts only while listening: sorts and reloads profiles through onRefresh, then releases
     * ImManager.
     */
    public void destroy() {
        if (listening) {
            onRefresh();
            ImManager.getInstance().release();
        }
    }

    /**
     * Moves the first conversation whose identifier equals a fixed id to index 0, keeping the
     * others in order: [A, B, X] with X matching becomes [X, A, B]. An empty list or no match
     * leaves it unchanged.
     */
    private synchronized void moveOfficialToTop() {
        if (EmptyCheckUtil.isNotEmpty(conversations)) {

            Conversation official = null;
            for (Conversation conversation : conversations) {
                if ("7468938".equals(conversation.getIdentify())) {
                    official = conversation;
                    break;
                }
            }
            if (official != null) {
                conversations.remove(official);
                conversations.add(0, official);
            }
        }
    }

    @Override
    public void onRefresh() {
        Collections.sort(conversations);
        refreshAdapter();
    }

    public void refreshAdapter() {
        adapter.loadProfiles(c2cPeers, groupPeers);
    }


    /**
     * Ends the loading indicator and, unless already listening, calls ImManager.getInstance()
     * before startListening.
     */
    @Override
    public void onReady() {
        if (callback != null) {
            callback.onLoadEnd();
        }
        if (!listening) {
            ImManager.getInstance();
            startListening();
        }
    }

    /**
     * Ends the loading indicator whatever success is; no conversation load starts from here.
     */
    @Override
    public void onResult(boolean success, String message) {
        if (callback != null) {
            callback.onLoadEnd();
        }
    }


    /**
     * Group ids containing "post" open openGroupChat, which is checked first, and otherwise ids
     * containing "group" open openGroupChatOfKind; a group id with neither opens nothing. Every
     * non-group type opens a C2C chat.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Conversation item = (Conversation) adapterView.getAdapter().getItem(position);
        if (item == null || item.getType() == null) return;
        String type = item.getType().toString();
        String identify = item.getIdentify();
        // Created on the first click and reused after that.
        if (actionHandler == null) actionHandler = new ChatOpener(activity);
        if (type.equals("Group")) {
            if (item.getIdentify() != null && item.getIdentify().contains("post")) {
                actionHandler.openGroupChat(identify, adapter.getNameByIdentify(identify), false);
            } else if (item.getIdentify() != null && item.getIdentify().contains("group")) {
                actionHandler.openGroupChatOfKind(identify, adapter.getNameByIdentify(identify), false);
            }
        } else {//点击C2C会话
            actionHandler.openC2CChat(identify, false);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes conversations directly rather than going through the adapter, so
        // header rows are subtracted; out-of-range positions are ignored.
        position -= listView.getHeaderViewsCount();
        if (position < 0 || position >= conversations.size()) {
            return true;
        }
        final NomalConversation conversation = (NomalConversation) conversations.get(position);

        if (conversation != null) {
            List<PopStringItem> items = new ArrayList<>();
            items.add(new PopStringItem("delete_item", MyApplication.getResString(R.string.delete)));
            CenterPopDialog dialog = new CenterPopDialog(activity);
            dialog.setItems(items);
            dialog.setListener(new PopStringDialog.PopItemListener() {
                @Override
                public void onItemClick(PopStringItem item) {
                    switch (item.getId()) {
                        case "delete_item":
                            if (conversation != null) {
                                //删除会话
                                boolean isDeleted = conversationStore.deleteConversation(conversation.getType(), conversation.getIdentify());
                                // The local entry is removed only when the store reports the
                                // deletion succeeded.
                                if (isDeleted) {
                                    conversations.remove(conversation);
                                    moveOfficialToTop();
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                    }
                }
            });
            dialog.show();
        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    /**
     * Deletes listed conversations of the given type whose identifier contains identify as a
     * substring, so "12" matches both "123" and "512". Returns early only when the type is null
     * and identify is empty.
     */
    public void removeConversation(TIMConversationType group, String identify) {
        if (group == null && EmptyCheckUtil.isEmpty(identify)) {
            return;
        }
        if (conversations != null && conversations.size() > 0) {
            for (int i = 0; i < conversations.size(); i++) {
                Conversation tmp = conversations.get(i);
                NomalConversation c2CConversation = (NomalConversation) tmp;
                if (c2CConversation == null || c2CConversation.getIdentify() == null) continue;
                if (c2CConversation.getIdentify().contains(identify) && group.equals(c2CConversation.getType())) {
                    // Without a ConversationPresenter this counts as a failed deletion and the
                    // list is left unchanged.
                    boolean isDeleted = conversationStore != null && conversationStore.deleteConversation(c2CConversation.getType(), c2CConversation.getIdentify());
                    if (isDeleted) {
                        if (conversations != null) {
                            conversations.remove(c2CConversation);
                        }
                        if (adapter != null) {
                            moveOfficialToTop();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
