/*
 * One category tab of a feed: a two-column staggered grid of hot items under a banner header, with
 * an optional task entrance image and a sliding top status bar. onCreate reads the arguments set
 * by newInstance. A title containing the localized "hot" string also triggers a network request
 * for a task notice, whose image opens a different route depending on login state. dataLoader
 * fetches the first page into stationHot and hands it to DigestAdapter. Later pages are keyed by
 * the last item's seq and q, and their q_text is shown in the top status bar. Tapping the bar
 * hides it and refreshes. Visibility changes start or stop the adapter's reporting and the
 * banner's auto-play.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.StationHot;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.modules.main.model.bean.HotItem;
import cn.galvivo.modules.main.ui.adapter.DigestAdapter;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.QuanStationApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.DigestBannerView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.animation.AnimatorEndListener;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubDigestFragment extends BaseFragment implements View.OnClickListener {

    private XBaseView listView;
    private BlankView blankView;
    private ImageView entranceImage;
    private RelativeLayout entranceContent;
    private Button entranceCloseButton;
    private DigestBannerView bannerView;

    private String categoryId;
    private String firstItemKey;
    public String title;
    private DigestAdapter adapter;
    /**
     * Copied from the "refresh" argument. It makes onUserVisible refresh the list and forces the
     * refresh flag in fetchList.
     */
    private boolean needRefresh;
    /**
     * Used for both the first fetch and every later page.
     */
    private int pageSize = 20;
    private boolean stopped;
    private TextView topStatusView;
    /**
     * Result of the latest first-page fetch. loadPage updates its q_text; setList reads its
     * banners; setLoadComplete reads its q_text.
     */
    private StationHot stationHot;

    /**
     * The keys "id", "name" and "refresh" written here are the ones onCreate reads back.
     */
    public static SubDigestFragment newInstance(String id, String name, boolean needRefresh) {
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("name", name);
        args.putBoolean("refresh", needRefresh);

        SubDigestFragment f = new SubDigestFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        categoryId = bundle.getString("id");
        needRefresh = bundle.getBoolean("refresh");
        title = bundle.getString("name");
        // title must be non-null for this check. The notice request starts in onCreate, before
        // onCreateView assigns the entrance views its callback uses.
        if (title.contains(MyApplication.getResString(R.string.hot))) {
            loadTaskNotice();
        }
    }

    @Override
    protected JSONObject getStatInfo() {
        JSONObject jsonObject = new JSONObject();
        // A JSONException is only printed, so the object may be returned with fewer fields.
        try {
            jsonObject.put("title", title);
            jsonObject.put("category_id", categoryId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sub_digest, container, false);
        entranceImage = (ImageView) view.findViewById(R.id.new_task_entrance);
        entranceContent = (RelativeLayout) view.findViewById(R.id.new_task_entrance_cotent);
        entranceCloseButton = (Button) view.findViewById(R.id.new_task_entrance_close_button);
        entranceCloseButton.setOnClickListener(this);
        blankView = (BlankView) view.findViewById(R.id.blank_view);

        blankView.setPullRefreshEnable(true);
        listView = (XBaseView) view.findViewById(R.id.x_base_view);
        // Two vertical columns give the staggered grid layout.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        listView.getRecyclerView().setLayoutManager(manager);
        // The negative 3dp side padding cancels the 3dp left and right offsets added below, so the
        // outer cells line up with the screen edges. Example: an outer edge gives -3 + 3 = 0dp,
        // while two neighbouring cells are 3 + 3 = 6dp apart.
        listView.getRecyclerView().setPadding(-AppUtil.dp2px(3), 0, -AppUtil.dp2px(3), 0);
        listView.getRecyclerView().addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = AppUtil.dp2px(3);
                outRect.right = AppUtil.dp2px(3);
                // The banner header gets no top gap. Every other cell gets 2dp on top, and all
                // cells get 3dp at the bottom.
                if (view instanceof DigestBannerView) {
                    outRect.top = 0;
                    outRect.bottom = AppUtil.dp2px(3);
                } else {
                    outRect.top = AppUtil.dp2px(2);
                    outRect.bottom = AppUtil.dp2px(3);
                }

            }
        });
        adapter = new DigestAdapter(getActivity(), listView, dataLoader, title);
        // The same adapter receives refresh callbacks from both the list and the blank view, and
        // it was given dataLoader to fetch with.
        listView.setUnifyListener(adapter);
        blankView.setXRefreshViewListener(adapter);
        bannerView = new DigestBannerView(getContext());
        listView.getRecyclerView().setHasFixedSize(true);
        // The banner becomes the list's header, which is why the decoration above tests for
        // DigestBannerView.
        listView.getItemAdapter().setHeaderView(bannerView, listView.getRecyclerView());

        topStatusView = (TextView) view.findViewById(R.id.top_view_status);
        topStatusView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onStop: reporting and banner auto-play resume whenever the fragment returns
        // to the foreground.
        updateVisibility(true);
    }

    private void loadTaskNotice() {
        RetrofitManager.getInstance()
                .getApi()
                .getHomeTaskNotice("8888")
                .enqueue(new Callback<BaseResponse<HomeTaskNoticeInfo>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<HomeTaskNoticeInfo>> call, Response<BaseResponse<HomeTaskNoticeInfo>> response) {
                        // A null body, null data or any state other than 200 leaves the entrance
                        // exactly as it was.
                        if (response.body() == null || response.body().data == null || response.body().state != 200) {
                            return;
                        }
                        final HomeTaskNoticeInfo info = response.body().data;
                        // The entrance appears only when image_url is non-null. The route is
                        // chosen at click time, so a user who logs in after loading gets
                        // login_route.
                        if (info.image_url != null) {
                            entranceContent.setVisibility(View.VISIBLE);
                            ImageLoader.loadImageDirect(MyApplication.getContext(), info.image_url, 0, entranceImage);
                            entranceImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Map stringObjectMap = ApiClient.isLoggedIn() ?
                                            info.login_route :
                                            info.unlogin_route;

                                    UnifyJumpHandler.INS.jump(getActivity(), stringObjectMap, true);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<HomeTaskNoticeInfo>> call, Throwable t) {
                        // A failed request hides the entrance.
                        entranceContent.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateVisibility(isVisibleToUser);
    }

    /**
     * The null checks cover calls that arrive before onCreateView has created the adapter and
     * banner, since setUserVisibleHint can be called that early.
     */
    public void updateVisibility(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (adapter != null) {
                adapter.startReport();
            }
            if (bannerView != null) {
                bannerView.startAutoPlay();
            }
        } else {
            if (adapter != null) {
                adapter.stopReport();
            }
            if (bannerView != null) {
                bannerView.stopAutoPlay();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
        updateVisibility(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Detaches the adapter's attach listeners when the fragment is destroyed.
            adapter.unregisterAttachListeners();
        }
    }

    /**
     * Carries the notice image and the two routes used by the entrance click handler.
     */
    public class HomeTaskNoticeInfo implements BaseBean {
        String image_url;
        Map<?, ?> login_route;
        Map<?, ?> unlogin_route;
    }

    @Override
    protected void loadData(ResultCallback callback, boolean loadCache, boolean isOnCreate) {
        super.loadData(callback, loadCache, isOnCreate);
        // Every loadData call ends in a list refresh, after the base class has handled the
        // callback.
        refreshList();
    }

    @Override
    protected void onUserVisible() {
        // Tabs created without the refresh argument do not reload just because they become
        // visible.
        if (needRefresh) {
            refreshList();
        }
    }

    private void refreshList() {
        // A refresh is not started while the list's own needRefresh flag is set.
        if (!listView.needRefresh) {
            listView.startRefresh();
        }
    }

    BaseListLoader.DataSource dataLoader = new BaseListLoader.DataSource() {

        @Override
        public List fetchList(boolean first) {
            // The second argument is true on the first load, for tabs created with refresh, or on
            // Wi-Fi. Example: a later fetch on mobile data in a tab created without refresh passes
            // false.
            stationHot = QuanStationApi.getStationHot(pageSize, (first || needRefresh || NetworkUtils.isWifi()), categoryId, null);
            if (adapter != null) {
                // adapter is still null if this runs before onCreateView, and then binding is
                // skipped.
                adapter.bindDmInfo(stationHot);
            }
            if (EmptyCheckUtil.hasCollectionItems(stationHot.getHotItems())) {
                // Updated only when items came back, so an empty fetch keeps the previous key.
                firstItemKey = ((HotItem) stationHot.getHotItems().get(0)).q;
            }
            return stationHot.getHotItems();
        }

        @Override
        public List loadPage(int page) {
            // Paging is keyed by the last loaded item, not by the page number, which is unused.
            // Example: with 20 items, the item at index 19 supplies seq and q for the request. An
            // empty list returns null instead.
            int itemCount = listView.getData().size();
            if (itemCount == 0) {
                return null;
            } else {
                HotItem lastItem = (HotItem) listView.getData().get(itemCount - 1);
                StationHot hotItems = QuanStationApi.getStationHotItems(lastItem.seq, pageSize, categoryId, lastItem.q, null);
                // Only q_text is carried into stationHot. The first fetch's banners and items stay
                // as they were.
                stationHot.q_text = hotItems.q_text;
                return hotItems.hotItems;
            }
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void setList(boolean first, List list) {
            // Ends the blank view's pull-refresh indicator after every load, first or later.
            blankView.stopRefresh();
            if (first) {
                // Banners appear only if the first fetch returned hot items. Otherwise the banner
                // is cleared with null.
                if (stationHot != null && EmptyCheckUtil.hasCollectionItems(stationHot.getHotItems())) {
                    bannerView.setData(stationHot.getBanners());
                } else {
                    bannerView.setData(null);
                }
            }
        }

        @Override
        public void setLoadComplete(boolean first) {
            // A first load decides the blank view: live tabs get the my_live_none promote and
            // other tabs get null info. Later loads instead show stationHot's q_text, if it has
            // any text, in the top status bar.
            if (first) {
                if (EmptyCheckUtil.hasCollectionItems(listView.getData())) {
                    blankView.setVisibility(View.GONE);
                } else {
                    blankView.setVisibility(View.VISIBLE);
                    if (title.contains(MyApplication.getResString(R.string.live))) {
                        blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.my_live_none));
                    } else {
                        blankView.setInfo(null);
                    }
                }
            } else if (stationHot != null && EmptyCheckUtil.hasText(stationHot.q_text)) {
                // The bar animates in only when it is not already visible, so repeated pages just
                // replace its text.
                if (topStatusView.getVisibility() != View.VISIBLE) {
                    showTopStatus();
                }
                topStatusView.setText(stationHot.q_text);
            }
        }
    };

    private void showTopStatus() {
        topStatusView.setVisibility(View.VISIBLE);
        // Slides the bar from 36dp above its position into place over 150ms at a constant speed.
        ObjectAnimator animator = ObjectAnimator.ofFloat(topStatusView, "translationY", AppUtil.dp2px(-36), 0);
        animator.setDuration(150);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    private void hideTopStatus() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(topStatusView, "translationY", 0, AppUtil.dp2px(-36));
        animator.setDuration(150);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        // The bar is set to GONE only when the slide-out ends, so it stays visible while it moves.
        animator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                topStatusView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_task_entrance_close_button:
                entranceContent.setVisibility(View.GONE);
                break;
            case R.id.top_view_status:
                // Tapping the status bar slides it away and reloads the list through the same
                // guard that refreshList applies.
                hideTopStatus();
                refreshList();
                break;
        }
    }
}
