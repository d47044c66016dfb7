/*
 * Lists one story's videos in a two-column grid, sorted "hottest" or "newest" depending on the tab
 * label it is created with. Paging is keyed by seq: the first request uses 0 and each later one
 * uses the seq of the last loaded video, asking for 20 videos each time. Results are only ever
 * appended. getFirstVideo exposes the first loaded video to callers, or null before any have
 * arrived.
 */
package cn.galvivo.modules.story.ui.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.main.ui.fragment.BaseNewFragment;
import cn.galvivo.modules.story.model.bean.Video;
import cn.galvivo.modules.story.ui.activity.CategoryActivity;
import cn.galvivo.modules.story.ui.adapter.StoryVideoAdapter;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.ToastUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoListFragment extends BaseNewFragment {
    private StoryVideoAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * tab and storyId come from the arguments that newInstance sets; sortOrder is derived from tab
     * in onCreate and sent with every request.
     */
    private String tab;
    private int storyId;
    private String sortOrder;
    
    
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_story_video_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // sortOrder is "hottest" only when tab equals the fixed label in the check, and "newest"
        // for any other tab; without arguments storyId stays 0 and sortOrder stays null.
        if(getArguments()!=null){
            tab = getArguments().getString("tab");
            storyId = getArguments().getInt("storyId");
            if(tab.equals("人气")) {
                sortOrder = "hottest";
            } else {
                sortOrder = "newest";
            }
        }
    }

    @Override
    protected void initView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        initRecyclerView();
    }

    @Override
    protected void onFirstVisible() {
        loadVideos(0);
    }

    /**
     * storyId and tab are stored in the arguments bundle, which Android keeps across fragment
     * recreation, and are read back in onCreate.
     */
    public static VideoListFragment newInstance(int storyId, String tab) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putInt("storyId", storyId);
        args.putString("tab", tab);
        fragment.setArguments(args);
        return fragment;
    }

    private void initRecyclerView() {
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // Same spacing as the recommend grid: 2 px above and below each cell, and a 2 px inset on
        // the side facing the other column, picked by the parity of the adapter position.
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

        adapter = new StoryVideoAdapter(new ArrayList<Video>());
        adapter.bindToRecyclerView(recyclerView);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Video video = VideoListFragment.this.adapter.getItem(position);
                // The jump uses getActivity() as its context, and it follows the tapped video's
                // route.
                UnifyJumpHandler.INS.jump(getActivity(), video.getRoute(), false);
            }
        });
        adapter.setHeaderAndEmpty(true);
        // Load-more starts when 10 items remain; it is disabled when the first page does not fill
        // the list.
        adapter.setPreLoadNumber(10);
        adapter.disableLoadMoreIfNotFullPage(recyclerView);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // the next page starts after the seq of the last loaded video
                List<Video> videoList = adapter.getData();
                // For example, if the last loaded video has seq 57, the next request asks for 20
                // videos from seq 57.
                int seq = videoList.get(videoList.size()-1).getSeq();
                loadVideos(seq);
            }
        }, recyclerView);
    }

    /**
     * Returns the first video in adapter order, or null while nothing has loaded.
     */
    public Video getFirstVideo(){
        if(adapter.getData().size()>0){
            return adapter.getData().get(0);
        }
        return null;
    }
    
    private void loadVideos(final int seq){
        // Each call sends the story id, the seq cursor, a page size of 20 and the tab's sort
        // order.
        RetrofitManager.getInstance().getApi().getStoryVideos(storyId, seq, 20, sortOrder).enqueue(new Callback<BaseResponse<CategoryActivity.VideoListResp>>() {
            @Override
            public void onResponse(Call<BaseResponse<CategoryActivity.VideoListResp>> call, Response<BaseResponse<CategoryActivity.VideoListResp>> response) {
                // A missing body or a state other than 200 shows the server's message when a body
                // exists, then marks load-more as failed.
                if(response.body() == null || response.body().state != 200){
                    if(response.body() != null){
                        ToastUtil.showToast(getActivity(), response.body().msg);
                    }
                    adapter.loadMoreFail();
                    return;
                }
                List<Video> videoList = response.body().data.getVideo_list();
                // An empty page ends paging; otherwise the videos are appended and load-more is
                // marked complete.
                if(videoList.size() == 0){
                    adapter.loadMoreEnd();
                } else {
                    adapter.addData(videoList);
                    adapter.loadMoreComplete();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<CategoryActivity.VideoListResp>> call, Throwable t) {
                adapter.loadMoreFail();
            }
        });
    }
    
}
