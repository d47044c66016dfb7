/*
 * Shows one user's works in a two-column staggered grid, with a header view that holds live
 * videos, a follow list and the work count. All data comes from requestWorks, and its live cursor,
 * video cursor and queryType decide how each reply is merged. With no cursor the reply replaces
 * the cached UserWorks and refreshes both header and grid. A live cursor appends to the header's
 * lives, a video cursor appends to the grid, and queryType 1 only fills the follow list. The
 * cached works supply the last seq used as the next cursor on both paging paths. While its view
 * exists the fragment listens on EventBus to reload after a VIP purchase and to pass gift events
 * to the adapter, and it forwards scroll state changes to an optional ScrollStateListener.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.VideoSendGiftEvent;
import cn.galvivo.modules.main.model.bean.UserFollowItem;
import cn.galvivo.modules.main.model.bean.UserHeaderViewNormal;
import cn.galvivo.modules.main.model.bean.UserWorks;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.adapter.LiveAdapter;
import cn.galvivo.ui.adapter.QuanAdapter;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.greenrobot.eventbus.ThreadMode;

/**
 * 用户主页作品列表（Normal 版本）
 */
public class NewUserWorkNormalFragment extends BaseFragment implements QuanAdapter.OnLoadMoreListener {
    /**
     * Bundle key under which newInstance stores the user id and onCreate reads it back.
     */
    private static final String ARG_USER_ID = "user_id";

    /**
     * Set in onCreate from the arguments; requestWorks unboxes it with intValue, so it must be set
     * before any request is made.
     */
    private Integer userId;
    private QuanAdapter adapter;
    private UserHeaderViewNormal headerView;
    /**
     * Last full reply, replaced on a cursor-less load and extended in place by paged loads. Its
     * last live and last video give the cursors for the next pages, and it stays null until the
     * first cursor-less reply arrives.
     */
    private UserWorks works;

    private RecyclerView recyclerView;

    /**
     * 滚动状态监听
     */
    public interface ScrollStateListener {
        void onIdle();
        void onScrolling();
    }
    private ScrollStateListener scrollListener;

    public NewUserWorkNormalFragment() {}

    /**
     * Keeps the id in the arguments bundle so it is restored when the fragment is re-created;
     * putInt unboxes it, so a null id throws here.
     */
    public static NewUserWorkNormalFragment newInstance(Integer userId) {
        NewUserWorkNormalFragment fragment = new NewUserWorkNormalFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt returns 0 when the key is absent, so userId is not null after this line as long
        // as arguments were set.
        userId = getArguments().getInt(ARG_USER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_user_work_normal, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // 2列显示
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        adapter = new QuanAdapter(getActivity(), R.layout.new_user_work_item_normal);
        recyclerView.setAdapter(adapter);

        // The 3dp side padding plus each item's 3dp left and right offsets gives 6dp at the outer
        // edges and 6dp between the two columns (3 + 3 in both places).
        recyclerView.setPadding(AppUtil.dp2px(3.0F), 0, AppUtil.dp2px(3.0F), 0);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State
                    state) {
                // Every item, the header included, gets the same horizontal offsets; only the
                // vertical ones depend on the view type.
                outRect.left = AppUtil.dp2px(3.0F);
                outRect.right = AppUtil.dp2px(3.0F);
                // HeaderView 上下不留间距
                if (view instanceof UserHeaderViewNormal) {
                    outRect.top = 0;
                    outRect.bottom = 0;
                } else {
                    // Ordinary cells get 2dp above and 3dp below, so two cells stacked in one
                    // column sit 5dp apart.
                    outRect.top = AppUtil.dp2px(2.0F);
                    outRect.bottom = AppUtil.dp2px(3.0F);
                }
            }
        });

        adapter.setLoadMoreListener(this);

        // Built before the adapter gets it and before any request, because every reply handled in
        // requestWorks writes into this header.
        headerView = new UserHeaderViewNormal(getContext());
        headerView.userFollowListView.canFollowDirectly = true;
        // A null id becomes an empty string rather than the text "null".
        headerView.userFollowListView.hostUserId = (userId != null ? userId.toString() : "");
        headerView.mUserLiveVideoViewNormal.adapter.setListener(new LiveAdapter.LiveActionListener() {
            @Override
            public void onLoadMore() {
                // The seq of the last cached live is the live cursor; passing only a live cursor
                // sends the reply into the header instead of the grid.
                UserWorks.UserLive live = works.lives.get(works.lives.size()-1);
                String liveSeq = live.seq;
                loadWorks(liveSeq, null);
            }

            @Override
            public void onTopChanged() {
                // A change of the top live reloads with no cursors and swipeRefresh true, which
                // replaces the cached works and rebuilds the header.
                requestWorks(null, null, true, 0);
            }

            @Override
            public void onDeleted() {
                //do nothing
            }
        });

        // The header goes through the adapter so it scrolls with the grid; the item decoration
        // recognises it by its type.
        adapter.setHeaderView(headerView, recyclerView);

        // Paired with the unregister in onDestroyView, so events are handled only while this view
        // exists and each view lifetime registers once.
        EventBus.getDefault().register(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // for move operate
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (scrollListener != null) {
                        scrollListener.onIdle();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (scrollListener != null) {
                        scrollListener.onScrolling();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    if (scrollListener != null) {
                        scrollListener.onScrolling();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load waits for the view because the reply handler writes into headerView and
        // the adapter created in onCreateView.
        loadWorks(null, null);
    }

    @Override
    protected void loadData(Callbacks.ResultCallback resultCallback, boolean swipeRefresh, boolean fromCache) {
        // All three arguments are ignored: every reload is a full cursor-less request, and the
        // result callback is not called here.
        loadWorks(null, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        // A VIP purchase triggers a full reload; MAIN thread mode lets the handler touch views.
        loadData(null, false, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSendGiftEvent event) {
        // Gift events are handed straight to the grid adapter on the main thread.
        adapter.onSendGiftEvent(event);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 刷新关注列表
     */
    public void refreshFollowList() {
        // Before onCreateView runs there is no header, so nothing is cleared or requested.
        if (headerView == null) {
            return;
        }
        // Clears the list and shows loading first; showFollowItems hides the loading state on both
        // a reply and a failure.
        headerView.userFollowListView.clearList();
        headerView.userFollowListView.showLoading();
        requestWorks(null, null, true, 1);
    }

    /**
     * 加载作品
     *
     * @param liveSeq  直播游标
     * @param videoSeq 视频游标
     */
    public void loadWorks(String liveSeq, String videoSeq) {
        // Plain work load: queryType 0 and swipeRefresh false, so only the cursor arguments choose
        // how the reply is merged.
        requestWorks(liveSeq, videoSeq, false, 0);
    }

    /**
     * 请求作品
     *
     * @param liveSeq      直播游标
     * @param videoSeq     视频游标
     * @param swipeRefresh 刷新标记，传给头部 refreshUI
     * @param queryType    0获取全部作品 1获取用户关注列表
     */
    public void requestWorks(final String liveSeq, final String videoSeq, final boolean swipeRefresh, final int queryType) {
        // Requests pages of 20 items, and either cursor may be null.
        RetrofitManager.getInstance().getApi()
                .getUserWorks(userId.intValue(), 20, liveSeq, videoSeq, queryType, 1)
                .enqueue(new Callback<UserWorks>() {
                    @Override
                    public void onResponse(Call<UserWorks> call, Response<UserWorks> response) {
                        // A reply without a body is ignored for every queryType, unlike onFailure,
                        // which still handles the follow query.
                        if (response.body() == null) {
                            return;
                        }
                        UserWorks works = response.body();
                        // The count row is only ever made visible here; a count of 0 leaves it as
                        // it was.
                        if (works.videos_count > 0) {
                            headerView.linearLayoutWorkCount.setVisibility(View.VISIBLE);
                            headerView.textViewWorkCount.setText("(" + works.videos_count + ")");
                        }

                        if (queryType == 0) {
                            // The live cursor wins: loadWorks("a", "b") would append only the
                            // returned lives and ignore the returned videos.
                            if (liveSeq != null) {
                                // Appending to the cached list keeps its last element as the
                                // cursor for the next live page.
                                NewUserWorkNormalFragment.this.works.lives.addAll(works.lives);
                                headerView.addLives(works.lives);
                            } else if (videoSeq != null) {
                                NewUserWorkNormalFragment.this.works.videos.addAll(works.videos);
                                // Append video list data to adapter
                                adapter.appendQuanList(works.videos);
                            } else {
                                // With no cursor the reply replaces the cache, which resets both
                                // paging cursors to the new first page.
                                NewUserWorkNormalFragment.this.works = works;
                                headerView.refreshUI(NewUserWorkNormalFragment.this.works, userId, swipeRefresh);
                                // Update adapter data
                                adapter.setQuanList(NewUserWorkNormalFragment.this.works.videos);
                            }
                        } else if (queryType == 1) {
                            // The follow query ignores the works sections and only fills the
                            // header's follow list.
                            showFollowItems(works.userFollowItems);
                        }
                    }
                    @Override
                    public void onFailure(Call<UserWorks> call, Throwable t) {
                        // Only the follow request reacts to failure, by hiding its loading state;
                        // a failed work load changes nothing.
                        if (queryType == 1) {
                            showFollowItems(null);
                        }
                    }
                });
    }

    /**
     * 显示关注列表
     */
    private void showFollowItems(List<UserFollowItem> followItems) {
        // headerView is null until onCreateView has run.
        if (headerView != null) {
            headerView.userFollowListView.hideLoading();
            // Loading is always hidden, but a null or empty list does not touch the list's
            // visibility or contents.
            if (EmptyCheckUtil.hasCollectionItems(followItems)) {
                headerView.userFollowListView.setListVisible(true);
                headerView.userFollowListView.setUserList(followItems);
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Grid load-more does nothing before the first full load or when no videos are cached.
        // With cached videos whose seqs are a, b, c, the next request uses cursor c.
        if (works != null) {
            if (EmptyCheckUtil.hasCollectionItems(works.videos)) {
                String videoSeq = works.videos.get(works.videos.size() - 1).getSeq();
                loadWorks(null, videoSeq);
            }
        }
    }

    /**
     * 设置滚动状态监听
     */
    public void setScrollStateListener(ScrollStateListener listener) {
        // Holds one listener at a time; passing null stops the forwarding.
        this.scrollListener = listener;
    }
}
