/*
 * Shows a category's video digest as two two-column staggered lists, "hot" and "new", with only
 * one visible at a time. Each list has its own DataSource that fetches a first page from
 * QuanStationApi and then pages on using the last loaded item as a cursor. Tapping the visible
 * list's banner header swaps to the other list, loads its first page and points the shared
 * BlankView's pull-refresh at that list's adapter; showingHot records which list is shown. A
 * sliding status bar shows tip text from page loads or from FollowedLivingView. Lifecycle calls
 * start and stop reporting and autoplay.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.StationHot;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.modules.main.model.bean.HotItem;
import cn.galvivo.modules.main.ui.adapter.DigestAdapter;
import cn.galvivo.modules.main.ui.views.FollowedLivingView;
import cn.galvivo.net.QuanStationApi;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.DigestBannerView;
import cn.galvivo.ui.view.DigestLiveBannerView;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.animation.AnimatorEndListener;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubLiveDigestFragment extends BaseFragment implements View.OnClickListener, FollowedLivingView.TextCallback {
    private String categoryId;
    /**
     * Set from the "refresh" argument; when true, onUserVisible loads the current list and
     * fetchList passes true as getStationHot's second argument.
     */
    private boolean refreshOnLoad;
    private String title;

    private RelativeLayout entranceLayout;
    private Button closeButton;

    private FollowedLivingView followedLivingView;

    private DigestAdapter hotAdapter;                // 热门视频适配器
    private DigestLiveBannerView hotBanner;          // “热门”banner
    private LinearLayout bannerContainer;
    private XBaseView hotList;                       // 热门视频列表
    /**
     * Last first-page response for the hot list: fetchList replaces it, loadPage copies only the
     * new page's q_text into it, and setList/setLoadComplete read banners and tip text from it.
     */
    private StationHot hotStation;

    private DigestAdapter newAdapter;                // 近期视频适配器
    private DigestLiveBannerView newBanner;         // “推荐”banner
    private LinearLayout newBannerContainer;
    private XBaseView newList;                       // 近期视频列表
    private StationHot newStation;

    private BlankView blankView;
    /**
     * Page size shared by both lists, sent on first-page and follow-on requests.
     */
    private int pageSize = 20;    // 一页中加载多少条动态
    private boolean showingHot = true;      // 是否显示热门列表
    /**
     * Set by onStop and cleared by onResume once the followed-living strip has been reloaded, so
     * that reload happens at most once per stop.
     */
    private boolean pendingRefresh;
    /**
     * Captured in fetchList from the first item's q and passed to followedLivingView.loadData on
     * resume while the hot list is shown.
     */
    private String firstHotId;  // 热门视频列表最上面一个视频的id
    private String firstNewId;		// 近期视频列表最上面一个视频的id
    private TextView statusView;
    /**
     * 获取数据的回调
     */
    BaseListLoader.DataSource hotCallback = new BaseListLoader.DataSource() {
        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public List loadPage(int pageNo) {
            int currentSize = hotList.getData().size();
            // With an empty list there is no cursor item, so no request is made and null is
            // returned.
            if (currentSize == 0) {
                return null;
            }
            HotItem lastItem;
            lastItem = (HotItem) hotList.getData().get(currentSize - 1);
            // The last item's seq and q form the paging cursor, and pageNo is not used; for
            // example, with 20 items loaded, item index 19 supplies both values.
            StationHot station = QuanStationApi.getStationHotItems(lastItem.seq, Integer.valueOf(pageSize), categoryId, lastItem.q, "");
            // Only the tip text is merged into hotStation; its banners and first-page items stay
            // as they were. This relies on fetchList having already assigned hotStation.
            hotStation.q_text = station.q_text;
            return station.hotItems;
        }

        @Override
        public List fetchList(boolean pullRefresh) {
            // The second argument is true on a pull refresh, when the fragment was created with
            // refreshOnLoad, or when NetworkUtils reports Wi-Fi.
            hotStation = QuanStationApi.getStationHot(Integer.valueOf(pageSize), pullRefresh || refreshOnLoad || NetworkUtils.isWifi(), categoryId, "");
            // The adapter is given the whole response, not just the item list.
            if (hotAdapter != null) {
                hotAdapter.bindDmInfo(hotStation);
            }
            // Remembers the top item's q for the followed-living reload in onResume; on an empty
            // result the previous id is kept.
            if (EmptyCheckUtil.hasCollectionItems(hotStation.getHotItems())) {
                firstHotId = ((HotItem) hotStation.getHotItems().get(0)).q;
            }
            return hotStation.getHotItems();
        }

        @Override
        public void setList(boolean pullRefresh, List l) {
            blankView.stopRefresh();
            // Banners change only on a pull refresh, and they are cleared when the response has no
            // items, even if it carried banners.
            if (pullRefresh) {
                if (hotStation != null && EmptyCheckUtil.hasCollectionItems(hotStation.getHotItems())) {
                    hotBanner.setData(hotStation.getBanners());
                } else {
                    hotBanner.setData(null);
                }
            }
        }

        @Override
        public void setLoadComplete(boolean pullRefresh) {
            if (pullRefresh) {
                // Only categories whose title contains the live string reload the followed-living
                // strip and show the live-specific promote when empty.
                if (title.contains(MyApplication.getResString(R.string.live))) {
                    followedLivingView.loadData(null);
                }
                // After a pull refresh, the blank view is shown only when the list holds no items.
                if (EmptyCheckUtil.hasCollectionItems(hotList.getData())) {
                    blankView.setVisibility(View.GONE);
                } else {
                    blankView.setVisibility(View.VISIBLE);
                    if (title.contains(MyApplication.getResString(R.string.live))) {
                        blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.my_live_none));
                    } else {
                        blankView.setInfo(null);
                    }
                }
            } else {
                // 显示tips
                if (hotStation != null && EmptyCheckUtil.hasText(hotStation.q_text)) {
                    // After a page load, a non-empty q_text goes into the status bar; the
                    // visibility check keeps the slide-in from replaying while the bar is already
                    // shown.
                    if (statusView.getVisibility() != View.VISIBLE) {
                        showStatus();
                    }
                    statusView.setText(hotStation.q_text);
                }
            }
        }
    };

    /**
     * 获取数据的回调
     */
    BaseListLoader.DataSource newCallback = new BaseListLoader.DataSource() {
        // Mirror of hotCallback for the new list, using newList, newStation, newAdapter, newBanner
        // and firstNewId with the same categoryId and pageSize; a change made in one callback is
        // not picked up by the other.
        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public List loadPage(int pageNo) {
            int currentSize = newList.getData().size();
            if (currentSize == 0) {
                return null;
            }
            HotItem lastItem = (HotItem) newList.getData().get(currentSize - 1);
            StationHot station = QuanStationApi.getStationHotItems(lastItem.seq, Integer.valueOf(pageSize), categoryId, lastItem.q, "");
            // As in the hot list, only the tip text is merged into newStation.
            newStation.q_text = station.q_text;
            return station.hotItems;
        }

        @Override
        public List fetchList(boolean pullRefresh) {
            newStation = QuanStationApi.getStationHot(Integer.valueOf(pageSize), pullRefresh || refreshOnLoad || NetworkUtils.isWifi(), categoryId, "");
            if (newAdapter != null) {
                newAdapter.bindDmInfo(newStation);
            }
            if (EmptyCheckUtil.hasCollectionItems(newStation.getHotItems())) {
                firstNewId = ((HotItem) newStation.getHotItems().get(0)).q;
            }
            return newStation.getHotItems();
        }

        @Override
        public void setList(boolean pullRefresh, List l) {
            blankView.stopRefresh();
            if (pullRefresh) {
                if (newStation != null && EmptyCheckUtil.hasCollectionItems(newStation.getHotItems())) {
                    newBanner.setData(newStation.getBanners());
                } else {
                    newBanner.setData(null);
                }
            }
        }

        @Override
        public void setLoadComplete(boolean pullRefresh) {
            if (pullRefresh) {
                if (title.contains(MyApplication.getResString(R.string.live))) {
                    followedLivingView.loadData(null);
                }
                if (EmptyCheckUtil.hasCollectionItems(newList.getData())) {
                    blankView.setVisibility(View.GONE);
                } else {
                    blankView.setVisibility(View.VISIBLE);
                    if (title.contains(MyApplication.getResString(R.string.live))) {
                        blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.my_live_none));
                    } else {
                        blankView.setInfo(null);
                    }
                }
            } else {
                // 显示tips
                if (newStation != null && EmptyCheckUtil.hasText(newStation.q_text)) {
                    if (statusView.getVisibility() != View.VISIBLE) {
                        showStatus();
                    }
                    statusView.setText(newStation.q_text);
                }
            }
        }
    };


    /**
     * The three values are stored under the keys that onCreate reads back, so the fragment gets
     * its state from this bundle instead of constructor parameters.
     */
    public static SubLiveDigestFragment newInstance(String categoryId, String categoryName, boolean refreshOnLoad) {
        Bundle args = new Bundle();
        args.putString("", categoryId);
        args.putString("name", categoryName);
        args.putBoolean("refresh", refreshOnLoad);
        SubLiveDigestFragment fragment = new SubLiveDigestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, so the fragment has to be built through newInstance.
        Bundle args = getArguments();
        categoryId = args.getString("");
        refreshOnLoad = args.getBoolean("refresh");
        title = args.getString("name");
    }

    @Override
    protected JSONObject getStatInfo() {
        JSONObject j = new JSONObject();
        try {
            j.put("title", title);
            j.put("category_id", categoryId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_sub_digest, container, false);
        entranceLayout = (RelativeLayout) view.findViewById(R.id.new_task_entrance_cotent);
        closeButton = (Button) view.findViewById(R.id.new_task_entrance_close_button);
        closeButton.setOnClickListener(this);
        blankView = (BlankView) view.findViewById(R.id.blank_view);
        blankView.setPullRefreshEnable(true);

        // 热门视频列表
        hotList = (XBaseView) view.findViewById(R.id.x_base_view_hot);
        // Two vertical columns, whose item heights may differ.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        hotList.getRecyclerView().setLayoutManager(staggeredGridLayoutManager);
        // The -3dp horizontal padding offsets the 3dp outer margin each item gets below, so items
        // line up with the list edges while neighbouring columns sit 6dp apart (3dp + 3dp).
        hotList.getRecyclerView().setPadding(-AppUtil.dp2px(3), 0, -AppUtil.dp2px(3), 0);
        hotList.getRecyclerView().addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = AppUtil.dp2px(3);
                outRect.right = AppUtil.dp2px(3);
                // DigestBannerView items get no top offset and every other item gets 2dp; all
                // items get 3dp below.
                if (view instanceof DigestBannerView) {
                    outRect.top = 0;
                    outRect.bottom = AppUtil.dp2px(3);
                } else {
                    outRect.top = AppUtil.dp2px(2);
                    outRect.bottom = AppUtil.dp2px(3);
                }
            }
        });
        hotAdapter = new DigestAdapter(getActivity(), hotList, hotCallback, "");
        // hotAdapter handles the list's own load events and, at first, the BlankView pull-refresh;
        // the pull-refresh listener moves between adapters whenever the lists are swapped.
        hotList.setUnifyListener(hotAdapter);
        blankView.setXRefreshViewListener(hotAdapter);
        // “热门”banner
        hotBanner = new DigestLiveBannerView(getContext());
        hotList.getRecyclerView().setHasFixedSize(true);
        // The banner is installed as the list's header, so it scrolls with the items.
        hotList.getItemAdapter().setHeaderView(hotBanner, hotList.getRecyclerView());
        bannerContainer = hotBanner.newLayout;
        hotBanner.setType(true);
        // Tapping the hot banner's newLayout switches to the new list and reloads its first page
        // on every tap, even if it was loaded before.
        bannerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hotList.setVisibility(View.GONE);
                newList.setVisibility(View.VISIBLE);
                newList.loadFirstPage();
                blankView.setXRefreshViewListener(newAdapter);
                showingHot = false;
            }
        });
        // 近期视频列表
        newList = (XBaseView) view.findViewById(R.id.x_base_view_new);
        // The new list starts hidden, matching showingHot's initial value of true.
        newList.setVisibility(View.GONE);
        StaggeredGridLayoutManager newStaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        newList.getRecyclerView().setLayoutManager(newStaggeredGridLayoutManager);
        newList.getRecyclerView().setPadding(-AppUtil.dp2px(3), 0, -AppUtil.dp2px(3), 0);
        newList.getRecyclerView().addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = AppUtil.dp2px(3);
                outRect.right = AppUtil.dp2px(3);
                if (view instanceof DigestBannerView) {
                    outRect.top = 0;
                    outRect.bottom = AppUtil.dp2px(3);
                } else {
                    outRect.top = AppUtil.dp2px(2);
                    outRect.bottom = AppUtil.dp2px(3);
                }
            }
        });
        newAdapter = new DigestAdapter(getActivity(), newList, newCallback, "");
        newList.setUnifyListener(newAdapter);
        newBanner = new DigestLiveBannerView(getContext());
        newList.getRecyclerView().setHasFixedSize(true);
        newList.getItemAdapter().setHeaderView(newBanner, newList.getRecyclerView());
        newBannerContainer = newBanner.recommendLayout;
        newBanner.setType(false);
        // The reverse switch shows and reloads the hot list and hands pull-refresh back to
        // hotAdapter.
        newBannerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hotList.setVisibility(View.VISIBLE);
                hotList.loadFirstPage();
                newList.setVisibility(View.GONE);
                blankView.setXRefreshViewListener(hotAdapter);
                showingHot = true;
            }
        });

        //关注的正在直播的
        followedLivingView = (FollowedLivingView) view.findViewById(R.id.follow_living_view);
        // The strip reports its text back through onTextReady.
        followedLivingView.setCallBack(this);

        statusView = (TextView) view.findViewById(R.id.top_view_status);
        statusView.setOnClickListener(this);

        newList.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView,newState);
            }
        });

        hotList.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView,newState);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes reporting and banner autoplay on both lists, whether or not each one is visible.
        setPlaybackActive(true);
        // Runs only after onStop has set pendingRefresh, while the fragment is visible to the user
        // and the title contains the live string; the strip gets the top item id of whichever list
        // is shown.
        if (pendingRefresh && getUserVisibleHint() && title.contains(MyApplication.getResString(R.string.live))) {
            pendingRefresh = false;
            followedLivingView.loadData(showingHot ? firstHotId : firstNewId);   // 重进应用刷新上面的条
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Pager visibility drives playback together with onResume and onStop.
        setPlaybackActive(isVisibleToUser);
    }

    /**
     * 设置播放器置激活状态

     */
    public void setPlaybackActive(boolean active) {
        // Each member is null-checked because setUserVisibleHint can be called before onCreateView
        // has created them.
        if (active) {
            if (hotAdapter != null) hotAdapter.startReport();
            if (hotBanner != null) hotBanner.startAutoPlay();
            if (newAdapter != null) newAdapter.startReport();
            if (newBanner != null) newBanner.startAutoPlay();
        } else {
            if (hotAdapter != null) hotAdapter.stopReport();
            if (hotBanner != null) hotBanner.stopAutoPlay();
            if (newAdapter != null) newAdapter.stopReport();
            if (newBanner != null) newBanner.stopAutoPlay();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Arms the one-time followed-living reload for the next onResume.
        pendingRefresh = true;
        setPlaybackActive(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null checks cover a fragment that is destroyed before its view was ever created.
        if (hotAdapter != null) {
            hotAdapter.unregisterAttachListeners();
        }
        if (newAdapter != null) {
            newAdapter.unregisterAttachListeners();
        }
    }

    @Override
    protected void loadData(ResultCallback cb, boolean showSpinner, boolean forceUpdate) {
        // After the base class runs, only the shown list is loaded, and only if its first page has
        // not been loaded yet.
        super.loadData(cb, showSpinner, forceUpdate);
        refreshCurrentList();
    }

    @Override
    protected void onUserVisible() {
        // Becoming visible triggers a load only for fragments created with refreshOnLoad.
        if (refreshOnLoad) {
            refreshCurrentList();
        }
    }

    /**
     * 当前显示的列表尚未加载首页时加载首页
     */
    private void refreshCurrentList() {
        // Example: with showingHot false and newList.firstPageLoaded true, nothing is loaded.
        if (showingHot) {
            if (!hotList.firstPageLoaded) hotList.loadFirstPage();
        } else {
            if (!newList.firstPageLoaded) newList.loadFirstPage();
        }
    }

    @Override
    public void onTextReady(String text) {
        // Text comes from FollowedLivingView. Non-empty text slides the bar in once and then
        // replaces its text; empty text hides the bar only if it is currently shown.
        if (EmptyCheckUtil.hasText(text)) {
            if (statusView.getVisibility() != View.VISIBLE) {
                showStatus();
            }
            statusView.setText(text);
        } else {
            if (statusView.getVisibility() == View.VISIBLE) {
                hideStatus();
            }
        }
    }

    private void showStatus() {
        statusView.setVisibility(View.VISIBLE);
        // Slides the bar from 36dp above its place down into place over 150ms at constant speed.
        ObjectAnimator animator = ObjectAnimator.ofFloat(statusView, "translationY", AppUtil.dp2px(-36), 0);
        animator.setDuration(150);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    private void hideStatus() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(statusView, "translationY", 0, AppUtil.dp2px(-36));
        animator.setDuration(150);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        // The bar becomes GONE only when the slide-up ends, so it stays visible while the
        // animation runs.
        animator.addListener(new AnimatorEndListener() {

            @Override
            public void onAnimationEnd(Animator animation) {
                statusView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_task_entrance_close_button:
                entranceLayout.setVisibility(View.GONE);
                break;
            // Tapping the tip hides it, and the shown list reloads only if its first page has not
            // been loaded.
            case R.id.top_view_status:
                hideStatus();
                refreshCurrentList();
        }
    }
}
