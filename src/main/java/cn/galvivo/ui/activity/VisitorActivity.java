/*
 * Shows the signed-in user's visitors in a paged list: a header with today's and total counts,
 * then a date row followed by that date's visitors. loadRecords requests 10 records per page
 * through Retrofit. bindRecord replaces the list for page 1 and appends for later pages, and the
 * number of users returned decides whether more pages are requested. Page 1 is also cached as JSON
 * in preferences and shown when a request fails offline. The page field is shared by load-more,
 * the callbacks and buildItems, so it must match the page whose response is being bound.
 */
package cn.galvivo.ui.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.ResponseUtils;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.bean.VisitRecordInfo;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.StatUtils;

import com.blankj.utilcode.util.ThreadUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VisitorActivity extends BaseActivity implements View.OnClickListener, BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * These views are bound by ButterKnife.bind in onCreate and must not be used before it.
     */
    @BindView(R.id.rlv_visitor)
    RecyclerView mVisitorRlv;
    @BindView(R.id.mGuideUserRl)
    RelativeLayout mGuideUserRl;
    @BindView(R.id.mIntroTv)
    TextView mIntroTv;
    @BindView(R.id.mLeftIntroCiv)
    CircleImageView mLeftIntroCiv;
    @BindView(R.id.mMidIntroCiv)
    CircleImageView mMidIntroCiv;
    @BindView(R.id.mRightIntroCiv)
    CircleImageView mRightIntroCiv;

    private TextView todayTotalText;
    private TextView todayCountText;
    /**
     * One-based number of the page last requested; raised before a load-more and lowered again
     * when that load fails.
     */
    private int page = 1;
    private VisitorAdapter adapter;
    /**
     * Latest request, kept so onDestroy can cancel it.
     */
    private Call<BaseResponse<VisitRecordInfo>> visitCall;

    private TextView activeVipText;
    private RelativeLayout emptyView;
    /**
     * Jump target from the last bound record, used by both activate-VIP buttons; stays null until
     * a record is bound.
     */
    private JsonElement route;
    @BindView(R.id.tv_limit_visitor_active_vip)
    TextView mLimitVisitorActiveVipTv;
    private Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_new);

        ButterKnife.bind(this);

        // Registration is needed for onMessageEvent and is undone in onDestroy.
        EventBus.getDefault().register(this);

        typeface = createTypeface();

        ApiClient.clearVisitorUnread();

        adapter = new VisitorAdapter();
        // The list scrolls only while mGuideUserRl is gone, so it follows the guide layout's
        // visibility.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return mGuideUserRl.getVisibility() == View.GONE;
            }
        };
        mVisitorRlv.setLayoutManager(layoutManager);
        adapter.bindToRecyclerView(mVisitorRlv);
        // Load-more is turned on, then switched off by the library when the first page does not
        // fill the screen.
        adapter.setEnableLoadMore(true);
        adapter.disableLoadMoreIfNotFullPage();

        LinearLayout header = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_visitor_header, null, false);
        ViewGroup.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        ((LinearLayout.LayoutParams) headerLayoutParams).topMargin = AppUtil.dp2px(20f);
        header.setLayoutParams(headerLayoutParams);

        // The empty view fills the list and stays invisible until the first response arrives, so
        // it never shows before data has loaded.
        emptyView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.view_visitor_empty, null, false);
        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        emptyView.setLayoutParams(layoutParams);

        activeVipText = (TextView) emptyView.findViewById(R.id.tv_active_vip);
        activeVipText.setOnClickListener(this);
        adapter.setEmptyView(emptyView);
        emptyView.setVisibility(View.INVISIBLE);
        adapter.setOnItemClickListener(this);
        mLimitVisitorActiveVipTv.setOnClickListener(this);

        todayCountText = (TextView) header.findViewById(R.id.tv_today_count);
        todayTotalText = (TextView) header.findViewById(R.id.tv_today_total);

        // The two header counters get the bundled font whenever createTypeface returns one.
        if(typeface != null) {
            todayTotalText.setTypeface(typeface);
            todayCountText.setTypeface(typeface);
        }

        adapter.addHeaderView(header);
        adapter.setOnLoadMoreListener(this, mVisitorRlv);
        mVisitorRlv.setAdapter(adapter);

        loadRecords();
    }

    private Typeface createTypeface() {
        // Loads the bold font from assets; a missing file makes createFromAsset throw.
        return Typeface.createFromAsset(getAssets(),"fonts/DIN-Bold.otf");
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

        // Debounces the tapped row so a double tap cannot open two detail screens.
        ClickDebouncer.disableViewBriefly(view);

        ListItem item = (ListItem) adapter.getItem(position);
        if (item instanceof UserItem) {
            Map<String, String> map = new HashMap<>();
            map.put("user_id", ServerApi.getCurrentUserId() + "");
            StatUtils.recordEventWithParams(5150301, map);

            UserItem userItem = (UserItem) item;
            if (userItem.visitor != null && userItem.visitor.user != null) {
                int user_id = userItem.visitor.user.user_id;
                // Only a positive user id opens the detail screen; date rows and users without ids
                // do nothing beyond the stat event.
                if (user_id > 0) {
                    NewUserDetailFontActivity.start(this, user_id);
                }
            }
        }
    }

    /**
     * Serializes the whole record with Gson under the key "my_visitor"; called off the main
     * thread, for page 1 only.
     */
    private void cacheRecord(VisitRecordInfo record) {
        Gson gson = new Gson();
        String recordText = gson.toJson(record);
        MyPreference.INSTANCE.setAttributeString("my_visitor", recordText);
    }

    /**
     * Returns null when nothing has been cached yet.
     */
    private VisitRecordInfo readCachedRecord() {
        String recordText = MyPreference.INSTANCE.getAttributeString("my_visitor", "");
        if (EmptyCheckUtil.isNotEmptyString(recordText)) {
            Gson gson = new Gson();
            return gson.fromJson(recordText, VisitRecordInfo.class);
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_active_vip:
            case R.id.tv_limit_visitor_active_vip:
                StatUtils.recordEvent(5150302);
                // The route is re-parsed as org.json and handed to the jump handler; if it fails
                // to parse or is absent, the VIP center opens with this screen's source tag.
                if (route != null) {
                    try {
                        JSONObject json = new JSONObject(route.toString());
                        UnifyJumpHandler.INS.jump(this, json, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        VipCenterActivity.start(this, "my_visitor_activity");
                    }
                } else {
                    VipCenterActivity.start(this, "my_visitor_activity");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadMoreRequested() {
        // The page is raised before the request; both failure paths lower it again so the next
        // load-more retries the same page.
        page += 1;
        loadRecords();
    }

    private void loadRecords() {
        visitCall = RetrofitManager.getInstance().getApi().getVisitRecords(page, 10);
        visitCall.enqueue(new Callback<BaseResponse<VisitRecordInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<VisitRecordInfo>> call, Response<BaseResponse<VisitRecordInfo>> response) {
                // Any response, successful or not, makes the empty view visible.
                emptyView.setVisibility(View.VISIBLE);
                if (ResponseUtils.isSuccess(response.body())) {
                    final VisitRecordInfo record = response.body().data;
                    // Only the first page is cached, so the offline fallback always holds page 1.
                    if (page == 1) {
                        // 异步保存到MyPreference
                        ThreadUtils.executeByIo(new ThreadUtils.SimpleTask<Runnable>() {

                            @Override
                            public Runnable doInBackground() throws Throwable {
                                // Runs on an IO thread; the empty callbacks discard both the
                                // result and any error.
                                cacheRecord(record);
                                return null;
                            }

                            @Override
                            public void onSuccess(Runnable result) {

                            }

                            @Override
                            public void onFail(Throwable t) {

                            }
                        });
                    }
                    // Binding happens inside the Retrofit callback, which Retrofit on Android runs
                    // on the main thread.
                    bindRecord(record);
                } else {
                    if (page > 1) {
                        page -= 1;
                    }
                    adapter.loadMoreFail();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<VisitRecordInfo>> call, Throwable t) {
                // A call cancelled by onDestroy returns here before touching any views.
                if (call.isCanceled()) {
                    return;
                }
                emptyView.setVisibility(View.VISIBLE);
                if (page > 1) {
                    page -= 1;
                }
                // The cache is used only when no network is available. Page is reset to 1 so
                // bindRecord replaces the list instead of appending to it.
                if (!NetworkUtils.isNetworkAvailable()) {
                    VisitRecordInfo record = readCachedRecord();
                    page = 1;
                    if (record != null) {
                        bindRecord(record);
                    }
                }
                adapter.loadMoreFail();
            }
        });
    }

    /**
     * For page 1 this chooses the extra UI. With no items, the activate button shows only when
     * buy_vip is 1. With items and buy_vip 1, the guide overlay and avatars show; otherwise the
     * overlay is hidden. Later pages append only.
     */
    private void bindRecord(VisitRecordInfo record) {
        route = record.route;
        todayCountText.setText("" + record.today_visitor_count);
        todayTotalText.setText("" + record.total_visitor_count);
        List<ListItem> items = buildItems(record);
        if (page == 1) {
            if (items.size() == 0) {
                if (record.buy_vip == 1) {
                    activeVipText.setVisibility(View.VISIBLE);
                } else {
                    activeVipText.setVisibility(View.GONE);
                }
            } else {
                boolean buyVIP = (record.buy_vip == 1);
                if (buyVIP) {
                    mGuideUserRl.setVisibility(View.VISIBLE);
                    List<User> visitorList = record.visitor_list;
                    showVisitorAvatars(record.total_visitor_count, visitorList);
                } else {
                    mGuideUserRl.setVisibility(View.GONE);
                }
            }
            adapter.setNewData(items);
        } else {
            adapter.addData(items);
        }

        // A full page of 10 users means more may exist; e.g. 7 users ends load-more. Users are
        // counted rather than list items, because date rows are added on top of them.
        int userCount = countUsers(record);
        if (userCount == 10) {
            adapter.loadMoreComplete();
        } else {
            adapter.loadMoreEnd();
        }

    }

    /**
     * Takes the icons of the first three visitors for the left, middle and right avatars. A slot
     * without a visitor keeps an empty string, so only the root dir is loaded for it.
     */
    private void showVisitorAvatars(int totalVisitorCount, List<User> visitorList) {

        String leftUrlStr = "";
        String midUrlStr = "";
        String rightUrlStr = "";

        if (CollectionUtil.hasCollectionItems(visitorList)) {
            for (int i = 0; i < visitorList.size(); i++) {
                String url = visitorList.get(i).getIcon();
                if (i == 0) {
                    leftUrlStr = url;
                } else if (i == 1) {
                    midUrlStr = url;
                } else if (i == 2) {
                    rightUrlStr = url;
                }
            }
        }

        Glide.with(this).load(AppConfig.getUserRootDir() + leftUrlStr).into(mLeftIntroCiv);
        Glide.with(this).load(AppConfig.getUserRootDir() + midUrlStr).into(mMidIntroCiv);
        Glide.with(this).load(AppConfig.getUserRootDir() + rightUrlStr).into(mRightIntroCiv);

        // The sentence reads "in the past N people visited you", with N the total visitor count.
        mIntroTv.setText("过去" + totalVisitorCount + "个人来看过你");

    }

    /**
     * Counts users over all date groups in the response, ignoring the date rows.
     */
    private int countUsers(VisitRecordInfo record) {
        int i = 0;
        for (VisitRecordInfo.SimpleRecord sr : record.visitor_group) {
            for (VisitRecordInfo.SimpleUserInfo su : sr.users) {
                i++;
            }
        }
        return i;
    }

    /**
     * For later pages, finds the last date row already in the adapter. A new group with the same
     * visit_date gets no second date row, so a day split across pages keeps one header: if page 1
     * ends inside day D and page 2 starts with D, only D's users are appended.
     */
    private List<ListItem> buildItems(VisitRecordInfo record) {
        List<ListItem> items = adapter.getData();
        String latestDate = "";
        if (CollectionUtil.hasCollectionItems(items) && page != 1) {
            for (int i = items.size() - 1; i >= 0; --i) {
                ListItem item = items.get(i);
                if (item instanceof DateItem) {
                    latestDate = ((DateItem) item).visitDate;
                    break;
                }
            }
        }
        List<ListItem> list = new ArrayList<>();
        for (VisitRecordInfo.SimpleRecord sr : record.visitor_group) {
            DateItem dateItem = new DateItem();
            dateItem.visitDate = sr.visit_date;
            dateItem.count = sr.count;
            if (!latestDate.equals(dateItem.visitDate)) {
                list.add(dateItem);
            }
            for (VisitRecordInfo.SimpleUserInfo su : sr.users) {
                UserItem userItem = new UserItem();
                userItem.visitor = su;
                list.add(userItem);
            }
        }
        return list;
    }

    /**
     * The type tag selects the row layout: -1 for date rows and -2 for user rows, matching the
     * registrations in VisitorAdapter.
     */
    private abstract class ListItem {
        int type;

        ListItem(int type) {
            this.type = type;
        }
    }

    private class DateItem extends ListItem {
        String visitDate;
        int count;

        DateItem() {
            super(-1);
        }
    }

    private class UserItem extends ListItem {
        VisitRecordInfo.SimpleUserInfo visitor;

        UserItem() {
            super(-2);
        }
    }

    private class VisitorAdapter extends BaseQuickAdapter<ListItem, BaseViewHolder> {

        @Override
        protected void convert(BaseViewHolder helper, ListItem item) {
            bindItem(helper, item);
        }

        VisitorAdapter() {
            super(null);

            // The delegate maps each item to its type field, which picks the layout registered
            // below.
            setMultiTypeDelegate(new MultiTypeDelegate<ListItem>() {
                @Override
                protected int getItemType(ListItem entity) {
                    return resolveType(entity);
                }

                protected int resolveType(ListItem r) {
                    return r.type;
                }
            });

            // Each tag maps to its layout; an item with any other type would have no layout.
            getMultiTypeDelegate().registerItemType(-1, R.layout.item_rlv_visitor_timeline).registerItemType(
                    -2, R.layout.item_rlv_visitor_user);
        }

        protected void bindItem(BaseViewHolder helper, ListItem item) {
            switch (item.type) {
                case -1: {
                    DateItem dateItem = (DateItem) item;
                    // Shows the date and that day's count, e.g. "D · 3人".
                    helper.setText(R.id.tv_date_people, dateItem.visitDate + " · " + dateItem.count + "人");
                }
                break;
                case -2: {
                    VisitRecordInfo.SimpleUserInfo visitor = ((UserItem) item).visitor;
                    VisitRecordInfo.UserInfo user = visitor.user;
                    CircleImageView imageView = helper.getView(R.id.civ_user_avatar);
                    Glide.with(mContext)
                            .load(AppConfig.getUserRootDir() + user.icon)
                            .into(imageView);
                    String sexStr = user.gender;
                    ImageView ivSex = helper.getView(R.id.iv_sex);
                    // Only the exact string "male" gets the male icon; any other value, null
                    // included, gets the female icon.
                    if ("male".equals(sexStr)) {
                        ivSex.setImageResource(R.drawable.visitort_list_icon_male);
                    } else {
                        ivSex.setImageResource(R.drawable.visitort_list_icon_famale);
                    }

                    helper.setText(R.id.tv_user_name, user.user_name);

                    String info = user.location + "";

                    // The info line is the location plus optional video and post counts; e.g.
                    // location "X", 3 videos, 0 posts gives "X·视频3".
                    if (visitor.video_count > 0) {
                        info += ("·视频" + visitor.video_count);
                    }
                    if (visitor.topic_content_count > 0) {
                        info += ("·帖子" + visitor.topic_content_count);
                    }

                    helper.setText(R.id.tv_info, info);
                    helper.setText(R.id.tv_visit_time, visitor.visit_time);
                    TextView tv = helper.getView(R.id.tv_visit_count);
                    // The visit-number label ("visit number N") shows only from the second visit
                    // on.
                    if (visitor.visit_count > 1) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText("第" + visitor.visit_count + "次来访");
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * 支付成功
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        // After a VIP purchase, the list is reloaded from page 1 and replaced, so the new state of
        // buy_vip applies.
        page = 1;
        loadRecords();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancels any request still in flight; its onFailure then sees isCanceled and returns
        // without touching views.
        if (visitCall != null) {
            visitCall.cancel();
        }
    }
}
