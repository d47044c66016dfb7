/*
 * Shows one user's profile: a photo banner, name, level and count badges, a follow, message and
 * gift bar, and a two-page pager holding a works page and a dynamic page. initView reads the user
 * id from the host activity's intent and wires the views and child fragments. onViewCreated then
 * asks UserPresenter to load the user and record a visit, and the presenter reports back through
 * the UserContract.UserView methods such as showUser, showFollowState, onBlackListChanged and
 * onAdminChanged. The loaded User sits in a field that several click handlers, the overflow menu
 * and the scroll fade check before acting. App bar offsets and banner page moves drive alpha
 * crossfades of the top bar and the info overlay, and onDestroyView cancels any requests that are
 * still held.
 */
package cn.galvivo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.modules.im.ui.views.MultiImageTopBar;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.activity.MyFollowActivity;
import cn.galvivo.modules.main.ui.activity.UserInfoActivity;
import cn.galvivo.modules.main.ui.activity.UserInfoEditActivity;
import cn.galvivo.modules.main.ui.dialog.VideoSendGiftDialog;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.main.ui.fragment.NewUserWorkBigFragment;
import cn.galvivo.modules.main.ui.fragment.NewUserWorkFontFragment;
import cn.galvivo.modules.main.ui.fragment.NewUserWorkNormalFragment;
import cn.galvivo.modules.main.ui.fragment.UserDynamicBigFragment;
import cn.galvivo.modules.main.ui.fragment.UserDynamicFontFragment;
import cn.galvivo.modules.main.ui.views.PopularView;
import cn.galvivo.modules.main.ui.views.RecordView;
import cn.galvivo.modules.topic.activity.TopicPublishActivity;
import cn.galvivo.contract.UserContract;
import cn.galvivo.presenter.UserPresenter;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.FollowerActivity;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.activity.ShareToMyPostActivity;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.UserLevelView;
import cn.galvivo.ui.view.VipPendantHeaderView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.font.FontModeSwitcher;

import com.stx.xhb.xbanner.XBanner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class NewUserDetailBigFragment extends BaseFragment implements AppBarLayout.OnOffsetChangedListener,
        ViewPager.OnPageChangeListener, View.OnClickListener,
        UserContract.UserView, NewUserWorkBigFragment.ScrollStateListener, UserDynamicBigFragment.ScrollCallback,
        XBanner.XBannerAdapter {
    //顶部逐渐显示的图层
    float scrollAlpha = 0f;
    /**
     * Created in initView with this fragment as its view; every server action below goes through
     * it.
     */
    private UserPresenter presenter;
    /**
     * Requests are kept in fields so onDestroyView can cancel them; each field holds only the most
     * recent request of its kind.
     */
    private AsyncTask loadTask;
    private Call<BaseResponse<EmptyResponse>> userCall;
    private Call<BaseResponse<EmptyResponse>> setLiveManagerCall;
    private Call<BaseResponse<EmptyResponse>> cancelLiveManagerCall;
    private Call<BaseResponse<EmptyResponse>> addBlackCall;
    private Call<BaseResponse<EmptyResponse>> cancelBlackCall;
    private AsyncTask followTask;
    private AsyncTask cancelFollowTask;
    /**
     * Null until showUser runs; the top-right menu button, the count layouts, messaging, gifts and
     * the app bar fade all check it first.
     */
    private User user;
    private String sourceName = "user_detail";
    /**
     * Read from the host activity's "user_id" extra; -1 (the default when the extra is absent) and
     * 0 make initView close the activity.
     */
    private Integer userId;
    /**
     * True only when logged in and the viewed id equals the current user's id; it selects the
     * self-only overflow menu and the "3" value sent to analytics.
     */
    private boolean isSelf;
    /**
     * Created on the first message tap and reused for later taps.
     */
    private ChatOpener chatHandler;
    private LoadingDialog progressDialog;
    private MultiImageTopBar topBar;
    private View topBox;
    private View userInfoView;
    private XBanner banner;
    private ImageView fgImage;
    private VipPendantHeaderView userIconView;
    private TextView followButton;
    private TextView sendMsgButton;
    private TextView sendGiftButton;
    private View bottomView;
    private ImageView vipIcon;
    private TextView vipLevelText;
    private ImageView moreIcon;

    private ImageView wealthIcon;
    private TextView nameText;
    private TextView descText;
    private TextView playCountText;
    private TextView followCountText;
    private TextView fansCountText;
    private TextView foodCountText;
    private LinearLayout fansCountLayout;
    private LinearLayout followCountLayout;
    private LinearLayout foodCountLayout;
    /**
     * Kept as a field so refreshWorkFragment can reach its inner page after a follow succeeds.
     */
    private NewUserWorkFontFragment workFragment;
    /**
     * Created on the first gift tap and reused; its target is reset on every tap.
     */
    private VideoSendGiftDialog giftDialog;
    private ViewPager viewPager;
    private TextView mainTab;
    private TextView dynamicTab;
    private View mainIndex;
    private View dynamicIndex;
    private RecordView recordView;
    private PopularView popularView;
    private UserLevelView userLevelView;
    private RelativeLayout infoLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound here, before onViewCreated calls loadData, so the presenter callbacks
        // always find them assigned.
        View view = inflater.inflate(R.layout.fragment_new_user_detail_big, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData();
    }

    private void initView(View view) {
        presenter = new UserPresenter(this);
        userId = getActivity().getIntent().getIntExtra("user_id", -1);
        // Both -1 and 0 count as no user: the activity is closed and the rest of the view setup is
        // skipped.
        if (userId != -1&&userId!=0) {
            if (ServerApi.isLoggedIn()) {
                Integer currentUserId = ServerApi.getCurrentUserId();
                if (currentUserId != null && currentUserId.equals(userId)) {
                    isSelf = true;
                }
            }
        } else {
            getActivity().finish();
            return;
        }

        topBar = (MultiImageTopBar) view.findViewById(com.moxin.caipai.R.id.top_bar);
        topBox = view.findViewById(R.id.top_box);
        userInfoView = view.findViewById(R.id.rl_user_info);
        view.findViewById(R.id.top_right_btn).setOnClickListener(this);
        view.findViewById(R.id.top_left_btn).setOnClickListener(this);
        view.findViewById(R.id.topBarLeftImage).setOnClickListener(this);
        view.findViewById(R.id.topBarRightImage).setOnClickListener(this);
        view.findViewById(R.id.topBarSecondRightImage).setOnClickListener(this);
        // The second right image becomes a share button, and its clicks go to share().
        topBar.setRightSecondImage(R.drawable.nav_share_icon);

        view.findViewById(R.id.ib_share).setOnClickListener(this);

        fgImage = (ImageView) view.findViewById(R.id.iv_fg);

        userIconView = (VipPendantHeaderView) view.findViewById(R.id.vphv_user_icon);
        userIconView.setOnClickListener(this);
        vipIcon = (ImageView) view.findViewById(R.id.iv_vip_icon);
        recordView = (RecordView) view.findViewById(R.id.ll_record);
        recordView.setOnClickListener(this);
        wealthIcon = (ImageView) view.findViewById(R.id.iv_wealth_level);
        vipLevelText = (TextView) view.findViewById(R.id.tv_vip_level);
        nameText = (TextView) view.findViewById(R.id.tv_user_name);
        descText = (TextView) view.findViewById(R.id.tv_user_desc);
        playCountText = (TextView) view.findViewById(R.id.tv_play_count);
        fansCountText = (TextView) view.findViewById(R.id.tv_fans_count);
        fansCountLayout = (LinearLayout) view.findViewById(R.id.ll_fans_count);
        fansCountLayout.setOnClickListener(this);
        followCountText = (TextView) view.findViewById(R.id.tv_follow_count);
        followCountLayout = (LinearLayout) view.findViewById(R.id.ll_follow_count);
        followCountLayout.setOnClickListener(this);
        foodCountText = (TextView) view.findViewById(R.id.tv_food_count);
        foodCountLayout = (LinearLayout) view.findViewById(R.id.ll_food_count);
        foodCountLayout.setOnClickListener(this);

        banner = (XBanner) view.findViewById(R.id.xbanner_user_pic);
        // The banner gets its page views from loadBanner, and its page changes come to
        // onPageScrolled and onPageSelected.
        banner.setmAdapter(this);
        banner.setOnPageChangeListener(this);

        userLevelView = (UserLevelView) view.findViewById(R.id.ulv_level);
        moreIcon = (ImageView) view.findViewById(R.id.iv_more);
        infoLayout = (RelativeLayout) view.findViewById(R.id.rl_info);

        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar_layout);
        // Collapsing or expanding the header calls onOffsetChanged, which fades the top bar.
        appBarLayout.addOnOffsetChangedListener(this);

        // Both child pages receive the same bundle carrying the viewed user's id, and their scroll
        // callbacks come back to onScrollIdle and onScrollDragging.
        workFragment = new NewUserWorkFontFragment();
        Bundle workBundle = new Bundle();
        workBundle.putInt("user_id", userId);
        workFragment.setArguments(workBundle);

        ((NewUserWorkBigFragment) workFragment.getCurrentFragment()).setScrollListener(this);

        UserDynamicFontFragment dynamicFragment = new UserDynamicFontFragment();
        ((UserDynamicBigFragment)dynamicFragment.getCurrentFragment()).setScrollListener(this);
        dynamicFragment.setArguments(workBundle);

        // Page 0 is the works page and page 1 the dynamic page; switchTab relies on this order.
        List fragments = new ArrayList<>();
        fragments.add(workFragment);
        fragments.add(dynamicFragment);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        CommonFragmentPagerAdapter adapter = new CommonFragmentPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // With only two pages, a limit of 3 keeps both child fragments alive while switching tabs.
        viewPager.setOffscreenPageLimit(3);
        followButton = (TextView) view.findViewById(R.id.bottom_follow);
        followButton.setOnClickListener(this);
        sendMsgButton = (TextView) view.findViewById(R.id.bottom_send_msg);
        sendMsgButton.setOnClickListener(this);
        sendGiftButton = (TextView) view.findViewById(R.id.bottom_send_gift);
        sendGiftButton.setOnClickListener(this);
        bottomView = view.findViewById(R.id.bottom_view);

        popularView = (PopularView) view.findViewById(R.id.pv_count);

        mainTab = (TextView) view.findViewById(R.id.tv_main);
        dynamicTab = (TextView) view.findViewById(R.id.tv_dynamic);
        mainTab.setOnClickListener(this);
        dynamicTab.setOnClickListener(this);
        mainIndex = view.findViewById(R.id.index_main);
        dynamicIndex = view.findViewById(R.id.index_dynamic);
        // Any tab_index other than "1", including a missing extra, opens the works tab; "1" opens
        // the dynamic tab.
        boolean tabIndex = !"1".equals(getActivity().getIntent().getStringExtra("tab_index"));
        switchTab(tabIndex);
    }

    private void loadData() {
        // The returned task and call are stored for cancellation. This method runs again after a
        // successful profile edit comes back with request code 1010.
        loadTask = presenter.loadUser(userId.toString());
        userCall = presenter.recordVisit(userId + "");
    }

    @Override
    public void showError() {
        // A load error closes the host activity instead of leaving an empty profile on screen.
        getActivity().finish();
    }

    @Override
    public void showMessage(String tips) {
        ToastUtil.showToast(getActivity(), tips);
    }

    @Override
    public void showUser(User user) {
        // Stored first so that later handlers guarded by a null check start working once this
        // method has run.
        this.user = user;
        topBar.setTitle(user.getName());
        updateFollowButton(user);

        // With no photos, the more icon is hidden and the banner is given no data.
        if (user.getPhotos() == null || user.getPhotos().size() < 1) {
            moreIcon.setVisibility(View.GONE);
        } else {
            moreIcon.setVisibility(View.VISIBLE);

            List<Photo> datas = new ArrayList<>();
            datas.addAll(user.getPhotos());
            // The first photo is inserted again at index 1, so two pages show it back to back;
            // photos [A, B] reach the banner as [A, A, B]. Page 0 is also the only page on which
            // the info overlay stays visible.
            datas.add(1, datas.get(0));

            banner.setData(datas, null);
        }

        userIconView.setImages(user.getIcon(), user.pendant_path);

        nameText.setText(user.getName());

        // With no level object, the "Lv" label is hidden.
        if (user.getLevel() != null) {
            vipLevelText.setVisibility(View.VISIBLE);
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

        // The wealth icon is shown only when its image path has text.
        if (EmptyCheckUtil.hasText(user.wealth_level_icon)) {
            wealthIcon.setVisibility(View.VISIBLE);
            ImageLoader.loadImageDirect(getActivity(), user.wealth_level_icon, 0, wealthIcon);
        } else {
            wealthIcon.setVisibility(View.GONE);
        }

        descText.setText(user.getSign());
        // The popularity view is shown only when the server sent a popular block with its show
        // flag set.
        if (user.popular != null && user.popular.show) {
            popularView.setVisibility(View.VISIBLE);
            popularView.setPopularCount(user.popular.count);
            popularView.setPopularDesc(user.popular.desc);
        } else popularView.setVisibility(View.GONE);

        // Reports status event 129 with the viewed id and "r": "3" for one's own profile,
        // otherwise the follow state as text, for example "1" for a followed user. A JSON error is
        // only printed.
        JSONObject object = new JSONObject();
        try {
            if (userId != null) {
                object.put("user_id", userId.toString());
            }
            object.put("r", isSelf ? "3" : String.valueOf(user.getFollowState()));
            Analytics.reportStatus(129, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdminChanged(int state) {
        // Storing the new state makes the next overflow menu offer the opposite action: 0 offers
        // set, 1 offers remove.
        user.live_manager = state;
    }

    @Override
    public void showLoading() {
        // Each call replaces the stored dialog, so hideLoading dismisses only the latest one.
        progressDialog = AppUtil.showProgressDialog(getActivity(), MyApplication.getResString(R.string.submit));
    }

    @Override
    public void hideLoading() {
        AppUtil.safeDismiss(progressDialog);
    }

    @Override
    public void onBlackListChanged(boolean b) {
        // A result that arrives before the user has loaded is dropped.
        if (user == null) return;
        user.inBlackList = b;

        // The toast uses the add or remove resource string according to the new state, with a
        // fixed escaped character in front.
        String text = (b ? MyApplication.getResString(R.string.addblacklist) : MyApplication.getResString(R.string.deleteblacklist));
        ToastUtil.showToast(getActivity(), "\u5df2" + text);
    }

    @Override
    public void showFollowState(Integer state) {
        // Follow states 1 and 2 both count as following, and 0 counts as not following. A null or
        // -1 (failure) keeps the old state; any other state shows no toast but is stored.
        if (state != null && (state == 1 || state == 2)) {
            ToastUtil.showToast(getActivity(), "关注成功");
            refreshWorkFragment();
        } else if (state != null && state == 0) {
            ToastUtil.showToast(getActivity(), "已取消关注");
        }
        if (state != null && state != -1) {
            user.setFollowState(state);
        }
        // The button is refreshed even when the state stayed the same, so it always matches the
        // stored state.
        updateFollowButton(user);
    }

    @Override
    public void onClick(View v) {
        // Top bar buttons are matched by id and the other controls by identity. Any action that
        // needs an account sends a logged-out user to the login screen instead.
        if (v.getId() == R.id.topBarLeftImage
                || v.getId() == R.id.top_left_btn) {
            // Either left button opens the font-mode switch dialog.
            FontModeSwitcher.showSwitchDialog(getActivity());
        } else if (v.getId() == R.id.top_right_btn
                || v.getId() == R.id.topBarRightImage) {
            if (user == null) return;
            showMoreMenu();
        } else if (v == fansCountLayout && user != null) {
            Intent intent = new Intent(getActivity(), FollowerActivity.class);
            intent.putExtra("byUserId", userId);
            intent.putExtra("topTitle", user.getName() + MyApplication.getResString(R.string._fans));
            // onActivityResult only acts on request codes 1010 and 1618, so the results for 1013
            // here and 1014 below change nothing.
            startActivityForResult(intent, 1013);
        } else if (v == followCountLayout && user != null) {
            MyFollowActivity.startForResult(getActivity(), userId, user.getName() + MyApplication.getResString(R.string._attention), 1014);
        } else if (v == followButton) {  //关注
            if (!ServerApi.isLoggedIn()) {
                goToLogin();
            } else {
                // The returned task is kept for cancellation. The unfollow item in the overflow
                // menu makes this same presenter call with the same user.
                followTask = presenter.loadFollowState(user);
            }
        } else if (v == sendMsgButton) { //发送消息
            if (ServerApi.isLoggedIn()) {
                if (user != null) {
                    if (chatHandler == null) {
                        chatHandler = new ChatOpener(getActivity());
                    }
                    // The chat is opened with the loaded user's server id as text, not with the
                    // intent's userId.
                    chatHandler.openC2CChat(user.getIdInServer().toString(), false);
                }
            } else {
                goToLogin();
            }
        } else if (v == userIconView) {
            // Tapping one's own avatar opens the edit screen, and tapping anyone else's opens the
            // info screen.
            if (ServerApi.isLoggedIn() && userId.equals(ApiClient.getCurrentUserId())) {
                UserInfoEditActivity.start(getActivity(), userId);
            } else {
                UserInfoActivity.start(getActivity(), userId);
            }
        } else if (v.getId() == R.id.topBarSecondRightImage
                || v.getId() == R.id.ib_share) {
            share();
        } else if (v == sendGiftButton) {  //赠送礼物
            if (ServerApi.isLoggedIn()) {
                if (user == null) {
                    return;
                }
                if (giftDialog == null) {
                    giftDialog = new VideoSendGiftDialog(getActivity());
                }
                // The target and user are set on every tap, so a reused dialog always points at
                // the currently loaded user.
                giftDialog.setTarget("type_user", user.getIdInServer());
                giftDialog.setUser(user);
                giftDialog.show();
            } else {
                goToLogin();
            }
        } else if (v == foodCountLayout && user != null) {
            // The bean count opens whatever route the server supplied in beans_route.
            UnifyJumpHandler.INS.jump(getActivity(), user.beans_route, false);
        } else if (v == mainTab) {
            switchTab(true);
        } else if (v == dynamicTab) {
            switchTab(false);
        } else if (v.getId() == R.id.ll_record) {
            Intent intent = new Intent(getActivity(), TopicPublishActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }
    }

    /**
     * On one's own profile the whole bottom bar is hidden. Otherwise state 0 shows the follow
     * label, states 1 and 2 hide only the follow button and leave message and gift, and any other
     * state keeps the button's current text. If the current id is null the equals test fails and
     * the bar stays visible.
     */
    private void updateFollowButton(User user) {
        if (user.getIdInServer().equals(ServerApi.getCurrentUserId())) {
            bottomView.setVisibility(View.GONE);
        } else {
            bottomView.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.VISIBLE);
            if (user.getFollowState() == 0) {
                followButton.setText(R.string.follow);
            } else if ((user.getFollowState() == 1 || user.getFollowState() == 2)) {
                followButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the menu from the loaded user, so callers must make sure user is set. One's own
     * profile gets only edit and cancel.
     */
    private void showMoreMenu() {
        BottomPopDialog dialog = new BottomPopDialog(getActivity());
        List<PopStringItem> items = new ArrayList<PopStringItem>();
        if (isSelf) {
            items.add(new PopStringItem("editUser", MyApplication.getResString(R.string.edit_information)));
        } else {
            // State 0 offers more info. States 1 and 2 offer unfollow, invite and more info. Any
            // other state adds nothing from this group.
            if (user.getFollowState() == 0) {
                items.add(new PopStringItem("moreInfo", MyApplication.getResString(R.string.more_info)));
            } else if (user.getFollowState() == 1 || user.getFollowState() == 2) {
                if (user.getFollowState() != 0) {
                    items.add(new PopStringItem("cancel_follow", MyApplication.getResString(R.string.cancel_follow)));
                }
                items.add(new PopStringItem("invite", this.getString(R.string.invite_post)));
                items.add(new PopStringItem("detail_user_info", this.getString(R.string.more_info)));
            }

            // A live_manager of 0 offers set and 1 offers remove; other values offer neither.
            if (user.live_manager == 0) {
                items.add(new PopStringItem("set_live_manager", "设置为直播间管理员"));
            } else if (user.live_manager == 1) {
                items.add(new PopStringItem("cancel_live_manager", "移除直播间管理员"));
            }

            // Exactly one of the add or remove blacklist items is shown, picked by inBlackList.
            if (!user.inBlackList) {
                items.add(new PopStringItem("add_black", MyApplication.getResString(R.string.addblacklist)));
            } else {
                items.add(new PopStringItem("cancel_black", MyApplication.getResString(R.string.deleteblacklist)));
            }
        }

        // The cancel item is always last and uses the highlight color; it has no case below, so
        // choosing it starts no action.
        items.add(new PopStringItem("cancel", MyApplication.getResString(R.string.cancel), getResources().getColor(R.color.v4_outstanding)));

        dialog.setItems(items);
        dialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                switch (item.getId()) {
                    case "editUser":
                        Intent intent = new Intent(getActivity(), UserInfoEditActivity.class);
                        intent.putExtra("user_id", userId);
                        // A successful edit returns RESULT_OK with code 1010, and onActivityResult
                        // then reloads the profile.
                        startActivityForResult(intent, 1010);
                        break;
                    case "moreInfo":
                    case "detail_user_info":
                        UserInfoActivity.start(getActivity(), userId);
                        break;
                    case "cancel_follow":
                        cancelFollowTask = presenter.loadFollowState(user);
                        break;
                    case "add_black":
                        addBlackCall = presenter.changeBlackList(userId, true);
                        break;
                    case "cancel_black":
                        cancelBlackCall = presenter.changeBlackList(userId, false);
                        break;
                    case "invite": {
                        intent = new Intent(
                                getContext().getApplicationContext(),
                                ShareToMyPostActivity.class);
                        // A successful return with code 1618 shows the invite-success toast.
                        startActivityForResult(intent, 1618);
                    }
                    break;
                    case "set_live_manager": {
                        // 1 sets and 0 removes manager status, the same values that live_manager
                        // is compared against when the menu is built.
                        setLiveManagerCall = presenter.changeAdmin(1, user.getIdInServer().toString());
                    }
                    break;
                    case "cancel_live_manager": {
                        cancelLiveManagerCall = presenter.changeAdmin(0, user.getIdInServer().toString());
                    }
                    break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Gives the active tab the highlight color and the other tab grey, shows only the active tab's
     * indicator, and moves the pager: true selects page 0 (works) and false selects page 1
     * (dynamic).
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

    private void share() {
        // Shares this profile as type "user" under the viewed id, with the share sheet limited to
        // four channels.
        NewShareActivity.ShareParams params = new NewShareActivity.ShareParams(getActivity(), userId.toString(), "user");
        params.setChannelCount(4).share();
    }

    /**
     * Called only after a follow succeeds; it asks the work page's current inner fragment to
     * reload its follow list, and does nothing while workFragment is null.
     */
    private void refreshWorkFragment() {
        if (workFragment != null) {
            ((NewUserWorkNormalFragment)workFragment.getCurrentFragment()).refreshFollowList();
        }
    }

    private void goToLogin() {
        RegisterAndLoginActivity.start(getActivity(), true, false);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        //计算渐变的透明度
        if (user == null) return;
        DebugLog.debug("offset-->" + verticalOffset);
        if (userInfoView.getVisibility() == View.VISIBLE) {
            // alpha = |offset / (H + offset)| with H = 300dp in pixels. For H = 900 and offset
            // -300 this is 300 / 600 = 0.5, and at offset -450 it reaches 1. The numerator is a
            // float, so a zero denominator gives infinity instead of throwing.
            scrollAlpha = Math.abs(verticalOffset * 1f / ((AppUtil.dp2px(300f) + verticalOffset)));
        } else {
            // With the info view hidden, H is a 16:9 height taken from the screen width. For a
            // width of 1080, H = 607.5, so offset -200 gives 200 / 407.5 ≈ 0.49.
            scrollAlpha = (float) Math.abs(verticalOffset * 1f / (MyApplication.getScreenRect().width() * 9 / 16.0 + verticalOffset));
        }
        // Clamping keeps alpha in [0, 1], so an infinite or larger ratio is shown as fully opaque.
        if (scrollAlpha > 1) scrollAlpha = 1;
        if (scrollAlpha < 0) scrollAlpha = 0;
        DebugLog.debug("alpha-->" + scrollAlpha);
        // The two layers crossfade: at 0.3 the top bar is 30% opaque and the top box 70%.
        topBar.setAlpha(scrollAlpha);
        topBox.setAlpha(1 - scrollAlpha);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1618) {
                ToastUtil.showToast(getActivity(), MyApplication.getResString(R.string.invite_post_success));
            }

            if(requestCode == 1010){
                loadData();
            }
        }
    }

    @Override
    public void loadBanner(XBanner banner, Object model, View view, int position) {
        if (model != null && model instanceof Photo) {
            Photo pic = (Photo) model;
            ImageView iv = (ImageView) view;
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cn.galvivo.util.helper.ImageLoader.loadImage(iv, pic.getPhotoPath(), pic.getPhotoEtag(),
                    Integer.valueOf(R.drawable.placeholder_160_90), false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (position == 0) {
            float alpha = 1 - positionOffset;
            if (alpha > 1) alpha = 1;
            if (alpha < 0) alpha = 0;

            infoLayout.setAlpha(alpha);
            fgImage.setAlpha(alpha);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        updateTopBarVisibility(position);
    }

    private void updateTopBarVisibility(int position) {
        // Returning to page 0 restores full alpha, which the swipe fade may have lowered; any
        // other page hides the overlay and foreground image.
        if (position == 0) {
            infoLayout.setVisibility(View.VISIBLE);
            fgImage.setVisibility(View.VISIBLE);
            infoLayout.setAlpha(1);
            fgImage.setAlpha(1f);
        } else {
            infoLayout.setVisibility(View.GONE);
            fgImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Autoplay starts on resume and stops in onStop, so the banner does not cycle while the
        // screen is not visible.
        if (banner != null) {
            banner.startAutoPlay();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (banner != null) {
            banner.stopAutoPlay();
        }
    }

    @Override
    public void onScrollIdle() {
        if(popularView != null) {
            popularView.scheduleHide();
        }
        if (recordView != null) {
            recordView.scheduleSlideIn();
        }
    }

    @Override
    public void onScrollDragging() {
        if(popularView != null) {
            popularView.show();
        }
        if (recordView != null) {
            recordView.slideOut();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (userCall != null) {
            userCall.cancel();
        }
        if (setLiveManagerCall != null) {
            setLiveManagerCall.cancel();
        }
        if (addBlackCall != null) {
            addBlackCall.cancel();
        }
        if (cancelLiveManagerCall != null) {
            cancelLiveManagerCall.cancel();
        }
        if (cancelBlackCall != null) {
            cancelBlackCall.cancel();
        }
        if (followTask != null) {
            followTask.cancel(true);
        }
        if (cancelFollowTask != null) {
            cancelFollowTask.cancel(true);
        }
    }
}
