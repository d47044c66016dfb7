/*
 * Scrolling explore list of story challenges with a banner header, filled page by page from the
 * getStoryExplore API in pages of 6. onCreate builds the header first, then the RecyclerView
 * (which attaches that header to the adapter), and only then calls loadData(0), whose callback
 * writes into the adapter and the header views. The first page (offset 0) fills the banner, its
 * dot indicators and the join-count text; every page appends its stories, and the adapter's
 * load-more hook asks for the next page using the number of stories already held as the offset.
 * While the list scrolls, the top bar fades from clear to solid white and switches its icons and
 * title colour.
 */
package cn.galvivo.modules.story.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.story.model.bean.Banner;
import cn.galvivo.modules.story.model.bean.Story;
import cn.galvivo.modules.story.model.bean.StoryExplore;
import cn.galvivo.modules.story.ui.adapter.ChallengeCategoryAdapter;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.stx.xhb.xbanner.XBanner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StoryIndexActivityOld extends BaseActivity {
    private RelativeLayout topBar;
    private RecyclerView recyclerView;
    private ImageView backButton;
    private TextView titleView;
    private ImageView shootButton;

    //head view
    private View headerView;
    /**
     * Banner carousel inside the header; its page changes drive updateIndicator.
     */
    private XBanner banner;
    private TextView joinCountView;
    private LinearLayout indicatorContainer;
    /**
     * Layout params for the dots, built once in showIndicators and then shared by every dot view;
     * updateIndicator only reuses them.
     */
    private LinearLayout.LayoutParams normalIndicatorParams;
    private LinearLayout.LayoutParams selectedIndicatorParams;

    private ChallengeCategoryAdapter challengeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_index);

        topBar = findViewById(com.moxin.caipai.R.id.top_bar);
        recyclerView = findViewById(R.id.recycler_view);
        backButton = findViewById(com.moxin.caipai.R.id.img_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView = findViewById(R.id.tv_title);
        shootButton = findViewById(R.id.img_shoot);
        shootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoryEditActivity.start(activity, 0, false, true);
            }
        });

        initHeader();

        initRecyclerView();

        loadData(0);
    }

    private void initHeader() {
        // Inflated against the list's parent so layout params are generated, but not attached
        // (false), because the adapter adds it as a header later.
        headerView = LayoutInflater.from(this).inflate(R.layout.header_story_index, (ViewGroup) recyclerView.getParent(), false);
        banner = headerView.findViewById(R.id.xbanner);
        joinCountView = headerView.findViewById(R.id.tv_join_count);
        indicatorContainer = headerView.findViewById(R.id.indicator_container);

        banner.setmAdapter(new XBanner.XBannerAdapter() {
            @Override
            public void loadBanner(XBanner banner, Object model, View view, int position) {
                // Each banner model is cast to Banner, so data passed to setData must hold Banner
                // objects.
                final Banner bannerModel = (Banner) model;
                ImageLoader.loadImageDirect(activity, bannerModel.getLogo_url(), R.drawable.placeholder_160_90, (ImageView) view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap opens whatever screen the banner's route points to, through the
                        // shared jump handler.
                        UnifyJumpHandler.INS.jump(activity, bannerModel.getRoute(), false);
                    }
                });
            }
        });

        banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the dot row in step with the banner page shown.
                updateIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void showIndicators(List<Banner> banners) {
        // Cleared first so repeated calls do not stack extra dots; with an empty list the row
        // stays empty.
        indicatorContainer.removeAllViews();
        if (!EmptyCheckUtil.hasCollectionItems(banners)) {
            return;
        }

        if (normalIndicatorParams == null) {
            normalIndicatorParams = new LinearLayout.LayoutParams(AppUtil.dp2px(4.0F), AppUtil.dp2px(4.0F));
            normalIndicatorParams.leftMargin = AppUtil.dp2px(4.0F);
        }
        if (selectedIndicatorParams == null) {
            selectedIndicatorParams = new LinearLayout.LayoutParams(AppUtil.dp2px(8.0F), AppUtil.dp2px(4.0F));
            selectedIndicatorParams.leftMargin = AppUtil.dp2px(4.0F);
        }

        // The first dot starts selected. Example with 3 banners: one 8x4dp pill plus two 4x4dp
        // dots, each with a 4dp left margin, giving 8+4+4+3*4 = 28dp of width.
        for (int i = 0; i < banners.size(); i++) {
            View indicatorView = new View(activity);
            if (i == 0) {
                indicatorView.setBackgroundResource(R.drawable.banner_mine_point_select);
                indicatorView.setLayoutParams(selectedIndicatorParams);
            } else {
                indicatorView.setBackgroundResource(R.drawable.banner_mine_point_normal);
                indicatorView.setLayoutParams(normalIndicatorParams);
            }
            indicatorContainer.addView(indicatorView);
        }
    }

    private void updateIndicator(int position) {
        // The dot whose index equals position becomes the pill and all others plain dots; if
        // position matches no child, every dot turns plain.
        for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
            View child = indicatorContainer.getChildAt(i);
            ViewGroup.LayoutParams lp;
            if (i == position) {
                lp = selectedIndicatorParams;
                child.setBackgroundResource(R.drawable.banner_mine_point_select);
            } else {
                lp = normalIndicatorParams;
                child.setBackgroundResource(R.drawable.banner_mine_point_normal);
            }
            child.setLayoutParams(lp);
        }
    }

    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        //react to scrolling
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // RecyclerView reports only deltas, so the offset from the top is summed here; it is
            // kept per listener instance and starts at 0.
            int totalDy = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                totalDy += dy;
                // The fade runs over exactly the top bar's height.
                int tobbarMaxScroll = topBar.getHeight();
                if (totalDy <= tobbarMaxScroll) {
                    // Alpha grows linearly with scroll. Example: bar height 150px, totalDy 75
                    // gives 0.5 * 255 = 127.5, cast down to 127.
                    int alpha = (int) (((float) totalDy / tobbarMaxScroll) * 255);
                    topBar.setBackgroundColor(Color.argb(alpha, 0xFF, 0XFF, 0XFF));
                    backButton.setImageResource(R.drawable.nav_back_white_icon);
                    shootButton.setImageResource(R.drawable.story_list_btn_join2);
                    titleView.setTextColor(getResources().getColor(android.R.color.white));
                } else {
                    // Past the bar's height the bar is solid white and the icons and title switch
                    // to their dark variants.
                    topBar.setBackgroundResource(android.R.color.white);
                    backButton.setImageResource(R.drawable.nav_back_icon);
                    shootButton.setImageResource(R.drawable.story_list_btn_join_balck);
                    titleView.setTextColor(getResources().getColor(R.color.top_bar_new_text_color));
                }
            }
        });

        // The adapter starts empty; stories arrive only through loadData.
        challengeAdapter = new ChallengeCategoryAdapter(new ArrayList<Story>());
        recyclerView.setAdapter(challengeAdapter);
        challengeAdapter.addHeaderView(headerView);
        //react to button click
        challengeAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // A null item is ignored so a stale position cannot open a screen.
                final Story story = challengeAdapter.getItem(position);
                if (story == null) {
                    return;
                }
                switch (view.getId()) {
                    case R.id.tv_challenge:
                        // Without at least one video time there is nothing to pass to the editor,
                        // so the tap is dropped.
                        if (story.getVideo_times() == null || story.getVideo_times().size() == 0) {
                            return;
                        }
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("place", "home");
                            // An analytics event is sent with place set to home before the editor
                            // opens.
                            Analytics.reportStatus(181, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The first entry of the story's video times is handed to the editor.
                        StoryEditActivity.start(activity, story.getVideo_times().get(0), false);
                        break;
                    case R.id.tv_join_count:
                    // The join count and the story name both open the same category screen,
                    // carrying the whole Story as an extra.
                    case R.id.tv_story_name:
                        Intent intent = new Intent(activity, CategoryActivity.class);
                        intent.putExtra("story", story);
                        activity.startActivity(intent);
                        break;
                }
            }
        });

        // Asks for the next page when the list is 3 items from its end, and suppresses load-more
        // while the first page does not fill the screen.
        challengeAdapter.setPreLoadNumber(3);
        challengeAdapter.disableLoadMoreIfNotFullPage(recyclerView);
        challengeAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // The offset is the number of stories already loaded: after one page of 6 it asks
                // for offset 6, then 12.
                loadData(challengeAdapter.getData().size());
            }
        }, recyclerView);
    }

    private void loadData(final int offset) {
        // Pages are 6 stories long; Retrofit runs these callbacks on the main thread on Android,
        // so views are updated directly.
        RetrofitManager.getInstance().getApi().getStoryExplore(offset, 6).enqueue(new Callback<BaseResponse<StoryExplore>>() {
            @Override
            public void onResponse(Call<BaseResponse<StoryExplore>> call, Response<BaseResponse<StoryExplore>> response) {
                // A missing body or any state other than 200 counts as a failed page; the server
                // message is shown only when it has text.
                if (response.body() == null || response.body().state != 200) {
                    challengeAdapter.loadMoreFail();
                    if (response.body() != null && EmptyCheckUtil.hasText(response.body().msg)) {
                        ToastUtil.showToast(activity, response.body().msg);
                    }
                } else {
                    StoryExplore data = response.body().data;
                    // Only the first page fills the header, so later pages leave the banner, dots
                    // and join count unchanged.
                    if (offset == 0) {
                        banner.setData(data.getBanners(), null);
                        showIndicators(data.getBanners());
                        joinCountView.setText(data.getTotal_count_desc());
                    }
                    List<Story> stories = data.getStory_list();
                    // An empty page ends load-more; otherwise the page is appended and load-more
                    // stays open for the next request.
                    if (stories.size() == 0) {
                        challengeAdapter.loadMoreEnd();
                    } else {
                        challengeAdapter.loadMoreComplete();
                        challengeAdapter.addData(stories);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<StoryExplore>> call, Throwable t) {
                // Network failure marks the load as failed, same as a bad response.
                challengeAdapter.loadMoreFail();
            }
        });
    }
}
