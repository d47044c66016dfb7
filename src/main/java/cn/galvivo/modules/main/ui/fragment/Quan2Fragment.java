/*
 * Shows a feed of posts with pull-to-refresh and cursor-based paging, and reports which posts
 * stayed on screen long enough. loadFeed fetches the first page, and onLoadMore hands the last
 * item's seq to searchFeed. Scroll events, lifecycle callbacks and reportHandler call
 * trackVisibleItems, which times each visible item. Items past displayThreshold go into
 * pendingReports. sendExposureReports posts those ids with the latest traceId and sceneId, either
 * on the periodic 103 message or when the fragment is paused or hidden. Logged-out users also get
 * a header with a banner and a horizontal list of users they can follow.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.DmRequestBody;
import cn.galvivo.bean.QuanData;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.CommentEvent;
import cn.galvivo.bean.eventbus.DeleteVideoEvent;
import cn.galvivo.bean.eventbus.LikeEvent;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.bean.eventbus.VideoSendGiftEvent;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.adapter.CityFriendsAdapter;
import cn.galvivo.modules.main.ui.adapter.QuanAdapter;
import cn.galvivo.net.QuanStationApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.RefreshHeaderView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Callbacks.ResultCallback;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.NetworkUtils;

import com.andview.refreshview.XRefreshView;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Quan2Fragment extends BaseFragment {

    /**
     * Both ids are overwritten from each feed response that carries a non-empty value, copied onto
     * the adapter, and sent with every exposure report.
     */
    public String traceId;
    public String sceneId;

    private XRefreshView refreshView;
    private RecyclerView recyclerView;
    private QuanAdapter adapter;
    private LinearLayoutManager layoutManager;
    private View headerView;
    private RecyclerView headerRecyclerView;
    private CityFriendsAdapter friendsAdapter;
    private ImageView bannerView;
    private View loginView;
    private BlankView blankView;
    /**
     * When true, the next loadFeed passes true as its second argument even off Wi-Fi; loadFeed
     * resets it after one fetch.
     */
    private boolean forceRefresh;

    /**
     * Used both for the first page in loadFeed and for each later page in searchFeed.
     */
    private int pageSize = 20;


    /**
     * These static finals are read from Settings once, when the class is initialised, so later
     * config changes do not reach them.
     */
    public static final float displayThreshold = Settings.getInstance().config.display_threshold;//收集期间曝光超过此值的内容后续有上报，单位：秒
    public static final float displayReportInterval = Settings.getInstance().config.display_report_interval;//上报收集单位间隔，单位：秒

    /**
     * True only while the fragment is resumed and visible to the user; it gates tracking from
     * scroll events and both handler messages.
     */
    private boolean visibleToUser = false;

    /**
     * exposeTime is the wall-clock time in milliseconds when the item was first seen in its
     * current stretch on screen; itemId repeats the map key.
     */
    public static class ExposureItem{
        public long exposeTime;
        public String itemId;
    }
    //缓存当前可见视频
    private HashMap<String, ExposureItem> visibleItems = new HashMap<>();
    //等待上报
    private HashMap<String, ExposureItem> pendingReports = new HashMap<>();
    //上一次上报的内容
    private HashMap<String, ExposureItem> lastReported = new HashMap<>();

    /**
     * Both refresh views, the blank view shown for an empty feed and the list, reload through
     * loadFeed. 100 ms after each result, visible rows are recounted so the new items start
     * timing; load-more is wired only on the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quan2, container, false);

        loginView = view.findViewById(R.id.to_login);
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin();
            }
        });

        blankView = (BlankView) view.findViewById(R.id.blank_view);
        blankView.setPullRefreshEnable(true);
        blankView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh() {
                loadFeed(new ResultCallback() {
                    @Override
                    public void onResult(Object[] result) {
                        blankView.stopRefresh();
                        //刷新后手动统计一次可见内容
                        reportHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                trackVisibleItems(true);
                            }
                        }, 100);

                    }
                });

            }
        });

        refreshView = (XRefreshView) view.findViewById(R.id.xrefreshview);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        refreshView.setPullRefreshEnable(true);
        refreshView.setPullLoadEnable(false);
        refreshView.setSilenceLoadMore(true);
        refreshView.setPreLoadCount(10);
        refreshView.setCustomHeaderView(new RefreshHeaderView(getContext()));
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh() {
                loadFeed(new ResultCallback() {
                    @Override
                    public void onResult(Object[] result) {
                        refreshView.stopRefresh();
                        //刷新后手动统计一次可见内容
                        reportHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                trackVisibleItems(true);
                            }
                        }, 100);

                    }
                });

            }

            @Override
            public void onLoadMore(boolean isSilence) {
                // The last loaded item's seq is the cursor for the next page; with an empty list
                // no request is made.
                if(EmptyCheckUtil.isNotEmpty(adapter.getDataList())){
                    searchFeed(adapter.getDataList().get(adapter.getDataList().size() - 1).getSeq());
                }

            }
        });
        adapter = new QuanAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        layoutManager = new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        setupScrollListener();

        return view;
    }

    private void openLogin() {
        RegisterAndLoginActivity.start(getContext(), true, false);
    }

    private void setupScrollListener(){
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(visibleToUser) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        trackVisibleItems(true);
                    } else {
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            trackVisibleItems(true);
                        }
                    }
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });
    }

    //记录当前可见内容，持续曝光超过阈值的加入待上报
    private void trackVisibleItems(boolean delayedReport){
        // layoutManager is null until onCreateView has run.
        if(layoutManager == null) return;
        int start = layoutManager.findFirstVisibleItemPosition();
        int end= layoutManager.findLastVisibleItemPosition();
        List<QuanData> quans = adapter.getDataList();
        // findFirstVisibleItemPosition returns -1 when nothing is laid out, and end must index
        // into the data list, so both bounds are checked before reading items.
        if(quans != null && (start >=0) && (end < quans.size())){
            HashMap<String,ExposureItem> items = new HashMap<>();
            // Example with a 2 s threshold: an item first seen at t=0 is stored with that time; a
            // pass at t=2.5 s finds it in visibleItems, 2500 > 2000, so it is kept and queued in
            // pendingReports. Items with an empty dm_item_id are skipped.
            for(int i = start; i < end+1; i++) {
                String id = quans.get(i).dm_item_id;
                if(!TextUtils.isEmpty(id)){
                    if(visibleItems.get(id) == null){
                        ExposureItem item = new ExposureItem();
                        item.itemId = id;
                        item.exposeTime = System.currentTimeMillis();
                        items.put(id,item);
                    }else{
                        ExposureItem item = visibleItems.get(id);
                        if((item.exposeTime > 0) && (System.currentTimeMillis() - item.exposeTime) > displayThreshold*1000){
                            items.put(id, item);
                            pendingReports.put(id, item);
                        }
                    }
                }
            }
            // Replacing visibleItems with this pass's map drops rows that have left the screen, so
            // their timing starts over if they come back.
            visibleItems.clear();
            if(items.size() > 0) {
                visibleItems.putAll(items);
            }

            if(delayedReport ) {
                // The recount delay is displayThreshold × 11000 ms, for example 22000 ms for a 2 s
                // threshold, truncated to int.
                reportHandler.sendEmptyMessageDelayed(104, (int) (displayThreshold * 11000));
            }

        }

    }

    private void sendExposureReports(){
        // Builds one request from the current sceneId and traceId and every pending id; it does
        // nothing when no ids are pending.
        DmRequestBody body = new DmRequestBody();
        body.scene_id = sceneId;
        body.trace_id = traceId;
        body.item_id = new ArrayList<>();
        if(pendingReports.size() > 0){
            // HashMap.equals compares both keys and ExposureItem values, and ExposureItem does not
            // override equals, so values match only when they are the same instances. An item
            // still on screen keeps its instance, so an unchanged set is sent once; on a match the
            // method returns without clearing pendingReports.
            if(!pendingReports.equals(lastReported)) {
                lastReported.clear();
                lastReported.putAll(pendingReports);
            }else{
                return;
            }

            for(Map.Entry<String, ExposureItem> entry : pendingReports.entrySet()){
                String key = entry.getKey();
                body.item_id.add(key);
            }
            pendingReports.clear();

            // The response is not read and a failure is not retried, so ids already cleared from
            // pendingReports are not queued again.
            RetrofitManager.getInstance().getApi().reportDm("show", body).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        response.body();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        call.cancel();
                    }
                });
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment. Message
     * 103 is a repeating report loop; 104 is a one-shot recount.
     */
    public Handler reportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 103://曝光内容定时上报
                    if(visibleToUser) {
                        sendExposureReports();
                    }
                    // The loop reposts itself whether or not the fragment is visible, and stops
                    // only when removeMessages(103) runs in onPause, setUserVisibleHint(false) or
                    // onDestroyView.
                    reportHandler.sendEmptyMessageDelayed(103,(int)(displayReportInterval*1000));
                    break;
                case 104://达到曝光阈值后重新统计一次可见内容
                    if(visibleToUser) {
                        trackVisibleItems(false);
                        // This drops any other queued 104 messages, such as those from scroll
                        // events; trackVisibleItems(false) queues no new one.
                        reportHandler.removeMessages(104);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription lasts from onCreate to onDestroy, which is longer than the view's
        // lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume and setUserVisibleHint run the same start sequence, because in a pager the hint
        // can change while the fragment stays resumed. The first recount comes after one threshold
        // and the first report after one interval.
        if (getUserVisibleHint()) {
            visibleToUser = true;
            trackVisibleItems(true);
            reportHandler.sendEmptyMessageDelayed(104, (int) (displayThreshold * 1000));
            reportHandler.sendEmptyMessageDelayed(103, (int) (displayReportInterval * 1000));
        } else {
            visibleToUser = false;
        }
    }



    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Tracking starts only when the fragment is both visible and resumed. Hiding it flushes
        // what already crossed the threshold, forgets on-screen timings and stops both messages.
        if (isVisibleToUser && isResumed()) {
            visibleToUser = true;
            trackVisibleItems(true);
            reportHandler.sendEmptyMessageDelayed(104, (int) (displayThreshold * 1000));
            reportHandler.sendEmptyMessageDelayed(103, (int) (displayReportInterval * 1000));
        } else if (!isVisibleToUser) {
            visibleToUser = false;
            visibleItems.clear();
            sendExposureReports();
            reportHandler.removeMessages(104);
            reportHandler.removeMessages(103);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending ids are sent before the timers stop, so exposures that already passed the
        // threshold are not lost on pause.
        visibleToUser = false;
        visibleItems.clear();
        sendExposureReports();

        reportHandler.removeMessages(104);
        reportHandler.removeMessages(103);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommentEvent event) {
        adapter.addComment(event.getComment());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LikeEvent event) {
        adapter.refreshCurrentItem();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeleteVideoEvent event) {
        adapter.removeCurrentItem();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        // Reloads the feed after a purchase by starting the refresh view's refresh; loadData
        // ignores its arguments.
        loadData(null, false, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSendGiftEvent event) {
        adapter.onGiftSent(event);
    }

    @Override
    protected void onUserVisible() {
        // Automatic reload when the fragment becomes visible happens only on Wi-Fi.
        if (NetworkUtils.isWifi()) {
            loadData(null, false, true);
        }
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    private void loadFeed(final ResultCallback callback) {
        new AsyncTask<String, Void, FeedResult>() {
            private List<QuanData> quanList;

            @Override
            protected FeedResult doInBackground(String... params) {
                // Runs on a background thread. The second argument is true when a refresh is
                // forced or the device is on Wi-Fi. The ids from the response are written here,
                // off the main thread, to both the fragment and the adapter.
                FeedResult result = QuanStationApi.getQuan2Data(pageSize, forceRefresh || NetworkUtils.isWifi(), true);
                quanList = result.feeds;
                if(!TextUtils.isEmpty(result.traceId)){
                    traceId = result.traceId;
                    if(adapter != null) {
                        adapter.traceId = traceId;
                    }
                }
                if(!TextUtils.isEmpty(result.sceneId)){
                    sceneId = result.sceneId;
                    if(adapter != null) {
                        adapter.sceneId = sceneId;
                    }
                }
                // Resetting here limits one setForceRefresh(true) to a single load.
                forceRefresh = false;
                return result;
            }

            @Override
            protected void onPostExecute(FeedResult result) {
                adapter.setDataList(quanList);
                if (EmptyCheckUtil.isNotEmpty(quanList)) {
                    // A non-empty new feed scrolls back to the top.
                    recyclerView.smoothScrollToPosition(0);
                }
                // The empty-feed blank view is shown only to logged-in users; logged-out users get
                // the header instead.
                if (EmptyCheckUtil.isEmpty(quanList) && ServerApi.isLoggedIn()) {
                    blankView.setVisibility(View.VISIBLE);
                    blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.quan_data_none));
                } else {
                    blankView.setVisibility(View.GONE);
                }
                // The callback runs before the header work, so the refresh indicator stops even if
                // the early return below is taken.
                if (callback != null) {
                    callback.onResult();
                }
                // Logged-in users get no header. For logged-out users the header is inflated once
                // and reused, and each load updates its banner and user list.
                if (ServerApi.isLoggedIn()) {
                    adapter.setHeaderView(null, recyclerView);
                } else {
                    if (headerView == null) {
                        // If the fragment is detached there is no context to inflate with, so the
                        // header is skipped for this load.
                        if (getActivity() == null) {
                            return;
                        }
                        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.quan_header_view, (ViewGroup) recyclerView.getParent(), false);
                        bannerView = (ImageView) headerView.findViewById(R.id.banner);
                        headerRecyclerView = (RecyclerView) headerView.findViewById(R.id.recyclerview);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                        headerRecyclerView.setLayoutManager(layoutManager);

                        List<User> friends = new ArrayList<>();
                        friendsAdapter = new CityFriendsAdapter(friends);
                        friendsAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                            @Override
                            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                                switch (view.getId()) {
                                    case R.id.tv_follow:
                                        followUser(position);
                                        break;
                                }
                            }
                        });
                        headerRecyclerView.setAdapter(friendsAdapter);
                    }
                    ImageLoader.loadImage(getContext(), result.bannerUrl, 0, bannerView);
                    friendsAdapter.setNewData(result.users);
                    adapter.setHeaderView(headerView, recyclerView);
                }
            }
        }.execute();
    }

    private void followUser(final int pos) {
        // afterLogin returning false stops the follow here.
        if (!AppUtil.afterLogin(getContext())) return;

        final User user = friendsAdapter.getItem(pos);
        final Dialog dialog = AppUtil.showProgressDialog(getContext(), MyApplication.getResString(R.string.submit));
        new AsyncTask<String, Void, Integer>() {

            @Override
            protected Integer doInBackground(String... params) {
                return ServerApi.followUser(user.getIdInServer() + "", "quan");
            }

            @Override
            protected void onPostExecute(Integer result) {
                AppUtil.safeDismiss(dialog);
                // Any positive result counts as success; the user is marked followed (state 1) and
                // only that row is redrawn, using the position captured at click time.
                if (result > 0) {
                    user.setFollowState(1);
                    friendsAdapter.notifyItemChanged(pos);
                }
            }
        }.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing both messages keeps queued reports and recounts from running against a
        // destroyed view.
        reportHandler.removeMessages(103);
        reportHandler.removeMessages(104);
    }

    @Override
    protected void loadData(ResultCallback callback, boolean isLoadMore, boolean isAutoRefresh) {
        refreshView.startRefresh();
    }

    public void searchFeed(final String param) {
        new AsyncTask<String, Void, Integer>() {
            private List<QuanData> quanList;

            @Override
            protected Integer doInBackground(String... params) {
                // param is the seq cursor from the last loaded item. The result is always 1, so
                // the load-more indicator stops and any non-empty page is appended.
                quanList = QuanStationApi.getQuanList(param, pageSize);
                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                refreshView.stopLoadMore();
                if (result == 1) {
                    if (EmptyCheckUtil.isNotEmpty(quanList)) {
                        adapter.appendData(quanList);
                    }
                }
            }
        }.execute();
    }


    /**
     * Returned by QuanStationApi.getQuan2Data. bannerUrl and users feed only the logged-out
     * header, and feeds replaces the list.
     */
    public static class FeedResult {
        public String traceId;
        public String sceneId;
        public String bannerUrl;
        public List<QuanData> feeds;
        public List<User> users;
    }


}
