/*
 * Shows a user's profile page: it reads the user id from the launching intent, builds the header,
 * a two-page pager of works and dynamics fragments and a bottom action bar, then loads the user on
 * a background task and binds the result into those views. Once loaded, the shared `user` field
 * gates the menu, list and message clicks and the top-bar fade, and it is updated in place by the
 * follow, blacklist and live-manager requests when the server answers. Banner paging fades the
 * info overlay, and the works fragment's scroll callbacks show or hide the popularity view.
 */
package cn.galvivo.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.modules.im.ui.views.MultiImageTopBar;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.BlackListEdit;
import cn.galvivo.modules.main.ui.activity.CloudDraftActivity;
import cn.galvivo.modules.main.ui.activity.MyFollowActivity;
import cn.galvivo.modules.main.ui.activity.UserInfoActivity;
import cn.galvivo.modules.main.ui.activity.UserInfoEditActivity;
import cn.galvivo.modules.main.ui.dialog.VideoSendGiftDialog;
import cn.galvivo.modules.main.ui.fragment.NewUserWorkNormalFragment;
import cn.galvivo.modules.main.ui.fragment.UserDynamicNormalFragment;
import cn.galvivo.modules.main.ui.views.PopularView;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.UserLevelView;
import cn.galvivo.ui.view.VipPendantHeaderView;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.DebugLog;

import com.stx.xhb.xbanner.XBanner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewUserDetailActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener,
        ViewPager.OnPageChangeListener, View.OnClickListener, NewUserWorkNormalFragment.ScrollStateListener,
        XBanner.XBannerAdapter {

    /**
     * Sent as the source tag with every follow and unfollow request made by toggleFollow.
     */
    private String pageTag = "user_detail";

    private Integer userId; // 用户id，详情页面完整信息的唯一
    private User user;
    /**
     * True only when logged in and the current user id equals userId; it decides which menu items
     * are offered and the "r" value sent to analytics.
     */
    private boolean isSelf;

    private RelativeLayout infoLayout;
    private ViewPager viewPager;
    private TextView mainTab;
    private TextView dynamicTab;
    private View mainIndex;
    private View dynamicIndex;
    private UserLevelView userLevelView;

    // top
    private MultiImageTopBar topBar;
    private View topBox;
    private View userInfoBox;

    // header view
    private XBanner banner;
    private ImageView foreground;
    private VipPendantHeaderView userIcon;
    private TextView descText;
    private ImageView vipIcon;
    private ImageView moreButton;
    private ImageView wealthIcon;
    private TextView vipLevelText;
    private TextView nameText;
    private TextView playCountText;
    private TextView followCountText;
    private LinearLayout followLayout;
    private TextView fansCountText;
    private LinearLayout fansLayout;
    private TextView foodCountText;
    private LinearLayout foodLayout;
    private PopularView popularView;

    // bottom view
    private TextView bottomFollow;
    private TextView bottomSendMsg;
    private TextView bottomSendGift;
    private View bottomView;

    /**
     * Top bar opacity in the range 0 to 1, recomputed on each app bar offset change; the top box
     * always gets the complementary value 1 minus this.
     */
    float scrollAlpha = 0;

    /**
     * Created lazily on the first send-message click and reused afterwards.
     */
    private ChatOpener messageHandler;
    private NewUserWorkNormalFragment workFragment;
    /**
     * Created lazily and reused, so its target and user are set again before every show.
     */
    private VideoSendGiftDialog giftDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIntExtra falls back to -1 when the extra is absent, so a missing id and an explicit 0
        // both end the activity below.
        userId = getIntent().getIntExtra("user_id", -1);
        // The return is needed because finish() does not stop onCreate; without it the layout,
        // fragments and load would still be set up for an invalid id.
        if (userId == -1 || userId == 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_new_user_detail);

        // When logged out isSelf keeps its default false, so the page behaves as someone else's
        // profile.
        if (ApiClient.isLoggedIn()) {
            Integer currentUserId = ApiClient.getCurrentUserId();
            if (currentUserId != null && currentUserId.equals(userId)) {
                isSelf = true;
            }
        }

        topBar = (MultiImageTopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        topBox = findViewById(R.id.top_box);
        userInfoBox = findViewById(R.id.rl_user_info);

        findViewById(R.id.top_right_btn).setOnClickListener(this);
        findViewById(R.id.top_left_btn).setOnClickListener(this);
        findViewById(R.id.topBarLeftImage).setOnClickListener(this);
        findViewById(R.id.topBarRightImage).setOnClickListener(this);
        findViewById(R.id.topBarSecondRightImage).setOnClickListener(this);
        // The second right image is the share icon; it and ib_share both lead to showShareDialog.
        topBar.setRightSecondImage(R.drawable.nav_share_icon);
        findViewById(R.id.ib_share).setOnClickListener(this);

        foreground = (ImageView) findViewById(R.id.iv_fg);
        userIcon = (VipPendantHeaderView) findViewById(R.id.vphv_user_icon);
        userIcon.setOnClickListener(this);
        vipIcon = (ImageView) findViewById(R.id.iv_vip_icon);
        wealthIcon = (ImageView) findViewById(R.id.iv_wealth_level);
        vipLevelText = (TextView) findViewById(R.id.tv_vip_level);
        nameText = (TextView) findViewById(R.id.tv_user_name);
        descText = (TextView) findViewById(R.id.tv_user_desc);
        playCountText = (TextView) findViewById(R.id.tv_play_count);
        fansCountText = (TextView) findViewById(R.id.tv_fans_count);
        fansLayout = (LinearLayout) findViewById(R.id.ll_fans_count);
        fansLayout.setOnClickListener(this);
        followCountText = (TextView) findViewById(R.id.tv_follow_count);
        followLayout = (LinearLayout) findViewById(R.id.ll_follow_count);
        followLayout.setOnClickListener(this);
        foodCountText = (TextView) findViewById(R.id.tv_food_count);
        foodLayout = (LinearLayout) findViewById(R.id.ll_food_count);
        foodLayout.setOnClickListener(this);

        banner = (XBanner) findViewById(R.id.xbanner_user_pic);
        // The activity serves as both the banner's adapter (loadBanner) and its page listener
        // (onPageScrolled, onPageSelected).
        banner.setmAdapter(this);
        banner.setOnPageChangeListener(this);

        userLevelView = (UserLevelView) findViewById(R.id.ulv_level);

        moreButton = (ImageView) findViewById(R.id.iv_more);

        infoLayout = (RelativeLayout) findViewById(R.id.rl_info);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        // Each collapse or expand of the app bar calls onOffsetChanged, which fades the top bar.
        appBarLayout.addOnOffsetChangedListener(this);

        workFragment = NewUserWorkNormalFragment.newInstance(userId);
        workFragment.setScrollStateListener(this);
        UserDynamicNormalFragment dynamicFragment = UserDynamicNormalFragment.newInstance(userId);
        // Order matters: index 0 is the works page and index 1 the dynamics page, matching the
        // positions switchTab selects.
        List infos = new ArrayList<>();
        infos.add(workFragment);
        infos.add(dynamicFragment);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        CommonFragmentPagerAdapter pagerAdapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), infos);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 is more than the two pages, so both fragments stay alive while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(3);

        bottomFollow = (TextView) findViewById(R.id.bottom_follow);
        bottomFollow.setOnClickListener(this);
        bottomSendMsg = (TextView) findViewById(R.id.bottom_send_msg);
        bottomSendMsg.setOnClickListener(this);
        bottomSendGift = (TextView) findViewById(R.id.bottom_send_gift);
        bottomSendGift.setOnClickListener(this);
        bottomView = findViewById(R.id.bottom_view);

        popularView = (PopularView) findViewById(R.id.pv_count);

        mainTab = (TextView) findViewById(R.id.tv_main);
        dynamicTab = (TextView) findViewById(R.id.tv_dynamic);
        mainTab.setOnClickListener(this);
        dynamicTab.setOnClickListener(this);
        mainIndex = findViewById(R.id.index_main);
        dynamicIndex = findViewById(R.id.index_dynamic);
        // A "tab_index" extra of exactly "1" opens the dynamics page; any other value, or none,
        // opens the works page.
        switchTab( !"1".equals(getIntent().getStringExtra("tab_index")) );

        // Loading starts only after every view is found, because bindUser writes into all of them.
        loadData();
    }

    /**
     * Fetches the user with photos off the main thread and binds or fails on the main thread; it
     * also reports a profile visit. Called from onCreate and again after the edit screen returns
     * with RESULT_OK.
     */
    private void loadData() {
        new AsyncTask<String, String, User>() {
            @Override
            protected User doInBackground(String... params) {
                return fetchUser(params);
            }

            @Override
            protected void onPostExecute(User user) {
                onUserLoaded(user);
            }

            protected User fetchUser(String... params) {
                // The execute() call passes no params; the request is built from the userId field
                // instead.
                return ServerApi.fetchUserWithPhotos(userId, null, "summary", true);
            }

            protected void onUserLoaded(User user) {
                // A null result is treated as a load failure: a toast is shown and the page
                // closes, since nothing can be displayed without the user.
                if (user != null) {
                    bindUser(user);
                } else {
                    ToastUtil.showToast(NewUserDetailActivity.this, MyApplication.getResString(R.string.user_info_fail));
                    finish();
                }
            }
        }.execute();

        // visit to server
        if (ApiClient.isLoggedIn() &&
                !userId.equals(ApiClient.getCurrentUserId()) &&
                !ApplicationCache.searchHistory.contains("" + userId)) {
            // A visit is reported only when logged in, viewing another user and the id is not yet
            // in searchHistory; the id is recorded before the request, so a failed request is not
            // retried for it, and both callbacks ignore the outcome.
            ApplicationCache.searchHistory.add("" + userId);
            RetrofitManager.getInstance().getApi().visitUser(userId + "")
                    .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<EmptyResponse>> call,
                                               Response<BaseResponse<EmptyResponse>> response) {
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                        }
                    });
        }
    }

    /**
     * Storing the user here enables the click handlers and onOffsetChanged, which return early
     * while the field is still null.
     */
    private void bindUser(User user) {
        this.user = user;
        topBar.setTitle(user.getName());
        updateFollowButton(user);
        // With no photos the banner gets no data and the more button is hidden.
        if (user.getPhotos() == null || user.getPhotos().size() < 1) {
            moreButton.setVisibility(View.GONE);
        } else {
            List<Object> list = new ArrayList<>();
            list.addAll(user.getPhotos());
            // A copy of the first photo is inserted at index 1, e.g. photos [A, B] become [A, A,
            // B] and a single [A] becomes [A, A]; get(0) cannot fail because this branch requires
            // at least one photo.
            list.add(1, list.get(0));
            banner.setData(list, null);
            moreButton.setVisibility(View.VISIBLE);
        }
        userIcon.setImages(user.getIcon(), user.pendant_path);
        nameText.setText(user.getName());
        if (user.getLevel() != null) {
            vipLevelText.setVisibility(View.VISIBLE);
            // Shown as "Lv" followed by the level number, e.g. level 5 gives "Lv5"; hidden when
            // the user has no level object.
            vipLevelText.setText("Lv" + user.getLevel().getLevel());
        } else {
            vipLevelText.setVisibility(View.GONE);
        }
        userLevelView.setUserLevel(user.host_level);
        playCountText.setText(TextFormatUtil.formatCount(user.getPlayCount()));
        fansCountText.setText(TextFormatUtil.formatCount(user.getFollowersCount()));
        followCountText.setText(TextFormatUtil.formatCount(user.getFollowingsCount()));
        foodCountText.setText(TextFormatUtil.formatCount(Integer.valueOf(user.beans_count)));
        AppUtil.setVipLevel(user.getVip(), vipIcon);
        if (EmptyCheckUtil.hasText(user.wealth_level_icon)) {
            wealthIcon.setVisibility(View.VISIBLE);
            ImageLoader.loadImageDirect(this, user.wealth_level_icon, 0, wealthIcon);
        } else {
            wealthIcon.setVisibility(View.GONE);
        }
        descText.setText(user.getSign());
        // The popularity view appears only when the popular data exists and its show flag is set;
        // otherwise it is removed from layout.
        if ( user.popular != null && user.popular.show ) {
            popularView.setVisibility(View.VISIBLE);
            popularView.setPopularCount(user.popular.count);
            popularView.setPopularDesc(user.popular.desc);
        } else {
            popularView.setVisibility(View.GONE);
        }


        // The event carries user_id as a string and "r", which is "3" on one's own profile and
        // otherwise the follow state as text.
        JSONObject extra = new JSONObject();
        try {
            if (userId != null)
                extra.put("user_id", userId.toString());
            extra.put("r", isSelf ? "3" : String.valueOf(user.getFollowState()));
            Analytics.reportStatus(129, extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Redraws the bottom bar from the target's follow state: it is hidden entirely on one's own
     * profile; otherwise state 0 shows the follow button with follow text, states 1 and 2 hide
     * only that button so message and gift stay, and any other state leaves the button visible
     * with its previous text.
     */
    private void updateFollowButton(User targetUser) {
        if (targetUser.getIdInServer().equals(ApiClient.getCurrentUserId())) {
            // hide all
            bottomView.setVisibility(View.GONE);
        } else {
            bottomView.setVisibility(View.VISIBLE);
            bottomFollow.setVisibility(View.VISIBLE);
            if (targetUser.getFollowState().intValue() == 0) {
                bottomFollow.setText(R.string.follow);
            } else if (targetUser.getFollowState().intValue() == 1
                    || targetUser.getFollowState().intValue() == 2) {
                bottomFollow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both back controls open CloudDraftActivity and close this page.
        if (v.getId() == R.id.topBarLeftImage || v.getId() == R.id.top_left_btn) {
            startActivity(new Intent(this, CloudDraftActivity.class));
            finish();
        } else if (v.getId() == R.id.top_right_btn
                ||v.getId() == R.id.topBarRightImage) {
            // The menu depends on the loaded user's flags, so nothing opens before loading
            // completes.
            if (user == null) {
                return;
            }
            BottomPopDialog popDialog = new BottomPopDialog(this);
            List<PopStringItem> items = new ArrayList<>();
            // Own profile offers only editing; for others, state 0 offers more info, states 1 or 2
            // offer unfollow, invite and more info, then one live-manager option chosen by
            // live_manager and one blacklist option chosen by inBlackList.
            if (isSelf) {
                items.add(new PopStringItem("editUser", MyApplication.getResString(R.string.edit_information)));
            } else {
                if (user.getFollowState().intValue() == 0) {
                    items.add(new PopStringItem("moreInfo", MyApplication.getResString(R.string.more_info)));
                } else if (user.getFollowState().intValue() == 1
                        || user.getFollowState().intValue() == 2) {
                    if (user.getFollowState().intValue() != 0) { // unfollow
                        items.add(new PopStringItem("cancel_follow", MyApplication.getResString(R.string.cancel_follow)));
                    }
                    items.add(new PopStringItem("invite", getString(R.string.invite_post)));
                    items.add(new PopStringItem("detail_user_info", getString(R.string.more_info)));
                }
                if (user.live_manager == 0) {
                    items.add(new PopStringItem("set_live_manager", "设置为直播间管理员"));
                } else if (user.live_manager == 1) {
                    items.add(new PopStringItem("cancel_live_manager", "移除直播间管理员"));
                }
                if (!user.inBlackList) {
                    items.add(new PopStringItem("add_black", MyApplication.getResString(R.string.addblacklist)));
                } else {
                    items.add(new PopStringItem("cancel_black", MyApplication.getResString(R.string.deleteblacklist)));
                }
            }
            // The cancel item is always appended last with its own color; the switch below has no
            // case for it, so choosing it runs no action here.
            items.add(new PopStringItem("cancel", MyApplication.getResString(R.string.cancel),
                    getResources().getColor(R.color.v4_outstanding)));
            popDialog.setItems(items);

            popDialog.setListener(new PopStringDialog.PopItemListener() {
                @Override
                public void onItemClick(PopStringItem item) {
                    switch (item.getId()) {
                        case "editUser":
                            Intent userEdit = new Intent(NewUserDetailActivity.this, UserInfoEditActivity.class);
                            userEdit.putExtra("user_id", userId);
                            // Request code 1010 makes onActivityResult reload the profile when the
                            // editor returns RESULT_OK.
                            NewUserDetailActivity.this.startActivityForResult(userEdit, 1010);
                            break;
                        case "moreInfo":
                        case "detail_user_info":
                            UserInfoActivity.start(NewUserDetailActivity.this, userId);
                            break;
                        case "cancel_follow":
                            // This item is only offered for states 1 or 2, so toggleFollow takes
                            // its unfollow branch.
                            toggleFollow();
                            break;
                        case "add_black":
                            updateBlackList(true);
                            break;
                        case "cancel_black":
                            updateBlackList(false);
                            break;
                        case "invite":
                            Intent intent = new Intent(getApplicationContext(), ShareToMyPostActivity.class);
                            // Request code 1618 makes onActivityResult show the invite success
                            // toast on RESULT_OK.
                            startActivityForResult(intent, 1618);
                            break;
                        case "set_live_manager":
                            setLiveManager(1);
                            break;
                        case "cancel_live_manager":
                            setLiveManager(0);
                            break;
                    }
                }
            });
            popDialog.show();
        } else if (v.getId() == R.id.topBarSecondRightImage
                || v.getId() == R.id.ib_share) {
            showShareDialog();
        } else if (v == fansLayout) {
            if (user == null) {
                return;
            }
            Intent fans = new Intent(this, FollowerActivity.class);
            fans.putExtra("byUserId", userId);
            fans.putExtra("topTitle", user.getName() + MyApplication.getResString(R.string._fans));
            // onActivityResult has no branch for 1013, nor for the 1014 used for the following
            // list, so returning from these lists changes nothing here.
            startActivityForResult(fans, 1013);
        } else if (v == followLayout) {
            if (user == null) {
                return;
            }
            MyFollowActivity.startForResult(this, userId,
                    user.getName() + MyApplication.getResString(R.string._attention),
                    1014);
        } else if (v == bottomFollow) {
            // Following needs a login; toggleFollow itself also returns early while the user is
            // not loaded.
            if (!ApiClient.isLoggedIn()) {
                goLogin();
            } else {
                toggleFollow();
            }
        } else if (v == bottomSendMsg) {
            if (ApiClient.isLoggedIn()) {
                if (user != null) {
                    if (messageHandler == null) {
                        messageHandler = new ChatOpener(this);
                    }
                    // The chat is opened with the loaded user's server id; before loading, a
                    // logged-in tap does nothing.
                    messageHandler.openC2CChat(user.getIdInServer().toString(), false);
                }
            } else {
                goLogin();
            }
        } else if (v == userIcon) {
            if (!ApiClient.isLoggedIn() || !userId.equals(ServerApi.getCurrentUserId())) { // 他人查看个人信息
                UserInfoActivity.start(this, userId);
            } else { // 自己查看
                UserInfoEditActivity.start(this, userId);
            }
        } else if (v == bottomSendGift) {
            if (ApiClient.isLoggedIn()) {
                if (user == null) {
                    return;
                }
                if (giftDialog == null) {
                    giftDialog = new VideoSendGiftDialog(this);
                }
                // Target and user are set before each show because the dialog instance is reused
                // across taps.
                giftDialog.setTarget("type_user", user.getIdInServer().intValue());
                giftDialog.setUser(user);
                giftDialog.show();
            } else {
                goLogin();
            }
        } else if (v == foodLayout) {
            if (user != null) {
                // Jumps to the route stored in the user's beans_route; nothing happens before the
                // user is loaded.
                UnifyJumpHandler.INS.jump(activity, user.beans_route, false);
            }
        } else if (v == mainTab) {
            switchTab(true);
        } else if (v == dynamicTab) {
            switchTab(false);
        }
    }

    /**
     * true selects the works page at index 0 and false the dynamics page at index 1; the two tab
     * text colors swap and only the selected tab's indicator is shown.
     */
    private void switchTab(boolean isMain) {
        if (isMain) {
            dynamicTab.setTextColor(Color.parseColor("#4A4A4A"));
            mainTab.setTextColor(Color.parseColor("#F55A45"));
            mainIndex.setVisibility(View.VISIBLE);
            dynamicIndex.setVisibility(View.GONE);
            viewPager.setCurrentItem(0);
        } else {
            mainTab.setTextColor(Color.parseColor("#4A4A4A"));
            dynamicTab.setTextColor(Color.parseColor("#F55A45"));
            dynamicIndex.setVisibility(View.VISIBLE);
            mainIndex.setVisibility(View.GONE);
            viewPager.setCurrentItem(1);
        }
    }

    private void showShareDialog() {
        // Shares this profile by its id as a string with the type "user", using four share
        // channels.
        new NewShareActivity.ShareParams(this, userId.toString(), "user")
                .setChannelCount(4)
                .share();
    }

    /**
     * 直播间管理员
     *
     * @param manager 1: 允许    0：取消
     */
    private void setLiveManager(final int manager) {
        // Only reachable from the menu, which requires a loaded user. On state 200 the local
        // live_manager is updated so the next menu offers the opposite option; other states show
        // the server's error_msg when present, and a network failure is silent.
        RetrofitManager.getInstance().getApi()
                .setLiveManager(user.getIdInServer().toString(), manager, null)
                .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                        if (response.body() != null) {
                            if (response.body().state == 200) {
                                user.live_manager = manager;
                                ToastUtil.showToast(NewUserDetailActivity.this, manager == 1 ? "设置管理员成功" : "移除管理员成功");
                            } else if (response.body().data != null && EmptyCheckUtil.hasText(response.body().data.error_msg)) {
                                ToastUtil.showToast(NewUserDetailActivity.this, response.body().data.error_msg);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                    }
                });
    }

    /**
     * Builds a one-id blacklist edit whose kind is "add" or "delete", shows a progress dialog and
     * dismisses it in both callbacks.
     */
    private void updateBlackList(final boolean block) {
        BlackListEdit blackListEdit = new BlackListEdit();
        blackListEdit.user_ids = new ArrayList<>();
        if (userId != null) {
            blackListEdit.user_ids.add(userId.toString());
        }
        if (block) {
            blackListEdit.kind = "add";
        } else {
            blackListEdit.kind = "delete";
        }
        final LoadingDialog loadingDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.submit));

        RetrofitManager.getInstance().getApi().editBlackList(blackListEdit)
                .enqueue(new Callback<BaseResponse<EmptyResponse>>() {

                    @Override
                    public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                        AppUtil.safeDismiss(loadingDialog);
                        if (response != null && response.body()!= null) {
                            if (response.body().state == 200) {
                                // inBlackList changes only on state 200, so the next menu shows
                                // the opposite blacklist option; on any other outcome the menu
                                // stays as it was.
                                if (user != null) {
                                    user.inBlackList = block;
                                    ToastUtil.showToast(NewUserDetailActivity.this, "已" + MyApplication.getResString(block ? R.string.addblacklist : R.string.deleteblacklist));
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                        AppUtil.safeDismiss(loadingDialog);
                    }
                });
    }


    /**
     * Chooses follow or unfollow from the current state on a background thread, then handles the
     * result on the main thread.
     */
    private void toggleFollow() {
        if (user == null) {
            return;
        }
        new AsyncTask<String, String, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                return requestFollow(params);
            }

            @Override
            protected void onPostExecute(Integer followStatus) {
                onFollowResult(followStatus);
            }

            protected Integer requestFollow(String... params) {
                // A state other than 0, 1 or 2 sends no request and returns null, so the result
                // step only redraws the button.
                Integer followStatus = null;
                if (user.getFollowState().intValue() == 0) {
                    followStatus = ServerApi.followUser(user.getUserId().toString(), pageTag);
                } else if (1 == user.getFollowState().intValue()
                        || 2 == user.getFollowState().intValue()) {
                    followStatus = ServerApi.unfollowUser(user.getUserId().toString(), pageTag);
                }
                return followStatus;
            }

            // A result of 1 or 2 means now followed and refreshes the work list; 0 means
            // unfollowed. A returned value other than null or -1 (failure) replaces the local
            // follow state before the button is redrawn.
            protected void onFollowResult(Integer followStatus) {
                if (followStatus != null
                        && (followStatus.intValue() == 1
                        || followStatus.intValue() == 2)) {
                    ToastUtil.showToast(NewUserDetailActivity.this, "关注成功");
                    // Only a new follow refreshes the works fragment's follow list; an unfollow
                    // does not.
                    refreshWork();
                } else if (followStatus != null
                        && followStatus.intValue() == 0) {
                    ToastUtil.showToast(NewUserDetailActivity.this, "已取消关注");
                }
                if (followStatus != null && followStatus.intValue() != -1) {
                    user.setFollowState(followStatus);
                }
                // The button is redrawn on every outcome, including failure, so it always reflects
                // the stored state.
                updateFollowButton(user);
            }
        }.execute();
    }

    private void refreshWork() {
        // The fragment is created in onCreate, so this null check matters only if the method runs
        // before that.
        if (workFragment != null) {
            workFragment.refreshFollowList();
        }

    }

    private void goLogin() {
        RegisterAndLoginActivity.start10(this, true, false);
    }

    /**
     * AppBarLayout reports offset i as 0 when fully expanded and negative while collapsing. Alpha
     * is |i / (H + i)|, with H being 300dp when the info box is visible, else 9/16 of the screen
     * width. With H = 900px: i = -300 gives 300/600 = 0.5, i = -450 gives 1, and i = -600 gives 2,
     * which the clamp below cuts to 1.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        // No fade is applied until the user has loaded.
        if (user == null) {
            return;
        }
        DebugLog.debug("offset-->" + i);
        if (userInfoBox.getVisibility() == View.VISIBLE) {
             scrollAlpha = Math.abs((i * 1.0f / (AppUtil.dp2px(300.0F) + i)));
        } else {
            scrollAlpha = (float) Math.abs((i * 1.0f / (MyApplication.getScreenRect().width() * 9 / 16.0 + i)));
        }
        // The ratio grows past 1 once the offset passes half of H, and dividing by zero at i = -H
        // gives infinity; both are clamped to 1.
        if (scrollAlpha  > 1.0f) {
            scrollAlpha = 1.0f;
        }
        if (scrollAlpha < 0) {
            scrollAlpha = 0;
        }
        DebugLog.debug("alpha-->" + scrollAlpha);
        // The top bar fades in as the top box fades out by the same amount.
        topBar.setAlpha(scrollAlpha);
        topBox.setAlpha(1 - scrollAlpha);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored: 1618 shows the invite toast and 1010 reloads
        // the profile after editing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1618) {
                ToastUtil.showToast(this, MyApplication.getResString(R.string.invite_post_success));
            }
            if (requestCode == 1010) {
                loadData();
            }
        }
    }

    @Override
    public void loadBanner(XBanner banner, Object model, View view, int position) {
        // Null and non-Photo items are skipped; bindUser fills the banner only with the user's
        // photos.
        if (model == null || !(model instanceof Photo)) {
            return;
        }
        Photo photo = (Photo) model;
        ImageView imageView = (ImageView) view;
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cn.galvivo.util.helper.ImageLoader.loadImage(imageView, photo.getPhotoPath(), photo.getPhotoEtag(), Integer.valueOf(R.drawable.placeholder_160_90), false);
    }

    /**
     * Page 0 restores the info overlay and foreground at full opacity, any other page hides both;
     * called from onPageSelected.
     */
    private void updateTopVisibility(int position) {
        if (position == 0) {
            infoLayout.setVisibility(View.VISIBLE);
            foreground.setVisibility(View.VISIBLE);
            infoLayout.setAlpha(1);
            foreground.setAlpha(1);
        } else {
            infoLayout.setVisibility(View.GONE);
            foreground.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While swiping away from the first page the overlay fades with the swipe, e.g. an offset
        // of 0.25 gives alpha 0.75; other positions leave it alone because updateTopVisibility
        // hides it there.
        if (position == 0) {
            float alpha = 1 - positionOffset;
            if (alpha > 1) {
                alpha = 1;
            } else if (alpha < 0) {
                alpha = 0;
            }
            infoLayout.setAlpha(alpha);
            foreground.setAlpha(alpha);
        }

    }

    @Override
    public void onPageSelected(int position) {
        updateTopVisibility(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Autoplay runs between resume and stop; the null check covers a banner that was never
        // assigned.
        if (banner != null) {
            banner.startAutoPlay();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (banner != null) {
            banner.stopAutoPlay();
        }
    }

    @Override
    public void onIdle() {
        // hide popular
        if (popularView != null) {
            // From the works fragment's idle callback the hide is only scheduled, and onScrolling
            // shows the view again.
            popularView.scheduleHide();
        }
    }

    @Override
    public void onScrolling() {
        if (popularView != null) {
            popularView.show();
        }
    }
}
