/*
 * Shows one user's dynamics (videos) as a vertical list, loaded page by page through
 * getUserDynamics, which takes the user id and a seq cursor. A null seq asks for the first page,
 * which replaces both the kept UserDynamics and the adapter's list. Later pages are requested from
 * the adapter's load-more callback with the last video's seq, and are appended to both. A 10dp
 * header sits above the items, and scroll state changes go to an optional ScrollListener. EventBus
 * events reload the list after a VIP purchase, or pass gift events to the adapter.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.VideoSendGiftEvent;
import cn.galvivo.modules.main.model.bean.UserDynamics;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.adapter.QuanAdapter2;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.EmptyCheckUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserDynamicNormalFragment extends BaseFragment implements QuanAdapter2.LoadMoreListener{
    private QuanAdapter2 adapter;
    private RecyclerView recyclerView;
    private Integer userId;
    private UserDynamics userDynamics;

    /**
     * putInt unboxes userId, so a null id throws NullPointerException here rather than reaching
     * the request.
     */
    public static UserDynamicNormalFragment newInstance(Integer userId) {
        UserDynamicNormalFragment fragment = new UserDynamicNormalFragment();
        Bundle args = new Bundle();
        args.putInt("user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the arguments lack "user_id", getInt yields 0, and that 0 is what every request
        // sends.
        userId = getArguments().getInt("user_id");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_user_dynamic_normal, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getContext(), MyLinearLayoutManager.VERTICAL, false));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new QuanAdapter2(getContext(), R.layout.new_user_detail_item_normal);
        recyclerView.setAdapter(adapter);
        adapter.setLoadMoreListener(this);
        // add header
        View header = new View(getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp2px(10));
        header.setLayoutParams(layoutParams);
        header.setBackgroundColor(Color.parseColor("#e3e3e3"));
        // The header is handed to the adapter along with the RecyclerView, so the adapter, not the
        // layout, places it above the first item.
        adapter.setHeaderView(header, recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The listener is read at each state change, so it may be set or replaced after
                // the view exists; until then scroll events are dropped.
                if (scrollListener == null) {
                    return;
                }
                // Dragging and settling both map to onScrolling, so the listener only ever sees
                // two states: idle or moving.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 空闲
                    scrollListener.onIdle();
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // 拖动
                    scrollListener.onScrolling();
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    // 滑动
                    scrollListener.onScrolling();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every new view starts from the first page, because a null seq replaces whatever was
        // loaded before.
        loadDynamics(null, null);
    }

    @Override
    protected void loadData(Callbacks.ResultCallback callback, boolean refresh, boolean custom_type) {
        // The callback and both flags are ignored; a reload always means refetching the first
        // page.
        loadDynamics(null, null);
    }

    // 购买会员成功的通知
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        // After a VIP purchase the first page is fetched again, so the list shows content for the
        // new membership state.
        loadData(null, false, false);
    }

    // 送礼物成功的通知
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSendGiftEvent event) {
        adapter.onSendGiftEvent(event);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters from the default EventBus when the view goes away, so no event reaches the
        // adapter of a destroyed view.
        EventBus.getDefault().unregister(this);
    }

    public void loadDynamics(final String userBadgeType, final String seq) {
        fetchDynamics(userBadgeType, seq, false, 0);
    }

    /**
     * A response is applied only when badgeId is 0 and userBadgeType is null, which is what
     * loadDynamics always passes.
     */
    public void fetchDynamics(final String userBadgeType, final String seq,
                              final boolean merge, final int badgeId) {
        RetrofitManager.getInstance().getApi()
                .getUserDynamics(userId, seq)
                .enqueue(new Callback<UserDynamics>() {
                    @Override
                    public void onResponse(Call<UserDynamics> call, Response<UserDynamics> response) {
                        // An empty body leaves the current list and the kept model untouched.
                        if (response.body() == null) {
                            return;
                        }
                        UserDynamics dynamics = response.body();
                        if (badgeId != 0) {
                            return;
                        }
                        if (userBadgeType == null) {
                            if (seq == null) {
                                // The kept model and the adapter receive the same list, so a later
                                // page can take its cursor from userDynamics.videos.
                                userDynamics = dynamics;
                                adapter.setDataList(userDynamics.videos);
                            } else {
                                // Appending needs userDynamics from an earlier first page; both
                                // lists grow together, so the last element stays the newest
                                // cursor.
                                userDynamics.videos.addAll(dynamics.videos);
                                adapter.appendDataList(dynamics.videos);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<UserDynamics> call, Throwable t) {

                    }
                });
    }

    @Override
    public void onLoadMore() {
        // With 20 videos loaded, the 20th video's seq is sent as the cursor; with no model yet, or
        // an empty list, nothing is requested.
        if (userDynamics != null && EmptyCheckUtil.hasCollectionItems(userDynamics.videos)) {
            loadDynamics(null, userDynamics.videos.get(userDynamics.videos.size() - 1).getSeq());
        }
    }

    private ScrollListener scrollListener;

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Callers get notified when scrolling stops and when it starts; dragging and flinging both
     * count as scrolling.
     */
    public interface ScrollListener {
        void onIdle();
        void onScrolling();
    }
}
