/*
 * Shows recommended videos in a two-column grid, with pull-to-refresh and paging of 20 per
 * request. The first time the fragment becomes visible it starts a refresh, and the refresh
 * listener loads offset 0. Scrolling near the end loads from the number of videos already held. An
 * offset-0 response stops the refresh spinner and replaces the list, while other offsets append.
 * Tapping a video follows its route through UnifyJumpHandler.
 */
package cn.galvivo.modules.story.ui.fragment;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.main.ui.fragment.BaseNewFragment;
import cn.galvivo.modules.story.model.bean.StoryRecommend;
import cn.galvivo.modules.story.model.bean.Video;
import cn.galvivo.modules.story.ui.adapter.StoryRecommendAdapter;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.RefreshHeaderView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import com.andview.refreshview.XRefreshView;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StoryRecommendFragment extends BaseNewFragment{
    private XRefreshView refreshView;
    private RecyclerView recyclerView;
    private StoryRecommendAdapter adapter;

    public static StoryRecommendFragment newInstance() {
        return new StoryRecommendFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_story_recommend;
    }

    @Override
    protected void initView(View view) {
        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        refreshView = (XRefreshView)view.findViewById(R.id.refresh_view);
        initRecyclerView();
        initRefreshView();
    }

    @Override
    protected void onFirstVisible() {
        // This relies on initRefreshView, called from initView, having set the listener that turns
        // the refresh into loadRecommend(0).
        refreshView.startRefresh();
    }

    private void initRefreshView() {
        refreshView.setCustomHeaderView(new RefreshHeaderView(context));
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

            @Override
            public void onRefresh(boolean isPullDown) {
                loadRecommend(0);
            }
        });
    }

    private void initRecyclerView(){
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));

        // Each cell gets 2 px above and below, plus 2 px on the side facing the other column: even
        // adapter positions sit in the left column and get a right inset, odd ones a left inset,
        // so the two columns are 4 px apart.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = 2;
                outRect.bottom = 2;

                //column:0或1
                int column = parent.getChildAdapterPosition(view)
                        % 2;
                if(column  == 0){
                    outRect.right = 2;
                }else{
                    outRect.left = 2;
                }
            }
        });

        adapter = new StoryRecommendAdapter(new ArrayList<Video>());
        // bindToRecyclerView both sets this adapter on the list and gives the adapter the view it
        // needs for load-more.
        adapter.bindToRecyclerView(recyclerView);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Video video = StoryRecommendFragment.this.adapter.getItem(position);
                UnifyJumpHandler.INS.jump(context, video.getRoute(), false);
            }
        });
        // Load-more starts when 10 items remain, which is half of the 20-item page.
        adapter.setPreLoadNumber(10);
        adapter.disableLoadMoreIfNotFullPage(recyclerView);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // The offset is the current video count; after one page of 20 the next request
                // starts at 20.
                loadRecommend(StoryRecommendFragment.this.adapter.getData().size());
            }
        }, recyclerView);

    }

    private void loadRecommend(final int offset){
        RetrofitManager.getInstance().getApi().getStoryRecommend(offset, 20).enqueue(new Callback<BaseResponse<StoryRecommend>>() {
            @Override
            public void onResponse(Call<BaseResponse<StoryRecommend>> call, Response<BaseResponse<StoryRecommend>> response) {
                // The spinner stops for every offset-0 result, success or error, so a failed
                // refresh does not leave it running.
                if(offset == 0){
                    refreshView.stopRefresh();
                }
                if(response.body() == null || response.body().state != 200){
                    if(response.body() != null && EmptyCheckUtil.hasText(response.body().msg)){
                        ToastUtil.showToast(context, response.body().msg);
                    }
                    adapter.loadMoreFail();
                    return;
                }
                List<Video> videoList = response.body().data.getVideos();
                // An empty page ends paging without changing the list, so a refresh that returns
                // nothing keeps the earlier videos.
                if(videoList.size() == 0){
                    adapter.loadMoreEnd();
                } else {
                    if(offset == 0){
                        // A refresh replaces all loaded videos, so the next load-more offset
                        // counts from this page only.
                        adapter.setNewData(videoList);
                    } else {
                        adapter.addData(videoList);
                    }
                    adapter.loadMoreComplete();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<StoryRecommend>> call, Throwable t) {
                // On a network failure the offset-0 spinner is stopped as well, and load-more is
                // marked as failed.
                if(offset == 0){
                    refreshView.stopRefresh();
                }
                adapter.loadMoreFail();
            }
        });
    }
}
