/*
 * Shows the signed-in user's system notifications in a pull-to-refresh list with paging. On view
 * creation it first fills the list from a JSON copy of the last response, kept in preferences
 * under a per-type, per-user key. If the user is logged in it then fetches the first page;
 * otherwise it swaps the list container for a login prompt. Pull-to-refresh and refreshData both
 * replace the list and rewrite the cache, while load-more appends pages fetched after the last
 * item's seq. Tapping an item clears its unread dot locally and follows its route, and refreshData
 * also calls markAsRead and reposts the unread count over EventBus.
 */
package cn.galvivo.modules.main.ui.fragment.message_page;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.galvivo.R;
import cn.galvivo.modules.main.model.bean.MessageCount;
import cn.galvivo.modules.main.model.bean.MessageList;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.main.ui.fragment.NewMessageFragment;
import cn.galvivo.modules.main.ui.fragment.message_page.event.IndexEvent;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.LoginView;
import cn.galvivo.util.MyPreference;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SystemFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
    BaseQuickAdapter.RequestLoadMoreListener {
    @BindView(R.id.recyclerview)
    RecyclerView mRecyclerView;
    @BindView(R.id.pb)
    ProgressBar progressBar;
    @BindView(R.id.login_view)
    LoginView mLoginView;
    @BindView(R.id.fl_container)
    FrameLayout mContainerFl;
    @BindView(R.id.swf_layout)
    SwipeRefreshLayout mSwfLayout;

    private MessageAdapter adapter;
    /**
     * Message type sent with every list request and built into the cache key; with user id 42 the
     * key becomes lastmessagesnotification42.
     */
    private String messageType = "notification";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new_message_system, container, false);
        ButterKnife.bind(this, root);

        progressBar.setVisibility(View.VISIBLE);
        mSwfLayout.setColorSchemeColors(getResources().getColor(R.color.ef4f43));
        mSwfLayout.setOnRefreshListener(this);
        adapter = new MessageAdapter();
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MessageList.MessageItem msg = (MessageList.MessageItem)adapter.getItem(position);
                // read is a string flag: "0" is flipped to "1" in place and only that row is
                // redrawn, which hides its red dot without refetching.
                if (msg != null && "0".equals(msg.read)) {
                    msg.read = "1";
                    SystemFragment.this.adapter.notifyItemChanged(position);
                }
                // Items whose item is null are still marked read but are not navigated; a null
                // route inside item is ignored by jumpToRoute.
                if (msg != null && msg.item!=null) {
                    jumpToRoute(msg.item.route, msg);
                }
            }
        });
        adapter.bindToRecyclerView(mRecyclerView);
        // The load-more listener watches the same RecyclerView the adapter was just bound to, so
        // scrolling near the end calls onLoadMoreRequested.
        adapter.setOnLoadMoreListener(this, mRecyclerView);
        // Cached rows are shown at once so the list is not blank while the request is pending;
        // with no cache the adapter keeps no data and shows the empty view.
        MessageList cache = loadCache();
        if (cache!=null) {
            adapter.setNewData(cache.notices);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        BlankView blankView = new BlankView(getActivity());
        blankView.setInfo("暂无系统通知");
        adapter.setEmptyView(blankView);
        mRecyclerView.setAdapter(adapter);

        progressBar.setVisibility(View.GONE);
        // When logged out no request is made and the container is hidden, so any cached rows stay
        // out of sight behind the login view.
        if (ServerApi.isLoggedIn()) {
            loadNotices();
            mContainerFl.setVisibility(View.VISIBLE);
            mLoginView.setVisibility(View.GONE);
        } else {
            mContainerFl.setVisibility(View.GONE);
            mLoginView.setVisibility(View.VISIBLE);
        }
        return root;
    }

    @Override
    public void onRefresh() {
        // A pull replaces the whole list with the newest page, and stopRefresh ends the spinner in
        // both callbacks.
        loadNotices();
    }

    @Override
    public void onLoadMoreRequested() {
        // The last item's seq is the paging cursor, so nothing is requested while the list is
        // empty. Pages hold up to 20 items: a page of 12 calls loadMoreEnd, while a page of 20
        // takes the loadMoreFail branch. Appended pages are not written to the cache.
        if(adapter.getData().size()>0){
            int pos = adapter.getData().size()-1;
            RetrofitManager.getInstance().getApi().getMessages(messageType, ((MessageList.MessageItem) adapter.getItem(pos)).seq, 20)
                    .enqueue(new Callback<MessageList>() {
                        @Override
                        public void onResponse(Call<MessageList> call, Response<MessageList> response) {
                            // A response with no body or no notices leaves the load-more state as
                            // it was.
                            if (response.body()!=null && response.body().notices!=null) {
                                adapter.addData(response.body().notices);
                                if (response.body().notices.size()<20) {
                                    adapter.loadMoreEnd();
                                } else {
                                    adapter.loadMoreFail();
                                }
                            }
                            stopRefresh();
                        }

                        @Override
                        public void onFailure(Call<MessageList> call, Throwable t) {
                            adapter.loadMoreFail();
                            stopRefresh();
                        }
                    }
            );
        }
    }

    private void stopRefresh() {
        // Checks for null and for an active refresh because it runs from every callback, including
        // load-more ones where no pull is in progress.
        if (mSwfLayout!=null && mSwfLayout.isRefreshing()) {
            mSwfLayout.setRefreshing(false);
        }
    }

    private void loadNotices() {
        // No cursor or count is passed, so this fetches the first page; its notices replace the
        // list and the whole body becomes the new cache.
        RetrofitManager.getInstance().getApi().getMessages(messageType)
                .enqueue(new Callback<MessageList>() {
                    @Override
                    public void onResponse(Call<MessageList> call, Response<MessageList> response) {
                        if (response.body() != null && response.body().notices != null) {
                            List<MessageList.MessageItem> msgs = response.body().notices;
                            adapter.setNewData(msgs);
                            saveCache(response.body());
                        }
                        stopRefresh();
                    }

                    @Override
                    public void onFailure(Call<MessageList> call, Throwable t) {
                        stopRefresh();
                    }
                });
    }

    private void jumpToRoute(JSONObject route, MessageList.MessageItem msg) {
        // A null route is ignored. Any exception from the jump handler is printed and swallowed,
        // so the read flag is set here only when the jump returns normally.
        if (route==null) return;
        try {
            UnifyJumpHandler.INS.jump(getActivity(), route, false);
            msg.read = "1";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshData() {
        // Login is checked on every call, so this can switch between the login view and the list
        // after the user signs in or out.
        if (ServerApi.isLoggedIn()) {
            mLoginView.setVisibility(View.GONE);
            mContainerFl.setVisibility(View.VISIBLE);
            RetrofitManager.getInstance().getApi().getMessages(messageType)
                    .enqueue(new Callback<MessageList>() {
                        @Override
                        public void onResponse(Call<MessageList> call, Response<MessageList> response) {
                            if (response.body() != null && response.body().notices != null) {
                                List<MessageList.MessageItem> msgs = response.body().notices;
                                adapter.setNewData(msgs);
                                saveCache(response.body());
                                // markAsRead is reached only after a successful list load, and its
                                // completion callback reloads the unread count.
                                NewMessageFragment.markAsRead(messageType, ()->{
                                    loadUnreadCount();
                                });
                            }
                            stopRefresh();
                        }

                        @Override
                        public void onFailure(Call<MessageList> call, Throwable t) {
                            stopRefresh();
                        }
                    });
        } else {
            mLoginView.setVisibility(View.VISIBLE);
            mContainerFl.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the notification count wrapped in an IndexEvent with index 0 to the default EventBus;
     * a failed request posts nothing.
     */
    public void loadUnreadCount() {
        RetrofitManager.getInstance().getApi().getMessageCount()
                .enqueue(new Callback<MessageCount>() {
                    @Override
                    public void onResponse(Call<MessageCount> call, Response<MessageCount> response) {
                        if (response.body() != null) {
                            MessageCount msgCount = response.body();
                            EventBus.getDefault().post(new IndexEvent(0, msgCount.notification_count));
                        }
                    }

                    @Override
                    public void onFailure(Call<MessageCount> call, Throwable t) {

                    }
                });
    }



    public void saveCache(MessageList messageList) {
        // A null list writes nothing; otherwise the whole response is serialized with Gson and
        // replaces the previous entry for this type and user.
        if (messageList==null) return;
        com.google.gson.Gson gson = new com.google.gson.Gson();
        MyPreference.INSTANCE.setAttributeString("lastmessages"+ messageType + ServerApi.getCurrentUserId(), gson.toJson(messageList));
    }

    private MessageList loadCache() {
        // Reads with a null default, so an absent key returns null and the caller keeps the
        // adapter's current data.
        String jsonStr = MyPreference.INSTANCE.getAttributeString("lastmessages" +
                messageType + ServerApi.getCurrentUserId(), null);
        if(jsonStr!=null) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            return gson.fromJson(jsonStr, MessageList.class);
        } else {
            return null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Unbinder.EMPTY.unbind();
    }

    /**
     * Rows use the system item layout and start with no data; setNewData and addData supply them
     * later.
     */
    private class MessageAdapter extends BaseQuickAdapter<MessageList.MessageItem, BaseViewHolder> {
        MessageAdapter() {
            super(R.layout.fragment_new_message_system_item, null);
        }

        protected void bindItem(final BaseViewHolder helper, MessageList.MessageItem msg) {
            // Every row shown needs msg.item and msg.read to be set, since both are read here
            // without checks.
            helper.setText(R.id.tv_msg_content, msg.item.content);
            helper.setText(R.id.tv_user_name, msg.title);
            helper.setText(R.id.tv_msg_date, msg.time);
            final CircleImageView iv_avatar = helper.getView(R.id.civ_avatar);
            Glide.with(mContext).load(msg.icon).into(iv_avatar);
            ImageView iv_avatar_red_point = (ImageView) helper.getView(R.id.iv_content_red_point);
            //是否已读
            if(msg.read.equals("1")) {
                iv_avatar_red_point.setVisibility(View.INVISIBLE);
            } else {
                iv_avatar_red_point.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void convert(BaseViewHolder helper, MessageList.MessageItem item) {
            bindItem(helper, item);
        }
    }
}
