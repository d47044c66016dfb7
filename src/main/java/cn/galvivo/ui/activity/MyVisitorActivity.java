/*
 * Shows a list of users who visited the current user's profile, or the visitors of one video when
 * a nonzero "video_id" extra is passed. onCreate builds the list, attaches a header view and
 * starts a load through dataLoader. The loader's fetchList and loadPage call loadVisitors, which
 * stores the server response in the shared visitor field. After a refresh, setLoadComplete reads
 * that field to fill the header counts, the VIP prompt, the empty-state text or the blank view.
 * Tapping the join-VIP text opens the VIP center or the login screen, and a BuyVipSuccessEvent
 * reloads the list; the activity registers with EventBus in onCreate and unregisters in onDestroy.
 */
package cn.galvivo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Visitor;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.UserAdapter;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.event.StatSender;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyVisitorActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Zero selects profile visitors; any other value selects that video's visitors and changes the
     * top bar button text.
     */
    private int videoId;
    private TextView visitorCountText;
    private BlankView blankView;
    private XBaseView<User, UserAdapter.UserViewHolder> userList;
    private View stateView;
    private View headerView;
    private TextView dailyCountText;
    private TextView historyText;
    private View joinVipView;
    private TextView joinVipText;
    /**
     * Latest response stored by loadVisitors and read later by setLoadComplete; null means the
     * last request returned nothing, which shows the blank view.
     */
    private Visitor visitor;
    /**
     * Set from the response only when it offers VIP; a non-null, nonzero value switches the join
     * button text to the upgrade label.
     */
    private Integer upgradableId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_visitor);

        // A missing extra yields 0, so the screen falls back to profile-visitor mode.
        videoId = getIntent().getIntExtra("video_id", 0);
        TextView rightBtn = findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        if (videoId != 0) {
            rightBtn.setText(MyApplication.getAppString(R.string.video_visitor));
        } else {
            // The enter event is reported only in profile mode, with the event count and this
            // event's ordinal.
            ColorvEvent.report(100400, ColorvEvent.EVENT_USER_VISITOR.values().length,
                    ColorvEvent.EVENT_USER_VISITOR.enter_user_visitor.ordinal());
        }
        stateView = findViewById(R.id.visitor_state_view);
        visitorCountText = (TextView) findViewById(R.id.visitor_count);
        userList = findViewById(R.id.user_list);
        userList.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, LinearLayout.VERTICAL, false));
        userList.setUnifyListener(userListListener);
        // Inflated without a parent and then attached to the adapter as the list header, so its
        // visibility is controlled by setLoadComplete.
        headerView = getLayoutInflater().inflate(R.layout.view_contact_header, null);
        dailyCountText = (TextView) headerView.findViewById(R.id.user_count);
        historyText = (TextView) headerView.findViewById(R.id.help);
        // Left blank until a refresh fills it with the visitor total.
        historyText.setText("");
        historyText.setVisibility(View.VISIBLE);
        historyText.setTextColor(Color.parseColor("#9b9b9b"));
        userList.getItemAdapter().setHeaderView(headerView, userList.getRecyclerView());
        joinVipView = findViewById(R.id.join_vip_view);
        joinVipText = (TextView) findViewById(R.id.join_vip);
        joinVipText.setOnClickListener(this);

        // First load with clearData false; the same call is repeated by pull-to-refresh and after
        // a VIP purchase.
        userListListener.refreshData(userList, this, 0, 0, dataLoader, false);
        blankView = (BlankView) findViewById(R.id.blank_view);
        // Needed for onMessageEvent to receive purchase events; paired with unregister in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * Serves as the list's listener: item clicks open the user detail screen, and refresh and
     * load-more both go through dataLoader.
     */
    private UserAdapter<UserAdapter.UserViewHolder> userListListener = new UserAdapter<UserAdapter.UserViewHolder>() {
        @Override
        protected Context getLoaderContext() {
            return MyVisitorActivity.this;
        }

        @Override
        public void onItemClick(View itemView, User data) {
            openUserDetail(itemView, data);
        }

        @Override
        public UserAdapter.UserViewHolder createHolder(View itemView, boolean isItem) {
            return new UserAdapter.UserViewHolder(itemView, isItem);
        }

        public void openUserDetail(View itemView, User user) {
            Intent intent = new Intent(MyVisitorActivity.this, NewUserDetailFontActivity.class);
            // The detail screen receives the server-side id under "user_id".
            intent.putExtra("user_id", user.getIdInServer());
            startActivity(intent);
        }

        @Override
        public void onRefresh(boolean clearData) {
            userListListener.refreshData(userList, MyVisitorActivity.this, 0, 0, dataLoader, clearData);
        }

        @Override
        public void onLoadMore(boolean clearData) {
            userListListener.loadMore(userList, dataLoader);
        }

        protected boolean isLoadMoreEnabled() {
            return false;
        }
    };

    /**
     * Requests 20 users per call from the endpoint chosen by videoId, keeps the whole response in
     * visitor, and returns its users, or null when the response is null.
     */
    private List<User> loadVisitors(String seq, Integer pageNo) {
        List<User> users = null;
        if (videoId == 0) {
            visitor = ServerApi.getVisitors(pageNo, 20);
            // Only the profile-visitor mode clears the unread visitor count, and only after the
            // request has been made.
            ApiClient.clearVisitorUnread();
        } else {
            visitor = ServerApi.getVideoVisitors(videoId, pageNo, 20);
        }
        if (visitor != null) {
            users = visitor.getUsers();
        }
        return users;
    }

    /**
     * Data source used for both refresh and paging; its results come from loadVisitors, and
     * setLoadComplete updates the rest of the screen from the stored response.
     */
    BaseListLoader.DataSource dataLoader = new BaseListLoader.EmptyDataSource() {

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public List fetchList(boolean isRefresh) {
            return loadVisitors(null, null);
        }

        @Override
        public List loadPage(int currentPage) {
            // Passes the page number and the seq of the loaded item at index currentPage - 1; for
            // currentPage 2 that is the second item in the list.
            return loadVisitors((userList.getData().get(currentPage - 1)).getSeq(), currentPage);
        }

        @Override
        public void setLoadComplete(boolean isRefresh) {
            // Paging loads leave the header and empty states as they are; only a refresh updates
            // them.
            if (isRefresh) {
                if (visitor != null) {
                    blankView.setVisibility(View.GONE);
                    headerView.setVisibility(View.VISIBLE);
                    dailyCountText.setText(MyApplication.getAppString(R.string.visitor_add) + visitor.getDaily());
                    historyText.setText(MyApplication.getAppString(R.string.visitor_history) + visitor.getTotal());
                    // The VIP bar appears only when the response offers a purchase; otherwise it
                    // is hidden.
                    if (visitor.getBuyVip()) {
                        upgradableId = visitor.getUpgradableId();
                        joinVipView.setVisibility(View.VISIBLE);
                        // Both null and 0 keep the layout's default join text.
                        if (upgradableId != null && upgradableId != 0) {
                            joinVipText.setText(getString(R.string.upgrade));
                        }
                    } else {
                        joinVipView.setVisibility(View.GONE);
                    }
                    // An empty user list shows the state view with the daily count instead of the
                    // list content.
                    if (EmptyCheckUtil.hasCollectionItems(visitor.getUsers())) {
                        stateView.setVisibility(View.GONE);
                    } else {
                        stateView.setVisibility(View.VISIBLE);
                        String string = MyApplication.getAppString(R.string.visitor_num).replace("{count}", visitor.getDaily().toString());
                        // The span starts after a three-character prefix and covers as many
                        // characters as the daily count has digits; a daily count of 12 gives
                        // length 2, so characters 3 to 5 are colored.
                        int length = visitor.getDaily().toString().length();
                        SpannableString spannableString = new SpannableString(string);
                        // highlight the count that follows the three-character prefix
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ef4f43")), 3, length + 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        visitorCountText.setText(spannableString);
                    }
                } else {
                    // A null response hides the header, VIP bar and state view, and shows the
                    // blank view with the no-data text.
                    joinVipView.setVisibility(View.GONE);
                    stateView.setVisibility(View.GONE);
                    headerView.setVisibility(View.GONE);
                    blankView.setVisibility(View.VISIBLE);
                    blankView.setInfo(MyApplication.getAppString(R.string.no_date));
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the join-VIP text is registered for clicks on this listener.
        if (v == joinVipText) {
            // Logged-in users get a click event and the VIP center opened with the "visitor"
            // source; others are sent to login. The stat at the end is reported in both cases.
            if (ServerApi.isLoggedIn()) {
                ColorvEvent.report(100500, ColorvEvent.EVENT_BUY_VIP_VISITOR_1.values().length,
                        ColorvEvent.EVENT_BUY_VIP_VISITOR_1.click_join_vip.ordinal());
                VipCenterActivity.start(this, "visitor");
            } else {
                RegisterAndLoginActivity.start10(this, true, false);
            }
            StatSender.reportEventId(10025);

        }
    }

    /**
     * Runs on the main thread, so the reload and its view updates happen there; reloading
     * refreshes the VIP prompt after a purchase.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        userListListener.refreshData(userList, this, 0, 0, dataLoader, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops event delivery once the activity is gone.
        EventBus.getDefault().unregister(this);
    }
}
