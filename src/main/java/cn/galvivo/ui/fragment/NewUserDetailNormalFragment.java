/*
 * Shows a user's profile page: it reads the target user id from the host activity's intent, asks
 * UserPresenter to load that user and record a visit, and fills the header, counters, photo banner
 * and bottom action bar once the presenter calls showUser. The presenter reports later results
 * through the UserContract.UserView methods here (follow state, blacklist, live-room admin,
 * loading and errors), and these update the cached user so the follow button and the more menu
 * show the latest state. Two child pages, works and dynamics, sit in a ViewPager switched by the
 * tab labels, and their scroll callbacks drive onIdle and onScrolling. Collapsing the app bar
 * cross-fades the title bar over the header box, and swiping the photo banner fades the info
 * overlay. Pending tasks and calls are kept in fields so onDestroyView can cancel them.
 */
package cn.galvivo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.contract.UserContract;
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
import cn.galvivo.modules.main.ui.fragment.NewUserWorkFontFragment;
import cn.galvivo.modules.main.ui.fragment.NewUserWorkNormalFragment;
import cn.galvivo.modules.main.ui.fragment.UserDynamicFontFragment;
import cn.galvivo.modules.main.ui.fragment.UserDynamicNormalFragment;
import cn.galvivo.modules.main.ui.views.PopularView;
import cn.galvivo.modules.main.ui.views.RecordView;
import cn.galvivo.modules.topic.activity.TopicPublishActivity;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.presenter.UserPresenter;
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

import com.stx.xhb.xbanner.XBanner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * 个人详情页
 */
public class NewUserDetailNormalFragment extends BaseFragment implements AppBarLayout.OnOffsetChangedListener, ViewPager.OnPageChangeListener
        , View.OnClickListener, UserContract.UserView, NewUserWorkNormalFragment.ScrollStateListener
        , UserDynamicNormalFragment.ScrollListener, XBanner.XBannerAdapter {

    /**
     * Info overlay on top of the photo banner; only page 0 of the banner shows it, and its alpha
     * follows the banner swipe.
     */
    private RelativeLayout scrollAlpha;
    //标题栏
    private MultiImageTopBar topBar;
    /**
     * Header box whose alpha is set to 1 minus the title bar's alpha, so the two cross-fade as the
     * app bar collapses.
     */
    private View topBox;
    /**
     * Its visibility picks which height onOffsetChanged divides by when it computes the fade.
     */
    private View userInfoView;
    private XBanner banner;
    /**
     * Foreground image that is shown, hidden and faded together with scrollAlpha.
     */
    private ImageView fgImage;
    //用户头像
    private VipPendantHeaderView pendantHeader;
    //签名
    private TextView descText;
    //Vip图标
    private ImageView vipIcon;
    //更多
    private ImageView moreIcon;
    //财富等级
    private ImageView wealthIcon;
    //用户Vip等级
    private TextView vipLevelText;
    //用户名
    private TextView nameText;
    //播放量
    private TextView playCountText;
    //关注数
    private TextView followCountText,fansCountText,foodCountText;
    //关注布局
    private LinearLayout fansCountLayout,followCountLayout,foodCountLayout;
    //底部
    //关注按钮
    private TextView followButton;
    //发送私信按钮
    private TextView sendMsgButton;
    //发送礼物按钮
    private TextView sendGiftButton;
    /**
     * Container of the follow, message and gift buttons; updateFollowButton hides all of it when
     * the profile is the logged-in user's own.
     */
    private View bottomView;
    //人气
    private PopularView popularView;
    /**
     * Receives the user's host_level in showUser.
     */
    private UserLevelView userLevelView;
    //标签页
    private TextView mainTabText;
    /**
     * Tapping it calls switchTab(false), which selects ViewPager page 1.
     */
    private TextView dynamicTabText;
    //标签页指示器
    private View mainIndicator;
    /**
     * Shown only while page 1 is selected.
     */
    private View dynamicIndicator;

    /**
     * Holds the works page at index 0 and the dynamics page at index 1, in the order the list is
     * built in initViews.
     */
    private ViewPager viewPager;

    //消息
    private ChatOpener messageHandler;
    //是否是自己
    private boolean isSelf;

    /**
     * Last title bar alpha from onOffsetChanged, clamped to 0..1; it stays 0 until a user has
     * loaded.
     */
    float alpha = 0f;
    /**
     * Target user id from the intent extra "user_id"; initViews closes the host when it is -1
     * (extra absent) or 0.
     */
    private Integer userId;
    /**
     * Works page container; refreshWorkFragment reaches through it to the inner normal fragment
     * after a follow succeeds.
     */
    private NewUserWorkFontFragment workFragment;
    /**
     * Created on the first gift tap and reused after that, with the target reset on each tap.
     */
    private VideoSendGiftDialog giftDialog;

    private String pageTag = "user_detail";
    /**
     * Stays null until the presenter calls showUser; click branches that need it check for null
     * first.
     */
    private User user;
    /**
     * Publish entry that slides out while a child page scrolls and slides back in when scrolling
     * stops.
     */
    private RecordView recordView;
    /**
     * Created before the id check, with this fragment as the view it reports back to.
     */
    private UserPresenter userPresenter;
    //请求Task
    private AsyncTask loadTask;
    private Call<BaseResponse<EmptyResponse>> detailCall;
    private Call<BaseResponse<EmptyResponse>> setLiveManagerCall;
    /**
     * Set by showLoading and dismissed by hideLoading; a second showLoading replaces the
     * reference, and only the newest dialog gets dismissed.
     */
    private LoadingDialog progressDialog;
    private Call<BaseResponse<EmptyResponse>> addBlackCall;
    private Call<BaseResponse<EmptyResponse>> cancelBlackCall;
    /**
     * Started from the follow button, while cancelFollowTask is started from the more menu; both
     * call the same presenter method with the cached user.
     */
    private AsyncTask followTask;
    private AsyncTask cancelFollowTask;
    private Call<BaseResponse<EmptyResponse>> cancelLiveManagerCall;


    /**
     * Builds every view reference in initViews before returning the layout, so onViewCreated can
     * start loading.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_user_detail_normal, container, false);
        initViews(view);
        return view;
    }

    /**
     * Loading starts here, after initViews has run on the inflated layout.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData();
    }

    /**
     * 初始化View
     */
    private void initViews(View view) {
        // Built first, so loadData has a presenter to call.
        userPresenter = new UserPresenter(this);
        // -1 is the default when the intent carries no "user_id" extra.
        userId = getActivity().getIntent().getIntExtra("user_id", -1);
        // Without a usable id there is nothing to show, so the host activity is closed and no
        // views are bound.
        if (userId == -1 || userId == 0) {
            getActivity().finish();
            return;
        }
        // isSelf stays false for guests; it becomes true only when the logged-in id equals the
        // target id.
        if (ServerApi.isLoggedIn()) {
            Integer currentUserId = ServerApi.getCurrentUserId();
            if (currentUserId != null && currentUserId.equals(userId)) {
                isSelf = true;
            }
        }

        topBar = (MultiImageTopBar) view.findViewById(com.moxin.caipai.R.id.top_bar);
        topBox = view.findViewById(R.id.top_box);
        userInfoView = view.findViewById(R.id.rl_user_info);
        // Both the plain top buttons and the top bar's image buttons are wired to onClick, which
        // treats each left pair and each right pair as one action.
        view.findViewById(R.id.top_right_btn).setOnClickListener(this);
        view.findViewById(R.id.top_left_btn).setOnClickListener(this);
        view.findViewById(R.id.topBarLeftImage).setOnClickListener(this);
        view.findViewById(R.id.topBarRightImage).setOnClickListener(this);
        view.findViewById(R.id.topBarSecondRightImage).setOnClickListener(this);
        // The second right image of the top bar becomes the share icon; onClick handles taps on it
        // like taps on ib_share.
        topBar.setRightSecondImage(R.drawable.nav_share_icon);
        view.findViewById(R.id.ib_share).setOnClickListener(this);
        fgImage = (ImageView) view.findViewById(R.id.iv_fg);
        //头像
        pendantHeader = (VipPendantHeaderView) view.findViewById(R.id.vphv_user_icon);
        pendantHeader.setOnClickListener(this);
        //vip图标
        vipIcon = (ImageView) view.findViewById(R.id.iv_vip_icon);
        //发布入口
        recordView = (RecordView) view.findViewById(R.id.ll_record);
        recordView.setOnClickListener(this);

        //财富等级
        wealthIcon = (ImageView) view.findViewById(R.id.iv_wealth_level);
        //VIP等级
        vipLevelText = (TextView) view.findViewById(R.id.tv_vip_level);
        //名字
        nameText = (TextView) view.findViewById(R.id.tv_user_name);
        //描述
        descText = (TextView) view.findViewById(R.id.tv_user_desc);
        //播放数量
        playCountText = (TextView) view.findViewById(R.id.tv_play_count);
        //粉丝数量
        fansCountText = (TextView) view.findViewById(R.id.tv_fans_count);
        fansCountLayout = (LinearLayout) view.findViewById(R.id.ll_fans_count);fansCountLayout.setOnClickListener(this);
        //关注数量
        followCountText = (TextView) view.findViewById(R.id.tv_follow_count);
        followCountLayout = (LinearLayout) view.findViewById(R.id.ll_follow_count);followCountLayout.setOnClickListener(this);
        //豆数量
        foodCountText = (TextView) view.findViewById(R.id.tv_food_count);
        foodCountLayout = (LinearLayout) view.findViewById(R.id.ll_food_count);foodCountLayout.setOnClickListener(this);
        //个人图片
        banner = (XBanner) view.findViewById(R.id.xbanner_user_pic);
        // This fragment supplies the banner's images through loadBanner and hears its page changes
        // through the OnPageChangeListener methods.
        banner.setmAdapter(this);
        banner.setOnPageChangeListener(this);

        //等级布局
        userLevelView = (UserLevelView) view.findViewById(R.id.ulv_level);
        //更多按钮
        moreIcon = (ImageView) view.findViewById(R.id.iv_more);
        scrollAlpha = (RelativeLayout) view.findViewById(R.id.rl_info);
        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar_layout);
        // Collapse offsets arrive at onOffsetChanged, which fades the title bar.
        appBarLayout.addOnOffsetChangedListener(this);
        // Both child pages get the same Bundle, so each one reads the same "user_id".
        NewUserWorkFontFragment workFragment = new NewUserWorkFontFragment();
        Bundle args = new Bundle();
        args.putInt("user_id", userId);
        workFragment.setArguments(args);
        // Kept in a field so refreshWorkFragment can reach the inner works list; registering this
        // fragment as scroll listener lets child scrolling call onIdle and onScrolling.
        this.workFragment = workFragment;
        ((NewUserWorkNormalFragment) this.workFragment.getCurrentFragment()).setScrollStateListener(this);
        UserDynamicFontFragment dynamicFragment = new UserDynamicFontFragment();
        ((UserDynamicNormalFragment) dynamicFragment.getCurrentFragment()).setScrollListener(this);
        dynamicFragment.setArguments(args);
        //作品和动态
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(workFragment);
        fragments.add(dynamicFragment);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        CommonFragmentPagerAdapter adapter = new CommonFragmentPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // With only two pages, a limit of 3 keeps both pages alive while the tabs are switched.
        viewPager.setOffscreenPageLimit(3);
        //底部按钮
        followButton = (TextView) view.findViewById(R.id.bottom_follow);
        followButton.setOnClickListener(this);
        sendMsgButton = (TextView) view.findViewById(R.id.bottom_send_msg);
        sendMsgButton.setOnClickListener(this);
        sendGiftButton = (TextView) view.findViewById(R.id.bottom_send_gift);
        sendGiftButton.setOnClickListener(this);
        bottomView = view.findViewById(R.id.bottom_view);

        //人气布局
        popularView = (PopularView) view.findViewById(R.id.pv_count);
        //主页标签
        mainTabText = (TextView) view.findViewById(R.id.tv_main);
        //动态标签
        dynamicTabText = (TextView) view.findViewById(R.id.tv_dynamic);
        mainTabText.setOnClickListener(this);
        dynamicTabText.setOnClickListener(this);
        //主页标签下面的指示器
        mainIndicator = view.findViewById(R.id.index_main);
        //动态标签指示器
        dynamicIndicator = view.findViewById(R.id.index_dynamic);

        // An intent extra "tab_index" of "1" opens the dynamics tab; any other value, or none,
        // opens the main tab.
        final boolean tagIndex = !"1".equals(getActivity().getIntent().getStringExtra("tab_index"));
        switchTab(tagIndex);
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // The presenter delivers the loaded user to showUser, or calls showError, which closes the
        // page.
        loadTask = userPresenter.loadUser(userId.toString());
        // Records the visit to this profile; the call is kept so onDestroyView can cancel it.
        detailCall = userPresenter.recordVisit("" + userId);
    }

    @Override
    public void showError() {
        // Closes the host activity; the back buttons in onClick use this too.
        getActivity().finish();
    }

    @Override
    public void showMessage(String msg) {
        ToastUtil.showToast(getActivity(), msg);
    }

    @Override
    public void showUser(User user) {
        // Cached for the click handlers, the more menu and the state callbacks.
        this.user = user;
        topBar.setTitle(user.getName());
        // The bottom bar depends on whether the user is the logged-in one and on the follow state.
        updateFollowButton(user);
        //照片
        if (user.getPhotos() == null || user.getPhotos().size() < 1) {
            moreIcon.setVisibility(View.GONE);
        } else {
            // The list holds Photo objects, which loadBanner checks for before it loads any image.
            List<Object> urls = new ArrayList<>();
            urls.addAll(user.getPhotos());
            // The first photo is inserted again at index 1, so photos [A, B] become [A, A, B]; a
            // swipe from page 0 to page 1 keeps the same picture while onPageScrolled fades the
            // overlay away.
            urls.add(1,urls.get(0));
            banner.setData(urls, null);
            moreIcon.setVisibility(View.VISIBLE);
        }
        //头像
        pendantHeader.setImages(user.getIcon(), user.pendant_path);
        //名字
        nameText.setText(user.getName());
        //等级
        if (user.getLevel() != null) {
            vipLevelText.setVisibility(View.VISIBLE);
            // Shown as "Lv" plus the level number, for example "Lv5".
            vipLevelText.setText("Lv" + user.getLevel().getLevel());
        } else {
            vipLevelText.setVisibility(View.GONE);
        }
        userLevelView.setUserLevel(user.host_level);
        //数量等
        playCountText.setText(TextFormatUtil.formatCount(user.getPlayCount()));
        fansCountText.setText(TextFormatUtil.formatCount(user.getFollowersCount()));
        followCountText.setText(TextFormatUtil.formatCount(user.getFollowingsCount()));

        foodCountText.setText(TextFormatUtil.formatCount(user.beans_count));
        AppUtil.setVipLevel(user.getVip(), vipIcon);

        // The wealth icon is loaded straight from the user's icon path and hidden when that path
        // has no text.
        if (EmptyCheckUtil.hasText(user.wealth_level_icon)) {
            wealthIcon.setVisibility(View.VISIBLE);
            ImageLoader.loadImageDirect(getActivity(), user.wealth_level_icon, 0, wealthIcon);
        } else {
            wealthIcon.setVisibility(View.GONE);
        }
        descText.setText(user.getSign());

        // The popularity view is shown only when the server sends a popular block with show set.
        if (user.popular != null && user.popular.show) {
            popularView.setVisibility(View.VISIBLE);
            popularView.setPopularCount(user.popular.count);
            popularView.setPopularDesc(user.popular.desc);
        } else {
            popularView.setVisibility(View.GONE);
        }

        // Analytics payload: the target id and an "r" value that is "3" for one's own profile,
        // otherwise the follow state as text.
        JSONObject properties = new JSONObject();
        try {
            if (userId != null) {
                properties.put("user_id", userId.toString());
            }
            properties.put("r", isSelf ? "3" : String.valueOf(user.getFollowState()));
            Analytics.reportStatus(129, properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdminChanged(int rel) {
        // Stores the new admin relation so the next showMoreMenu offers the opposite action (0
        // offers set, 1 offers remove).
        user.live_manager = rel;
    }

    @Override
    public void showLoading() {
        // Progress dialog with the "submit" string while a presenter request runs.
        progressDialog = AppUtil.showProgressDialog(getActivity(), MyApplication.getResString(R.string.submit));
    }

    @Override
    public void hideLoading() {
        AppUtil.safeDismiss(progressDialog);
    }

    @Override
    public void onBlackListChanged(boolean isBackList) {
        // Ignored until a user has loaded; otherwise the flag is stored so the more menu offers
        // the reverse action, and a toast confirms it.
        if (user != null) {
            user.inBlackList = isBackList;
            ToastUtil.showToast(getActivity(), "已"
                    + MyApplication.getResString(isBackList ? R.string.addblacklist : R.string.deleteblacklist));
        }
    }

    @Override
    public void showFollowState(Integer followState) {
        // Follow states 1 and 2 both count as followed: a toast is shown and the works list
        // refreshes; 0 means the follow was cancelled.
        if (followState != null && (followState == 1 || followState == 2)) {
            ToastUtil.showToast(getActivity(), "关注成功");
            refreshWorkFragment();
        } else if (followState != null && followState == 0) {
            ToastUtil.showToast(getActivity(), "已取消关注");
        }
        // Null and -1 leave the cached state unchanged, but the button is still redrawn from the
        // cached user.
        if (followState != null && followState != -1) {
            user.setFollowState(followState);
        }
        updateFollowButton(user);
    }

    @Override
    public void onClick(View view) {
        // Dispatch uses view ids for top-bar buttons and field identity for the other bound views;
        // the first matching branch wins.
        if (view.getId() == R.id.topBarLeftImage || view.getId() == R.id.top_left_btn) {
            showError();
        } else if (view.getId() == R.id.top_right_btn || view.getId() == R.id.topBarRightImage) {
            // The more menu reads the user's follow, admin and blacklist fields, so it cannot open
            // before loading ends.
            if (user == null)
                return;
            showMoreMenu();
        } else if (view == fansCountLayout && user != null) {
            Intent intent = new Intent(getActivity(), FollowerActivity.class);
            intent.putExtra("byUserId", userId);
            intent.putExtra("topTitle", user.getName() + MyApplication.getResString(R.string._fans));
            // Request code 1013 has no branch in onActivityResult, so the follower list's result
            // leaves this page unchanged.
            startActivityForResult(intent, 1013);
        } else if (view == followCountLayout && user != null) {
            MyFollowActivity.startForResult(getActivity(), userId, user.getName()  + MyApplication.getResString(R.string._attention), 1014);
        } else if (view == followButton) {
            // Guests are sent to login; logged-in users start a presenter task whose result comes
            // back through showFollowState.
            if (!ServerApi.isLoggedIn()) {
                gotoLogin();
            } else {
                followTask = userPresenter.loadFollowState(user);
            }
        } else if (view == sendMsgButton) {
            if (ServerApi.isLoggedIn()) {
                if (user != null) {
                    // The chat opener is created once and reused; the chat is opened with the
                    // user's server id.
                    if (messageHandler == null) {
                        messageHandler = new ChatOpener(getActivity());
                    }
                    messageHandler.openC2CChat(user.getIdInServer().toString(), false);
                }
            } else {
                gotoLogin();
            }
        } else if (view == pendantHeader) {
            // Own profile opens the edit screen; any other profile, or a guest viewer, opens the
            // read-only info screen.
            if (ServerApi.isLoggedIn() && userId.equals(ApiClient.getCurrentUserId())) {
                UserInfoEditActivity.start(getActivity(), userId);
            } else {
                UserInfoActivity.start(getActivity(), userId);
            }
        } else if (view.getId() == R.id.topBarSecondRightImage || view.getId() == R.id.ib_share) {
            shareUser();
        } else if (view == sendGiftButton) {
            if (ServerApi.isLoggedIn()) {
                if (user == null)
                    return;
                // The dialog is built once, but target and user are set again on each tap so it
                // follows the latest loaded user.
                if (giftDialog == null)
                    giftDialog = new VideoSendGiftDialog(getActivity());
                giftDialog.setTarget("type_user", user.getIdInServer());
                giftDialog.setUser(user);
                giftDialog.show();
            } else {
                gotoLogin();
            }
        } else if (view == foodCountLayout && user!= null){
            // The beans counter jumps to whatever route the server sent in beans_route.
            UnifyJumpHandler.INS.jump(getActivity(), user.beans_route, false);
        } else if (view == mainTabText) {
            switchTab(true);
        } else if (view == dynamicTabText) {
            switchTab(false);
        } else if (view.getId() == R.id.ll_record) {//发布动态入口
            // Publishing starts in a new task, with FLAG_ACTIVITY_NEW_TASK set on the intent.
            Intent starter = new Intent(getActivity(), TopicPublishActivity.class);
            starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(starter);
        }
    }


    /**
     * Own profile hides the whole bottom bar. For others, state 0 shows the follow text and states
     * 1 or 2 hide the follow button; any other state leaves the button visible with its earlier
     * text.
     */
    private void updateFollowButton(User user) {

        // Compared against ServerApi.getCurrentUserId(), so the result can differ from isSelf,
        // which is only set for logged-in users.
        if (user.getIdInServer().equals(ServerApi.getCurrentUserId())) {
            // 自己
            bottomView.setVisibility(View.GONE);
        } else {
            // 他人
            bottomView.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.VISIBLE);
            if (user.getFollowState() == 0) {
                followButton.setText(R.string.follow);
            } else if (user.getFollowState() == 1 || user.getFollowState() == 2) {
                followButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * 显示更多选项
     */
    private void showMoreMenu() {
        // Entries depend on isSelf, follow state, admin relation and blacklist flag; a closing
        // "cancel" entry is always added.
        BottomPopDialog dialog = new BottomPopDialog(getActivity());

        List<PopStringItem> items = new ArrayList<>();
        if (isSelf) {
            items.add(new PopStringItem("editUser", MyApplication.getResString(R.string.edit_information)));
        } else {
            // Follow state 0 adds only the more-info entry; states 1 and 2 add unfollow, invite
            // and detail entries.
            if (user.getFollowState() == 0) {
                items.add(new PopStringItem("moreInfo", MyApplication.getResString(R.string.more_info)));
            } else if (user.getFollowState() == 1 || user.getFollowState() == 2) {
                if (user.getFollowState() != 0)
                    items.add(new PopStringItem("cancel_follow", MyApplication.getResString(R.string.cancel_follow)));
                items.add(new PopStringItem("invite", getString(R.string.invite_post)));
                items.add(new PopStringItem("detail_user_info", getString(R.string.more_info)));
            }

            // Admin entries appear only for live_manager 0 or 1; any other value adds neither.
            if (user.live_manager == 0) {
                items.add(new PopStringItem("set_live_manager", "设置为直播间管理员"));
            } else if (user.live_manager == 1) {
                items.add(new PopStringItem("cancel_live_manager", "移除直播间管理员"));
            }

            if (!user.inBlackList) {
                items.add(new PopStringItem("add_black", MyApplication.getResString(R.string.addblacklist))); // 添加黑名单
            } else {
                items.add(new PopStringItem("cancel_black", MyApplication.getResString(R.string.deleteblacklist))); // 取消黑名单
            }
        }

        // No case in the click switch below handles "cancel".
        items.add(new PopStringItem("cancel", MyApplication.getResString(R.string.cancel), getResources().getColor(R.color.v4_outstanding)));
        dialog.setItems(items);
        dialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                // Each action's result returns through the UserView callbacks, such as
                // showFollowState, onBlackListChanged or onAdminChanged.
                switch (item.getId()) {
                    case "editUser":
                        Intent starter = new Intent(getActivity(), UserInfoEditActivity.class);
                        starter.putExtra("user_id", userId);
                        // Request code 1010 makes onActivityResult reload the profile after a
                        // successful edit.
                        startActivityForResult(starter, 1010);
                        break;
                    case "moreInfo":
                    case "detail_user_info":
                        UserInfoActivity.start(getActivity(),userId);
                        break;
                    case "cancel_follow":
                        // Unfollowing uses the same presenter method as following and hands it the
                        // cached user; showFollowState then reports state 0.
                        cancelFollowTask = userPresenter.loadFollowState(user);
                        break;
                    case "add_black":
                        addBlackCall = userPresenter.changeBlackList(userId, true);
                        break;
                    case "cancel_black":
                        cancelBlackCall = userPresenter.changeBlackList(userId, false);
                        break;
                    case "invite":
                        Intent intent = new Intent(getContext().getApplicationContext(), ShareToMyPostActivity.class);
                        // Request code 1618 makes onActivityResult show the invite success toast.
                        startActivityForResult(intent, 1618);
                        break;

                    case "set_live_manager":
                        // 1 asks for admin status and 0 removes it; the server id of the user is
                        // sent as a string.
                        setLiveManagerCall = userPresenter.changeAdmin(1, user.getIdInServer().toString());
                        break;
                    case "cancel_live_manager":
                        cancelLiveManagerCall = userPresenter.changeAdmin(0, user.getIdInServer().toString());
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * 标签切换
     */
    private void switchTab(boolean isMainIndex) {
        // true selects page 0 (works) and false page 1 (dynamics); the selected label gets the
        // accent color and its indicator, the other label the muted color.
        if (isMainIndex) {
            dynamicTabText.setTextColor(Color.parseColor("#4A4A4A"));
            mainTabText.setTextColor(Color.parseColor("#F55A45"));
            mainIndicator.setVisibility(View.VISIBLE);
            dynamicIndicator.setVisibility(View.GONE);
            viewPager.setCurrentItem(0);
        } else {
            mainTabText.setTextColor(Color.parseColor("#4A4A4A"));
            dynamicTabText.setTextColor(Color.parseColor("#F55A45"));
            dynamicIndicator.setVisibility(View.VISIBLE);
            mainIndicator.setVisibility(View.GONE);
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * 分享
     */
    private void shareUser() {
        // Shares this profile by its id as type "user", with the channel count set to 4.
        new NewShareActivity.ShareParams(getActivity(), userId.toString(), "user").setChannelCount(4).share();
    }

    /**
     * 刷新作品页
     */
    private void refreshWorkFragment() {
        // After a follow succeeds, the works page reloads its follow-dependent list.
        if (workFragment != null) {
            ((NewUserWorkNormalFragment)workFragment.getCurrentFragment()).refreshFollowList();
        }
    }

    private void gotoLogin() {
        // Opens the login and register screen for actions that need an account.
        RegisterAndLoginActivity.start10(getActivity(), true, false);
    }

    /**
     * verticalOffset is 0 when the app bar is fully expanded and grows more negative as it
     * collapses; nothing changes before a user has loaded.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        //向下滚动的差值
        if (user != null) {
            DebugLog.debug("offset-->" + verticalOffset);
            if (userInfoView.getVisibility() == View.VISIBLE) {
                // With the info view shown the fade spans 300dp: if 300dp is 900px, an offset of
                // -300 gives 300/600 = 0.5 and -450 gives 1.
                alpha = Math.abs(verticalOffset * 1.0f / (AppUtil.dp2px(300.0f) + verticalOffset));
            } else {
                // Otherwise the span is a 16:9 area of the screen width; for a width of 1080 that
                // is 607.5, so -200 gives 200/407.5 ≈ 0.49.
                alpha = (float) (Math.abs(verticalOffset * 1.0f / (MyApplication.getScreenRect().width() * 9 / 16.0 + verticalOffset)));
            }
            // Past the span the ratio goes above 1, and at the span it becomes infinite, so the
            // clamp keeps the alpha within 0..1.
            if (alpha > 1f) {
                alpha = 1f;
            }
            if (alpha < 0f) {
                alpha = 0f;
            }
            DebugLog.debug("alpha-->" + alpha);
            // The title bar fades in as the header box fades out by the same amount.
            topBar.setAlpha(alpha);
            topBox.setAlpha(1 - alpha);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results count; 1618 confirms an invite, and 1010 reloads the profile,
        // which also records another visit.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1618) {
                ToastUtil.showToast(getActivity(), MyApplication.getResString(R.string.invite_post_success));
            }
            if (requestCode == 1010) {
                loadData();
            }
        }
    }

    @Override
    public void loadBanner(XBanner banner, Object model, View view, int position) {
        // Only Photo models are drawn, each cropped to fill the banner page with a placeholder
        // while it loads.
        if (model != null && model instanceof Photo) {
            final Photo dataBean = (Photo) model;
            ImageView imageView = (ImageView) view;
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cn.galvivo.util.helper.ImageLoader.loadImage(imageView, dataBean.getPhotoPath(), dataBean.getPhotoEtag(), R.drawable.placeholder_160_90, false);
        }
    }


    /**
     * Only page 0 shows the overlay and foreground image at full opacity; every other page hides
     * both.
     */
    private void setHeaderVisible(int position) {
        if (position == 0) {
            scrollAlpha.setVisibility(View.VISIBLE);
            fgImage.setVisibility(View.VISIBLE);
            scrollAlpha.setAlpha(1f);
            fgImage.setAlpha(1f);
        } else {
            scrollAlpha.setVisibility(View.GONE);
            fgImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Only while page 0 is being swiped away. positionOffset goes from 0 to 1, so 0.25 leaves
        // the overlay at alpha 0.75.
        if (position == 0) {
            // 1 minus the offset stays within 0..1 for offsets in that range; the clamps guard any
            // value outside it.
            float tempAlpha = 1 - positionOffset;
            if (tempAlpha > 1) {
                tempAlpha = 1F;
            } else if (tempAlpha < 0) {
                tempAlpha = 0F;
            }
            scrollAlpha.setAlpha(tempAlpha);
            fgImage.setAlpha(tempAlpha);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting a page resets the overlay to fully shown on page 0 or hidden elsewhere,
        // whatever alpha the swipe had left.
        setHeaderVisible(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner plays automatically only while the fragment is resumed and stops in onStop.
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

    /**
     * Called from the child pages when their scrolling stops: the popularity view is scheduled to
     * hide and the record entry to slide back in.
     */
    @Override
    public void onIdle() {
        if (popularView != null) {
            popularView.scheduleHide();
        }
        if (recordView != null) {
            recordView.scheduleSlideIn();
        }
    }

    /**
     * While a child page scrolls, the popularity view shows and the record entry slides out of the
     * way.
     */
    @Override
    public void onScrolling() {
        if (popularView != null) {
            popularView.show();
        }
        if (recordView != null) {
            recordView.slideOut();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops all pending presenter work so nothing reports back to this fragment after its view
        // is gone; cancelled AsyncTasks skip onPostExecute.
        super.onDestroyView();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (detailCall != null) {
            detailCall.cancel();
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
