package cn.galvivo.modules.main.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.modules.im.listener.MessageListener;
import cn.galvivo.modules.im.presenter.ChatManager;
import cn.galvivo.modules.im.presenter.ConversationObservable;
import cn.galvivo.modules.im.presenter.ConversationPresenter;
import cn.galvivo.modules.im.ui.views.ConversationListController;
import cn.galvivo.modules.main.model.bean.MessageCount;
import cn.galvivo.modules.main.ui.activity.MainActivity;
import cn.galvivo.modules.main.ui.fragment.message_page.NotificationFragment;
import cn.galvivo.modules.main.ui.fragment.message_page.SystemFragment;
import cn.galvivo.modules.main.ui.fragment.message_page.event.IndexEvent;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.LoginView;

import com.tencent.TIMMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The message tab of MainActivity: system notices (tab 0, SystemFragment), interactions (tab 1,
 * NotificationFragment) and private chats (tab 2, the IM conversation list). Each tab shows its
 * unread count; unreadCount is the sum of the server's unread notices, which MainActivity adds to
 * the IM unread count for its badge.
 */
public class NewMessageFragment extends BaseFragment implements View.OnClickListener {

    public int unreadCount;

    private TextView[] tabViews;
    private TextView[] badgeViews;
    private SystemFragment systemFragment;
    private NotificationFragment notificationFragment;
    private ListView conversationList;
    private LoginView chatLoginView;
    private ConversationListController conversationController;
    private ConversationPresenter chatUnread;
    private int currentTab = -1;

    /**
     * Marks every message of the kind read on the server, then runs done.
     */
    public static void markAsRead(String messageType, final Runnable done) {
        RetrofitManager.getInstance().getApi().readAllMessages(messageType).enqueue(new Callback<BaseResponse<String>>() {
            @Override
            public void onResponse(Call<BaseResponse<String>> call, Response<BaseResponse<String>> response) {
                if (done != null) done.run();
            }

            @Override
            public void onFailure(Call<BaseResponse<String>> call, Throwable t) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new_message, container, false);
        tabViews = new TextView[]{(TextView) root.findViewById(R.id.tv_tab_system),
                (TextView) root.findViewById(R.id.tv_tab_notification), (TextView) root.findViewById(R.id.tv_tab_chat)};
        badgeViews = new TextView[]{(TextView) root.findViewById(R.id.tv_badge_system),
                (TextView) root.findViewById(R.id.tv_badge_notification), (TextView) root.findViewById(R.id.tv_badge_chat)};
        for (TextView tab : tabViews) {
            tab.setOnClickListener(this);
        }
        conversationList = (ListView) root.findViewById(R.id.lv_conversation);
        chatLoginView = (LoginView) root.findViewById(R.id.chat_login_view);

        systemFragment = new SystemFragment();
        notificationFragment = new NotificationFragment();
        getChildFragmentManager().beginTransaction()
                .add(R.id.fl_message_container, systemFragment)
                .add(R.id.fl_message_container, notificationFragment)
                .commitNowAllowingStateLoss();
        EventBus.getDefault().register(this);
        // The chat tab's badge follows the IM conversations' unread count.
        chatUnread = new ConversationPresenter(new MessageListener.ListenerAdapter() {
            @Override
            public void onRefresh() {
                setBadge(2, chatUnread.getUnreadCount());
            }

            @Override
            public void onMessageReceived(TIMMessage message) {
                setBadge(2, chatUnread.getUnreadCount());
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The pages' views exist from here on.
        selectTab(1);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabViews.length; i++) {
            if (v == tabViews[i]) selectTab(i);
        }
    }

    private void selectTab(int index) {
        currentTab = index;
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == index);
        }
        Fragment[] pages = {systemFragment, notificationFragment};
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            if (i == index) transaction.show(pages[i]);
            else transaction.hide(pages[i]);
        }
        transaction.commitNowAllowingStateLoss();
        if (index == 0 && systemFragment.getView() != null) {
            systemFragment.refreshData();
        } else if (index == 1) {
            notificationFragment.refreshData();
        }
        showChat(index == 2);
    }

    /**
     * The conversation list needs the IM login, so it is built once the tab is shown to a logged-in
     * user.
     */
    private void showChat(boolean show) {
        boolean loggedIn = ServerApi.isLoggedIn();
        conversationList.setVisibility(show && loggedIn ? View.VISIBLE : View.GONE);
        chatLoginView.setVisibility(show && !loggedIn ? View.VISIBLE : View.GONE);
        if (show && loggedIn) {
            if (conversationController == null) {
                conversationController = new ConversationListController(getActivity(), conversationList);
            } else {
                conversationController.refresh();
            }
        }
    }

    /**
     * Reloads the unread counts of every kind, and MainActivity's badge with them.
     */
    public void refreshMessageCount() {
        if (!ServerApi.isLoggedIn()) {
            unreadCount = 0;
            updateBadges(0, 0);
            return;
        }
        RetrofitManager.getInstance().getApi().getMessageCount().enqueue(new Callback<MessageCount>() {
            @Override
            public void onResponse(Call<MessageCount> call, Response<MessageCount> response) {
                MessageCount count = response.body();
                if (count == null) return;
                int interactions = count.comment_count + count.like_count + count.new_fans_count;
                unreadCount = count.notification_count + interactions;
                updateBadges(count.notification_count, interactions);
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).updateMessageBadge(unreadCount);
                }
            }

            @Override
            public void onFailure(Call<MessageCount> call, Throwable t) {
            }
        });
    }

    private void updateBadges(int system, int interactions) {
        setBadge(0, system);
        setBadge(1, interactions);
        setBadge(2, chatUnread.getUnreadCount());
    }

    private void setBadge(int index, int count) {
        if (badgeViews == null) return;
        TextView badge = badgeViews[index];
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
    }

    /**
     * A page reports the unread count of its tab.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIndexEvent(IndexEvent event) {
        if (event.index >= 0 && event.index < 2) {
            setBadge(event.index, event.offset);
        }
        refreshMessageCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        if (conversationController != null) {
            conversationController.refresh();
        }
        if (currentTab >= 0) selectTab(currentTab);
        refreshMessageCount();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        ConversationObservable.getInstance().deleteObserver(chatUnread);
        ChatManager.getInstance().deleteObserver(chatUnread);
        if (conversationController != null) {
            conversationController.destroy();
            conversationController = null;
        }
    }
}
