/*
 * Shows a story explore page: a header with an image banner, a row of page-indicator dots and a
 * join-count text, above a vertical list of stories fetched in pages of 6. initView builds the
 * header before the list because initList attaches that header to the adapter. The first load,
 * started from onFirstVisible with offset 0, fills the banner, dots and count text. Later loads
 * use the number of stories already held as the offset and only append. Tapping a story's name or
 * count opens its category screen, and its challenge button opens the editor with the story's
 * first video.
 */
package cn.galvivo.modules.story.ui.fragment;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.main.ui.fragment.BaseNewFragment;
import cn.galvivo.modules.story.model.bean.Banner;
import cn.galvivo.modules.story.model.bean.Story;
import cn.galvivo.modules.story.model.bean.StoryExplore;
import cn.galvivo.modules.story.model.bean.Video;
import cn.galvivo.modules.story.ui.activity.CategoryActivity;
import cn.galvivo.modules.story.ui.activity.StoryEditActivity;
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

public class StoryIndexFragment extends BaseNewFragment{
    private RecyclerView recyclerView;
    private ChallengeCategoryAdapter adapter;
    private XBanner banner;
    private TextView joinCountView;
    private LinearLayout indicatorContainer;
    private View headerView;
    /**
     * Both indicator params are created once, on the first non-empty banner list, and then shared
     * by every dot; updateIndicator only restyles dots that exist, so it never runs before these
     * are set.
     */
    private LinearLayout.LayoutParams normalIndicatorParams;
    private LinearLayout.LayoutParams selectedIndicatorParams;

    public static StoryIndexFragment newInstance() {
        return new StoryIndexFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_story_index;
    }

    @Override
    protected void initView(View view) {
        // The list must be found before initHeader, which inflates the header against the list's
        // parent.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        initHeader();
        initList();
    }

    @Override
    protected void onFirstVisible() {
        loadStories(0);
    }

    private void initHeader(){
        // Passing the parent with attachToRoot false gives the header proper layout params without
        // adding it; initList adds it later as the adapter header.
        headerView = LayoutInflater.from(context).inflate(R.layout.header_story_index, (ViewGroup) recyclerView.getParent(), false);
        banner = (XBanner)headerView.findViewById(R.id.xbanner);
        joinCountView = (TextView)headerView.findViewById(R.id.tv_join_count);
        indicatorContainer = (LinearLayout) headerView.findViewById(R.id.indicator_container);

        // Each page casts its model to Banner, loads the banner logo into the page's ImageView
        // with a placeholder, and sends a tap to UnifyJumpHandler with that banner's route.
        banner.setmAdapter(new XBanner.XBannerAdapter() {
            @Override
            public void loadBanner(XBanner banner, Object model, View view, int position) {
                final Banner bannerItem = (Banner)model;
                ImageLoader.loadImage(context, bannerItem.getLogo_url(), R.drawable.placeholder_160_90, (ImageView)view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UnifyJumpHandler.INS.jump(context, bannerItem.getRoute(), false);
                    }
                });
            }
        });

        // Only page selection is handled: the selected page index decides which dot is
        // highlighted.
        banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void showIndicators(List<Banner> bannerList){
        // Clearing first stops dots from piling up when an offset-0 load runs again; with a null
        // or empty list the container is left empty.
        indicatorContainer.removeAllViews();

        if(EmptyCheckUtil.hasCollectionItems(bannerList)){
            if (normalIndicatorParams == null) {
                normalIndicatorParams = new LinearLayout.LayoutParams(AppUtil.dp2px(4.0F), AppUtil.dp2px(4.0F));
                normalIndicatorParams.leftMargin = AppUtil.dp2px(4.0F);
            }
            // the selected indicator is drawn twice as wide
            if (selectedIndicatorParams == null) {
                selectedIndicatorParams = new LinearLayout.LayoutParams(AppUtil.dp2px(8.0F), AppUtil.dp2px(4.0F));
                selectedIndicatorParams.leftMargin = AppUtil.dp2px(4.0F);
            }
            // One dot per banner, with the first selected to match the banner's starting page; for
            // example, three banners give one 8x4 dp dot followed by two 4x4 dp dots, each with a
            // 4 dp left margin.
            for(int i=0; i<bannerList.size(); i++){
                View view = new View(context);
                if(i == 0){
                    view.setBackgroundResource(R.drawable.banner_mine_point_select);
                    view.setLayoutParams(selectedIndicatorParams);
                } else {
                    view.setBackgroundResource(R.drawable.banner_mine_point_normal);
                    view.setLayoutParams(normalIndicatorParams);
                }
                indicatorContainer.addView(view);
            }
        }
    }

    /**
     * Restyles every dot: the one at pos gets the selected drawable and wide params, and all
     * others get the normal ones; a pos outside the child range leaves every dot normal.
     */
    private void updateIndicator(int pos) {
        for(int i=0; i<indicatorContainer.getChildCount(); i++){
            View view = indicatorContainer.getChildAt(i);
            LinearLayout.LayoutParams params = null;
            if(i == pos){
                params = selectedIndicatorParams;
                view.setBackgroundResource(R.drawable.banner_mine_point_select);
            } else {
                params = normalIndicatorParams;
                view.setBackgroundResource(R.drawable.banner_mine_point_normal);
            }
            view.setLayoutParams(params);
        }
    }

    private void initList(){
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The adapter starts empty, and stories only arrive through addData in loadStories.
        adapter = new ChallengeCategoryAdapter(new ArrayList<Story>());
        recyclerView.setAdapter(adapter);
        adapter.addHeaderView(headerView);
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The item is read through the fragment's adapter field; a null story ignores the
                // click.
                Story story = StoryIndexFragment.this.adapter.getItem(position);
                if(story == null) return;
                switch (view.getId()){
                    // The name and the count both open CategoryActivity with the whole story
                    // passed as the "story" intent extra.
                    case R.id.tv_join_count:
                    case R.id.tv_story_name:
                        Intent intent = new Intent(context, CategoryActivity.class);
                        intent.putExtra("story", story);
                        context.startActivity(intent);
                        break;
                    case R.id.tv_challenge:
                        // The challenge button does nothing for a story without videos; otherwise
                        // it reports an analytics event with place "home" and opens the editor
                        // with the first video. A JSON error is only printed, so the editor still
                        // opens.
                        if(story.getVideo_times() != null && story.getVideo_times().size() != 0){
                            JSONObject paramsJSON = new JSONObject();
                            try {
                                paramsJSON.put("place", "home");
                                Analytics.reportStatus(181, paramsJSON);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Video video = story.getVideo_times().get(0);
                            StoryEditActivity.start(context, video, false);
                        }
                        break;
                }
            }
        });
        // Load-more fires when 3 items remain below the visible ones; disableLoadMoreIfNotFullPage
        // switches it off when the first page does not fill the list.
        adapter.setPreLoadNumber(3);
        adapter.disableLoadMoreIfNotFullPage(recyclerView);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // The offset is the number of stories already held: after two full pages of 6, the
                // next request starts at 12.
                loadStories(StoryIndexFragment.this.adapter.getData().size());
            }
        }, recyclerView);
    }

    private void loadStories(final int offset){
        // Asks for 6 stories starting at offset; the callback updates the header and list from the
        // result.
        RetrofitManager.getInstance().getApi().getStoryExplore(offset, 6).enqueue(new Callback<BaseResponse<StoryExplore>>() {
            @Override
            public void onResponse(Call<BaseResponse<StoryExplore>> call, Response<BaseResponse<StoryExplore>> response) {
                // A missing body or a state other than 200 marks load-more as failed, and shows
                // the server's message only if it has text.
                if(response.body() == null || response.body().state != 200){
                    adapter.loadMoreFail();
                    if(response.body() != null && EmptyCheckUtil.hasText(response.body().msg)){
                        ToastUtil.showToast(context, response.body().msg);
                    }
                    return;
                }
                StoryExplore exploreInfo = response.body().data;
                // The banner, dots and join count are only refreshed by the first page, so later
                // pages leave the header alone.
                if(offset == 0){
                    banner.setData(exploreInfo.getBanners(), null);
                    showIndicators(exploreInfo.getBanners());
                    joinCountView.setText(exploreInfo.getTotal_count_desc());
                }
                List<Story> storyList = exploreInfo.getStory_list();
                // An empty page ends paging; otherwise the load is marked complete and the stories
                // are appended.
                if(storyList.size() == 0){
                    adapter.loadMoreEnd();
                } else {
                    adapter.loadMoreComplete();
                    adapter.addData(storyList);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<StoryExplore>> call, Throwable t) {
                // A network failure only marks load-more as failed and leaves the loaded stories
                // in place.
                adapter.loadMoreFail();
            }
        });
    }
}
