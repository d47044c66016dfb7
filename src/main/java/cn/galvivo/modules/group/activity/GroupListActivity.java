/*
 * Shows group categories as swipeable tabs of group list fragments under a collapsing app bar,
 * with buttons for leaving, searching and applying to create a group. onCreate wires the views and
 * then calls loadGroups, whose response is stored in groupListResponse and turned by setupPager
 * into one fragment per category, linked to the title strip. Vertical swipes seen in
 * dispatchTouchEvent expand or collapse the app bar, unless the title strip reports an active
 * touch or the pager is moving while the bar is collapsed. touchLocked, pageScrolling and expanded
 * carry that state between the listener callbacks.
 */
package cn.galvivo.modules.group.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.group.model.bean.GroupCreateResponse;
import cn.galvivo.modules.main.model.bean.GroupListResponse;
import cn.galvivo.modules.main.ui.fragment.GroupListFragment;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.adapter.CommonFragmentStatePagerAdapter;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupListActivity extends BaseActivity
        implements AppBarLayout.OnOffsetChangedListener, ViewPager.OnPageChangeListener, View.OnClickListener,
        V4TopPagerView.TouchListener {

    private ImageView backButton;
    private AppBarLayout appBarLayout;
    private ViewPager viewPager;
    private V4TopPagerView<String> topPager;
    private GroupListResponse groupListResponse;

    /**
     * Hands the launch to PushHelper, passing otherTask through unchanged.
     */
    public static void start(Context context, boolean otherTask) {
        PushHelper.startActivity(context, new Intent(context, GroupListActivity.class), otherTask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);

        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        // The right button is the entry point for applying to create a group; its handling is in
        // onClick.
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        ((Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn)).setTextColor(Color.parseColor("#f55a45"));
        findViewById(R.id.search_box).setOnClickListener(this);

        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        appBarLayout.addOnOffsetChangedListener(this);

        backButton = (ImageView) findViewById(R.id.tab_back);
        backButton.setOnClickListener(this);

        topPager = (V4TopPagerView<String>) findViewById(R.id.top_pager_view);
        topPager.setNormalColor(Color.parseColor("#333333"));
        topPager.setLineWidth(AppUtil.dp2px(16.0F));
        topPager.setTextSize(18);
        topPager.padding = AppUtil.dp2px(15.0F);
        topPager.roundRadius = AppUtil.dp2px(2.0F);
        // Pager items are the title strings themselves, so the provider returns each one as is.
        topPager.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
            @Override
            public String getTitle(String bean) {
                return bean;
            }
        });
        // The strip reports touch start and end through onTouchMove and onTouchRelease, which lock
        // the swipe handling in dispatchTouchEvent.
        topPager.setTopPagerListenerTouch(this);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(this);

        // Tabs appear only after this request answers; until then the pager has no adapter.
        loadGroups();
    }

    private void loadGroups() {
        RetrofitManager.getInstance().getApi().getGroupList(null, 0, 20)
                .enqueue(new Callback<BaseResponse<GroupListResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<GroupListResponse>> call,
                                           Response<BaseResponse<GroupListResponse>> response) {
                        // A missing body or data, like a failed call, leaves the screen without
                        // tabs and tells the user nothing.
                        if (response == null || response.body() == null
                                || response.body().data == null) {
                            return;
                        }
                        groupListResponse = response.body().data;

                        setupPager();
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<GroupListResponse>> call,
                                          Throwable t) {
                    }
                });
    }

    private void setupPager() {
        // With no categories the pager keeps no adapter and the strip gets no titles.
        if (!EmptyCheckUtil.hasCollectionItems(groupListResponse.cats))
            return;

        List fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < groupListResponse.cats.size(); i++) {
            GroupListResponse.GroupCatItem catItem = groupListResponse.cats.get(i);
            titles.add(catItem.title);
            // Titles and fragments are added in the same loop, so tab i always matches page i.
            // Only the first fragment receives the response already fetched here; every other
            // fragment receives null.
            fragments.add(GroupListFragment.newInstance(catItem.cat_id, i == 0 ? groupListResponse : null));
        }
        CommonFragmentStatePagerAdapter adapter
                = new CommonFragmentStatePagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);

        topPager.setObjectList(titles);
        topPager.setViewPager(viewPager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
            case R.id.topBarLeftBtn:
                finish();
                break;
            case com.moxin.caipai.R.id.topBarRightBtn: // 申请
                // Nothing happens unless AppUtil.afterLogin returns true. The progress dialog is
                // dismissed in both callbacks, so it closes on success, on an error body and on a
                // network failure.
                if (AppUtil.afterLogin(activity)) {
                    final LoadingDialog progressDialog
                            = AppUtil.showProgressDialog(activity, "正在提交申请...");
                    RetrofitManager.getInstance().getApi().checkCreateGroup().enqueue(new Callback<BaseResponse<GroupCreateResponse>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<GroupCreateResponse>> call,
                                               Response<BaseResponse<GroupCreateResponse>> response) {
                            AppUtil.safeDismiss(progressDialog);
                            if (response != null && response.body() != null) {
                                if (response.body().data != null) {
                                    // create_flag picks the next screen: true opens the pre-create
                                    // page at info_url, false opens the verify page with the whole
                                    // response data.
                                    if (response.body().data.create_flag) {
                                        GroupPreCreateActivity.start(activity,
                                                response.body().data.info_url, false);
                                    } else {
                                        GroupCreateVerifyActivity.launch(activity,
                                                response.body().data, false);
                                    }
                                } else {
                                    // Without data, the server message is shown as a toast only if
                                    // it has text; a null body shows nothing.
                                    if (EmptyCheckUtil.hasText(response.body().msg))
                                        ToastUtil.showToast(activity, response.body().msg);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<GroupCreateResponse>> call,
                                              Throwable t) {
                            AppUtil.safeDismiss(progressDialog);
                        }
                    });
                }
                break;
            case R.id.search_box: // 搜索
                GroupSearchActivity.start(activity, false);
                break;
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The back button shows only when the bar is fully collapsed: with a scroll range of 300
        // px, an offset of -300 shows it and -120 hides it.
        if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    public interface ScrollCallback {
        void onScrollDone();
    }

    private float touchStartY;
    private boolean touchLocked;
    private boolean pageScrolling;
    private boolean expanded = true;
    /**
     * Five dp converted to pixels; vertical moves no larger than this are treated as taps and
     * ignored.
     */
    private int touchSlop = AppUtil.dp2px(5.0F);

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the start point is stored; move events are not tracked, so a swipe is
                // judged solely from the down and up positions.
                touchStartY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!touchLocked && !pageScrolling) {
                    // A positive diff means the finger moved down. Example with a 15 px slop: down
                    // at 400 and up at 460 gives 60, which expands a collapsed bar; up at 340
                    // gives -60, which collapses an expanded one.
                    float diffY = ev.getY() - touchStartY;
                    if (Math.abs(diffY) > touchSlop) {
                        if (diffY > 0 && !expanded) {
                            appBarLayout.setExpanded(true, true);
                            // expanded is changed only here, so it records the last expand or
                            // collapse requested by this method, not positions reached by dragging
                            // the bar.
                            expanded = true;
                        } else if (diffY < 0 && expanded) {
                            appBarLayout.setExpanded(false, true);
                            expanded = false;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // The event always continues to the normal dispatch, so child views still receive the
        // swipe.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onTouchMove() {
        // Set while the title strip is being touched, so its horizontal drags do not toggle the
        // app bar.
        touchLocked = true;
    }

    @Override
    public void onTouchRelease() {
        touchLocked = false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // pageScrolling becomes true only while the pager is dragging or settling and the bar is
        // marked collapsed; while expanded it stays false.
        if (state == ViewPager.SCROLL_STATE_IDLE || expanded) {
            pageScrolling = false;
        } else {
            pageScrolling = true;
        }
    }
}
