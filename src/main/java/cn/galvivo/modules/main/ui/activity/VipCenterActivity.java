/*
 * Shows a VIP center screen: a header with the current user's avatar, name and VIP badge, and
 * below it one pager page per VIP tab that the server returns. onCreate reports a page-visit
 * event, wires the views and starts fetchVipCenterInfo. That method fills the header from the
 * locally stored user, then requests the tab data; the response is stored in vipCenterInfo and
 * bindVipInfo builds the pages. Swiping or picking a tab calls selectTab, which sets selectedTab
 * and the header buttons that onClick later uses. Login and purchase events from EventBus repeat
 * the fetch.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.VipCenterInfo;
import cn.galvivo.modules.main.ui.fragment.VipCenterFragment;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.view.ControlScrollViewPager;
import cn.galvivo.ui.view.RoundRectImageView;
import cn.galvivo.ui.view.v4.ImageTopPagerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Vip中心，包含多个tab
 */

public class VipCenterActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener,
        ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Entry point read from the "place" extra; it is handed to every tab fragment and to
     * VipOrderActivity.
     */
    private String place;

    /**
     * Back button in the tab bar, visible only while the app bar is fully collapsed (see
     * onOffsetChanged).
     */
    private ImageView tabBackButton;

    private RoundRectImageView avatarView;
    private TextView nameText;
    private ImageView blurImage;
    private TextView topButton;
    private TextView smallButton;
    private TextView vipInfoText;

    private ImageTopPagerView<VipCenterInfo.VipTab> topPagerView;
    private ControlScrollViewPager viewPager;

    /**
     * Null until the first successful response; while null, onClick handles only the two back
     * buttons. Each refetch replaces it.
     */
    private VipCenterInfo vipCenterInfo;
    /**
     * Tab whose button texts and info text are currently shown; onClick reads its buy_vip values
     * and URLs.
     */
    private VipCenterInfo.VipTab selectedTab;
    private User user;

    /**
     * The place value travels as the "place" extra and is read back in onCreate.
     */
    public static void start(Context context, String place) {
        Intent intent = new Intent(context, VipCenterActivity.class);
        intent.putExtra("place", place);
        PushHelper.openInNewTask(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_center);

        // Each of the six reports passes an event id, the size of its enum and the ordinal of
        // vip_center_page; reportEvent later sends the same six ids with the option ordinal.
        ColorvEvent.report(100500,
                ColorvEvent.EVENT_BUY_VIP_VISITOR_1.values().length,
                ColorvEvent.EVENT_BUY_VIP_VISITOR_1.vip_center_page.ordinal());

        ColorvEvent.report(100700,
                ColorvEvent.EVENT_SER_BUY_VIP.values().length,
                ColorvEvent.EVENT_SER_BUY_VIP.vip_center_page.ordinal());

        ColorvEvent.report(100900,
                ColorvEvent.EVENT_SER_BUY_VIP_MINE.values().length,
                ColorvEvent.EVENT_SER_BUY_VIP_MINE.vip_center_page.ordinal());

        ColorvEvent.report(101100,
                ColorvEvent.EVENT_SER_BUY_VIP_UPLOAD.values().length,
                ColorvEvent.EVENT_SER_BUY_VIP_UPLOAD.vip_center_page.ordinal());

        ColorvEvent.report(101300,
                ColorvEvent.EVENT_SER_BUY_VIP_7.values().length,
                ColorvEvent.EVENT_SER_BUY_VIP_7.vip_center_page.ordinal());

        ColorvEvent.report(102300,
                ColorvEvent.EVENT_SER_BUY_VIP_8.values().length,
                ColorvEvent.EVENT_SER_BUY_VIP_8.vip_center_page.ordinal());

        place = getIntent().getStringExtra("place");
        // Registered before the first fetch so later login or purchase events trigger a reload;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        findViewById(R.id.top_back).setOnClickListener(this);
        tabBackButton = findViewById(R.id.tab_back);
        tabBackButton.setOnClickListener(this);
        findViewById(R.id.top_help).setOnClickListener(this);

        avatarView = findViewById(R.id.head);
        blurImage = findViewById(R.id.img_blur);
        nameText = findViewById(R.id.name);
        topButton = findViewById(R.id.top_btn); topButton.setOnClickListener(this);
        smallButton = findViewById(R.id.tv_small_btn); smallButton.setOnClickListener(this);
        vipInfoText = findViewById(R.id.tv_vip_info); vipInfoText.setOnClickListener(this);

        topPagerView = findViewById(R.id.top_pager_view);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setCanScroll(true);
        viewPager.addOnPageChangeListener(this);
        AppBarLayout appBarLayout = findViewById(R.id.appbar_layout);
        appBarLayout.addOnOffsetChangedListener(this);

        // Runs last because loadUserInfo and bindVipInfo write to the views found above.
        fetchVipCenterInfo();
    }

    /**
     * With no current user, the header shows the placeholder avatar and "未登录", the badge falls to
     * the no-VIP image because "0" matches no level, and the blurred background is hidden.
     */
    private void loadUserInfo() {
        user = ApiClient.getCurrentUser();
        if (user == null) {
            avatarView.setImageResource(R.mipmap.mine_unlogin);
            nameText.setText("未登录");
            updateVipBadge("0");
            blurImage.setVisibility(View.GONE);
        } else {
            ImageLoader.loadImage(this, user.getIcon(), R.mipmap.mine_unlogin, avatarView);
            nameText.setText(user.getName());
            updateVipBadge(user.getVip());
            blurImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps "1", "2" and "3" to three badge images; any other value, such as "0", gets vip_none.
     * The badge is drawn left of the name with 3dp padding.
     */
    private void updateVipBadge(String vip) {
        Drawable vipBadge;
        switch (vip) {
            case "1":
                vipBadge = getResources().getDrawable(R.drawable.vip_normal);
                break;
            case "2":
                vipBadge = getResources().getDrawable(R.drawable.vip_higher);
                break;
            case "3":
                vipBadge = getResources().getDrawable(R.drawable.vip_super);
                break;
            default:
                vipBadge = getResources().getDrawable(R.drawable.vip_none);
                break;
        }

        if (vipBadge != null) {
            // setCompoundDrawables draws with the drawable's existing bounds, so they are set to
            // its natural size first.
            vipBadge.setBounds(0, 0, vipBadge.getMinimumWidth(), vipBadge.getMinimumHeight());
            nameText.setCompoundDrawablePadding(AppUtil.dp2px(3));
            nameText.setCompoundDrawables(vipBadge, null, null, null);
        }
    }

    /**
     * The header is refreshed at once from the local user; when the response arrives, bindVipInfo
     * overwrites the badge with the server's vip level. A failure or an empty body is ignored and
     * leaves the previous screen state in place.
     */
    private void fetchVipCenterInfo() {
        loadUserInfo();
        RetrofitManager.getInstance().getApi().getVipCenterInfo().enqueue(new Callback<BaseResponse<VipCenterInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<VipCenterInfo>> call, Response<BaseResponse<VipCenterInfo>> response) {
                if (response.body() == null || response.body().data == null) return;
                vipCenterInfo = response.body().data;
                bindVipInfo();
            }

            @Override
            public void onFailure(Call<BaseResponse<VipCenterInfo>> call, Throwable t) {
            }
        });
    }

    /**
     * Builds one fragment per tab in server order, so a page index equals the index in
     * vipCenterInfo.tabs. A new adapter is set on every refetch, which replaces all pages.
     */
    private void bindVipInfo() {
        updateVipBadge(vipCenterInfo.vip + "");

        List<VipCenterInfo.VipTab> vipTabs = vipCenterInfo.tabs;
        List<Fragment> fragments = new ArrayList<>();
        for (int i = 0; i < vipTabs.size(); i++) {
            fragments.add(VipCenterFragment.newInstance(vipTabs.get(i), place));
        }

        CommonFragmentPagerAdapter pagerAdapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);

        topPagerView.setViewPager(viewPager);
        topPagerView.setHasDivider(true);

        topPagerView.setImageTopPagerListener(new ImageTopPagerView.TextProvider<VipCenterInfo.VipTab>() {
            @Override
            public String getTitle(VipCenterInfo.VipTab item) {
                return item.text;
            }

            @Override
            public String getTagImageUrl(VipCenterInfo.VipTab item) {
                return item.icon_url;
            }
        });

        topPagerView.setObjectList(vipTabs);

        // default_tab is honored only from 1 to size-1: with 3 tabs, a value of 2 selects the
        // third tab, while 0, a negative value or 3 fall back to selectTab(0) without calling
        // setSelectIndex.
        if (vipCenterInfo.default_tab > 0 && vipCenterInfo.default_tab < vipCenterInfo.tabs.size()) {
            topPagerView.setSelectIndex(vipCenterInfo.default_tab);
            selectTab(vipCenterInfo.default_tab);
        } else {
            selectTab(0);
        }
    }

    /**
     * Called from bindVipInfo and from onPageSelected, so the header buttons always match the
     * visible page.
     */
    private void selectTab(int position) {
        selectedTab = vipCenterInfo.tabs.get(position);
        topButton.setText(selectedTab.vip_top_button.text);
        // The small button is hidden when the tab has no small button or its text is empty.
        if (selectedTab.vip_small_button != null && EmptyCheckUtil.hasText(selectedTab.vip_small_button.text)) {
            smallButton.setVisibility(View.VISIBLE);
            smallButton.setText(selectedTab.vip_small_button.text);
        } else {
            smallButton.setVisibility(View.GONE);
        }
        vipInfoText.setText(selectedTab.vip_info);
    }

    @Override
    public void onClick(View v) {
        // Back buttons work even before any data has loaded.
        switch (v.getId()) {
            case R.id.tab_back:
            case R.id.top_back:
                finish();
                return;
        }
        if (vipCenterInfo == null) return;

        if (v.getId() == R.id.top_help) {
            H5Activity.start(this, vipCenterInfo.help_url, true);
            return;
        }

        // Buying requires login; otherwise the login screen opens, and the LoginEvent it leads to
        // reloads this screen.
        if (!ServerApi.isLoggedIn()) {
            RegisterAndLoginActivity.start(this, true, false);
            return;
        }
        // Both buy buttons report "done" and open the order screen with the buy_vip value of the
        // pressed button on the current tab.
        switch (v.getId()) {
            case R.id.top_btn:
                reportEvent("done");
                VipOrderActivity.start(this, place, selectedTab.vip_top_button.buy_vip);
                break;
            case R.id.tv_small_btn:
                reportEvent("done");
                VipOrderActivity.start(this, place, selectedTab.vip_small_button.buy_vip);
                break;
            case R.id.tv_vip_info:
                // The info text opens a page only when the tab has a valid_period_url; the info
                // text itself is reported as the option. The top button's buy_vip is appended, so
                // a URL ending in "?t=1" becomes "?t=1&buy_vip=" followed by that value.
                if (EmptyCheckUtil.hasText(selectedTab.valid_period_url)) {
                    reportEvent(selectedTab.vip_info);
                    H5Activity.start(this, selectedTab.valid_period_url + "&buy_vip=" + selectedTab.vip_top_button.buy_vip, true);
                }
                break;
        }
    }

    /**
     * Sends the option string as JSON extras to the same six event ids used in onCreate, this time
     * with each enum's option ordinal.
     */
    private void reportEvent(String option) {
        JSONObject jsonExtras = new JSONObject();
        try {
            jsonExtras.put("option", option);

            ColorvEvent.report(100500,
                    ColorvEvent.EVENT_BUY_VIP_VISITOR_1.values().length,
                    ColorvEvent.EVENT_BUY_VIP_VISITOR_1.option.ordinal(), jsonExtras);

            ColorvEvent.report(100700,
                    ColorvEvent.EVENT_SER_BUY_VIP.values().length,
                    ColorvEvent.EVENT_SER_BUY_VIP.option.ordinal(), jsonExtras);

            ColorvEvent.report(100900,
                    ColorvEvent.EVENT_SER_BUY_VIP_MINE.values().length,
                    ColorvEvent.EVENT_SER_BUY_VIP_MINE.option.ordinal(), jsonExtras);

            ColorvEvent.report(101100,
                    ColorvEvent.EVENT_SER_BUY_VIP_UPLOAD.values().length,
                    ColorvEvent.EVENT_SER_BUY_VIP_UPLOAD.option.ordinal(), jsonExtras);

            ColorvEvent.report(101300,
                    ColorvEvent.EVENT_SER_BUY_VIP_7.values().length,
                    ColorvEvent.EVENT_SER_BUY_VIP_7.option.ordinal(), jsonExtras);

            ColorvEvent.report(102300,
                    ColorvEvent.EVENT_SER_BUY_VIP_8.values().length,
                    ColorvEvent.EVENT_SER_BUY_VIP_8.option.ordinal(), jsonExtras);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreate so the bus stops delivering events to this
        // activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * A completed purchase reloads the user header and all tab data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        fetchVipCenterInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginEvent event) {
        fetchVipCenterInfo();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset runs from 0 when expanded down to minus the scroll range. With a range of
        // 300, an offset of -300 shows the button and -299 hides it.
        if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {  // 完全折叠时显示tab栏上的返回按钮
            tabBackButton.setVisibility(View.VISIBLE);
        } else {
            tabBackButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Keeps selectedTab and the header buttons in step with swipes and tab taps.
     */
    @Override
    public void onPageSelected(int position) {
        selectTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
