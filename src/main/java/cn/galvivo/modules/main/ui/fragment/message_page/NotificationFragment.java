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

import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.galvivo.R;
import cn.galvivo.modules.main.model.bean.MessageCount;
import cn.galvivo.modules.main.model.bean.MessageList;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.main.ui.fragment.NewMessageFragment;
import cn.galvivo.modules.main.ui.fragment.message_page.event.IndexEvent;
import cn.galvivo.modules.main.ui.fragment.message_page.view.BubbleText;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.LoginView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The interaction messages: comments, likes and new fans, one kind at a time, picked with the
 * three bubbles; each bubble's dot shows that kind has unread messages. Opening a kind marks it
 * read on the server.
 */
public class NotificationFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    RecyclerView mRlv;
    ProgressBar mProgressBar;
    BubbleText mCommentBubble;
    BubbleText mLikeBubble;
    BubbleText mFansBubble;
    SwipeRefreshLayout mSwfLayout;
    LoginView mLoginView;
    FrameLayout mContainerFl;
    ImageView mCommentBubbleIv;
    ImageView mLikeBubbleIv;
    ImageView mFansBubbleIV;

    private Unbinder unbinder;
    private NoticeAdapter adapter;
    /**
     * The kind shown: "comment", "like" or "follow" (new fans).
     */
    private String messageType = "comment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new_message_notification, container, false);
        unbinder = ButterKnife.bind(this, root);
        mCommentBubble.setText("评论");
        mLikeBubble.setText("赞");
        mFansBubble.setText("粉丝");
        mSwfLayout.setOnRefreshListener(this);
        adapter = new NoticeAdapter();
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseAdapter, View view, int position) {
                MessageList.MessageItem msg = adapter.getItem(position);
                if (msg == null) return;
                if ("0".equals(msg.read)) {
                    msg.read = "1";
                    adapter.notifyItemChanged(position);
                }
                if (msg.item != null && msg.item.route != null) {
                    UnifyJumpHandler.INS.jump(getActivity(), msg.item.route, false);
                } else if (msg.icon_route != null) {
                    UnifyJumpHandler.INS.jump(getActivity(), msg.icon_route, false);
                }
            }
        });
        mRlv.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.bindToRecyclerView(mRlv);
        BlankView blankView = new BlankView(getActivity());
        blankView.setInfo("暂无消息");
        adapter.setEmptyView(blankView);
        mProgressBar.setVisibility(View.GONE);
        selectBubble(mCommentBubble);
        return root;
    }

    public void onViewClicked(View view) {
        selectBubble((BubbleText) view);
    }

    private void selectBubble(BubbleText bubble) {
        mCommentBubble.setSelectStatus(bubble == mCommentBubble);
        mLikeBubble.setSelectStatus(bubble == mLikeBubble);
        mFansBubble.setSelectStatus(bubble == mFansBubble);
        messageType = bubble == mCommentBubble ? "comment" : bubble == mLikeBubble ? "like" : "follow";
        refreshData();
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    /**
     * Loads the shown kind, then marks it read and reloads the dots. Without a login the login
     * view takes the list's place.
     */
    public void refreshData() {
        if (mLoginView == null) return;
        if (!ServerApi.isLoggedIn()) {
            mLoginView.setVisibility(View.VISIBLE);
            mContainerFl.setVisibility(View.GONE);
            stopRefresh();
            return;
        }
        mLoginView.setVisibility(View.GONE);
        mContainerFl.setVisibility(View.VISIBLE);
        final String type = messageType;
        RetrofitManager.getInstance().getApi().getMessages(type).enqueue(new Callback<MessageList>() {
            @Override
            public void onResponse(Call<MessageList> call, Response<MessageList> response) {
                stopRefresh();
                if (adapter == null || !type.equals(messageType)) return;
                if (response.body() != null && response.body().notices != null) {
                    adapter.setNewData(response.body().notices);
                    NewMessageFragment.markAsRead(type, new Runnable() {
                        @Override
                        public void run() {
                            loadUnreadCount();
                        }
                    });
                } else {
                    loadUnreadCount();
                }
            }

            @Override
            public void onFailure(Call<MessageList> call, Throwable t) {
                stopRefresh();
            }
        });
    }

    /**
     * Shows a dot on each kind with unread messages and tells the message page their sum.
     */
    public void loadUnreadCount() {
        RetrofitManager.getInstance().getApi().getMessageCount().enqueue(new Callback<MessageCount>() {
            @Override
            public void onResponse(Call<MessageCount> call, Response<MessageCount> response) {
                MessageCount count = response.body();
                if (count == null || mCommentBubbleIv == null) return;
                mCommentBubbleIv.setVisibility(count.comment_count > 0 ? View.VISIBLE : View.GONE);
                mLikeBubbleIv.setVisibility(count.like_count > 0 ? View.VISIBLE : View.GONE);
                mFansBubbleIV.setVisibility(count.new_fans_count > 0 ? View.VISIBLE : View.GONE);
                EventBus.getDefault().post(new IndexEvent(1, count.comment_count + count.like_count + count.new_fans_count));
            }

            @Override
            public void onFailure(Call<MessageCount> call, Throwable t) {
            }
        });
    }

    private void stopRefresh() {
        if (mSwfLayout != null && mSwfLayout.isRefreshing()) {
            mSwfLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        adapter = null;
    }

    private class NoticeAdapter extends BaseQuickAdapter<MessageList.MessageItem, BaseViewHolder> {
        NoticeAdapter() {
            super(R.layout.fragment_new_message_system_item, null);
        }

        @Override
        protected void convert(BaseViewHolder helper, MessageList.MessageItem msg) {
            helper.setText(R.id.tv_msg_content, msg.item != null ? msg.item.content : "");
            helper.setText(R.id.tv_user_name, msg.title);
            helper.setText(R.id.tv_msg_date, msg.time);
            Glide.with(mContext).load(msg.icon).into((ImageView) helper.getView(R.id.civ_avatar));
            helper.getView(R.id.iv_content_red_point).setVisibility("1".equals(msg.read) ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
