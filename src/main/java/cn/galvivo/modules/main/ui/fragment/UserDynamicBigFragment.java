/*
 * Shows one user's dynamics as a vertical list in the large item layout, requesting pages through
 * RetrofitManager and appending more when QuanAdapter2 asks for them. The first load starts in
 * onViewCreated, and loadData plus some EventBus events restart from the first page. Each later
 * page uses the seq of the last loaded video as its cursor. Scroll state changes are forwarded to
 * an optional ScrollCallback.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.VideoSendGiftEvent;
import cn.galvivo.modules.main.model.bean.UserDynamics;
import cn.galvivo.modules.topic.event.TopicContentDeleteEvent;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.adapter.QuanAdapter2;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserDynamicBigFragment extends BaseFragment implements QuanAdapter2.LoadMoreListener {
    private RecyclerView recyclerView;
    private QuanAdapter2 adapter;
    private Integer userId;
    /**
     * A first-page response replaces it and each appended page grows it; onLoadMore reads its last
     * video.
     */
    private UserDynamics dynamics;  // 保存后端返回的动态，用来加载更多
    private ScrollCallback scrollListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Read with getInt, so a missing "user_id" gives 0.
        userId = args.getInt("user_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_user_dynamic_big, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getContext(), 1, false));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new QuanAdapter2(getContext(), R.layout.new_user_detail_item_big);
        recyclerView.setAdapter(adapter);
        adapter.setLoadMoreListener(this);

        // This 10dp grey strip is set as the adapter's header, so it sits above the first item.
        View footer = new View(getContext());
        footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp2px(10)));
        footer.setBackgroundColor(Color.parseColor("#e3e3e3"));
        adapter.setHeaderView(footer, recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(null == scrollListener){
                    return;
                }
                // Idle maps to onScrollIdle, while both dragging and settling map to
                // onScrollDragging.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrollListener.onScrollIdle();
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrollListener.onScrollDragging();
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    scrollListener.onScrollDragging();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadDynamics(null, null);
    }

    @Override
    protected void loadData(ResultCallback cb, boolean showSpinner, boolean forceUpdate) {
        // The callback and flags are ignored; the list always restarts from the first page.
        loadDynamics(null, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        loadData(null, false, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSendGiftEvent event) {
        // Gift events go to the adapter without a reload.
        adapter.onSendGiftEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TopicContentDeleteEvent event) {
        loadData(null, false, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 加载动态
     */
    public void loadDynamics(String dmId, String dmSeq) {
        requestDynamics(dmId, dmSeq, false, 0);
    }

    /**
     * 向后端请求数据
     *
     */
    public void requestDynamics(final String dmId, final String dmSeq, final boolean pullRefresh, final int pageNo) {
        // Only userId and dmSeq are sent; a null dmSeq requests the first page.
        RetrofitManager.getInstance().getApi()
                .getUserDynamics(userId.intValue(), dmSeq)
                .enqueue(new Callback<UserDynamics>() {
                    @Override
                    public void onResponse(Call<UserDynamics> call, Response<UserDynamics> response) {
                        // A response without a body is ignored.
                        if (response.body() != null) {
                            UserDynamics info = response.body();
                            // Responses are applied only when pageNo is 0 and dmId is null, which
                            // are the values loadDynamics always passes. With a seq, the page is
                            // appended to both dynamics.videos and the adapter; without one, it
                            // replaces both.
                            if (pageNo == 0 && dmId == null) {
                                if (dmSeq != null) {
                                    dynamics.videos.addAll(info.videos);
                                    adapter.appendDataList(info.videos);
                                } else {
                                    dynamics = info;
                                    adapter.setDataList(dynamics.videos);
                                }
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
        // Example: with 15 videos loaded, the seq of video index 14 becomes the cursor; nothing is
        // requested while the list is empty.
        if (dynamics != null && EmptyCheckUtil.hasCollectionItems(dynamics.videos)) {
            String seq = dynamics.videos.get(dynamics.videos.size() - 1).getSeq();
            loadDynamics(null, seq);
        }
    }
    public void setScrollListener(UserDynamicBigFragment.ScrollCallback scrollListener) {
        this.scrollListener = scrollListener;
    }
    /**
     * Set by the host through setScrollListener and driven by the RecyclerView's scroll state
     * changes.
     */
    public interface ScrollCallback {

        void onScrollIdle();

        void onScrollDragging();
    }
}
