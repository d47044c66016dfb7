package cn.galvivo.modules.video_drama.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.story.ui.activity.VideoDetailActivity;
import cn.galvivo.modules.video_drama.model.DramaVideo;
import cn.galvivo.modules.video_drama.model.DramaVideoResponse;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.EmptyCheckUtil;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The videos other users recorded on the selected drama template, by kind ("hot" or "latest"),
 * 20 a page. Each template change reloads from the start; a tap opens the video.
 */
public class DramaVideoFragment extends BaseFragment {
    private static final int PAGE_SIZE = 20;

    private String kind;
    private String modelName;
    private String keywords;
    private String backgroundColor;
    private String blankImageUrl;

    private View rootView;
    private RecyclerView recyclerView;
    private ImageView blankImage;
    private DramaVideoAdapter adapter;

    public static DramaVideoFragment newInstance(String kind) {
        DramaVideoFragment fragment = new DramaVideoFragment();
        Bundle args = new Bundle();
        args.putString("kind", kind);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        kind = getArguments() != null ? getArguments().getString("kind") : "hot";
        rootView = inflater.inflate(R.layout.fragment_drama_video, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rcv_drama_video);
        blankImage = (ImageView) rootView.findViewById(R.id.iv_blank);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        adapter = new DramaVideoAdapter();
        adapter.bindToRecyclerView(recyclerView);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter quickAdapter, View view, int position) {
                DramaVideo video = adapter.getItem(position);
                if (video != null && EmptyCheckUtil.hasText(video.id)) {
                    VideoDetailActivity.start(getContext(), Integer.parseInt(video.id), "model_opera", false, false);
                }
            }
        });
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadVideos(adapter.getData().size());
            }
        }, recyclerView);
        applyBackground();
        // The template may have been chosen before this page was first shown.
        if (modelName != null) {
            loadVideos(0);
        }
        return rootView;
    }

    /**
     * The page takes the template list's colour; the image shows while the list is empty.
     */
    public void setBackground(String backgroundColor, String blankImageUrl) {
        this.backgroundColor = backgroundColor;
        this.blankImageUrl = blankImageUrl;
        applyBackground();
    }

    public void updateTemplate(String modelName, String keywords) {
        this.modelName = modelName;
        this.keywords = keywords;
        if (adapter != null) {
            loadVideos(0);
        }
    }

    private void applyBackground() {
        if (rootView == null) {
            return;
        }
        if (EmptyCheckUtil.hasText(backgroundColor)) {
            rootView.setBackgroundColor(Color.parseColor(backgroundColor));
        }
        if (EmptyCheckUtil.hasText(blankImageUrl)) {
            Glide.with(this).load(blankImageUrl).into(blankImage);
        }
    }

    private void loadVideos(final int start) {
        final String requestedModel = modelName;
        RetrofitManager.getInstance().getApi().getActivityVideosExplore(modelName, keywords, kind, start, PAGE_SIZE)
                .enqueue(new Callback<BaseResponse<DramaVideoResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<DramaVideoResponse>> call, Response<BaseResponse<DramaVideoResponse>> response) {
                        // An answer for a template that is no longer selected is dropped.
                        if (adapter == null || requestedModel == null || !requestedModel.equals(modelName)) {
                            return;
                        }
                        DramaVideoResponse body = response.body() != null ? response.body().data : null;
                        java.util.List<DramaVideo> videos = body != null && body.res != null ? body.res : new ArrayList<DramaVideo>();
                        if (start == 0) {
                            adapter.setNewData(videos);
                        } else {
                            adapter.addData(videos);
                        }
                        if (videos.size() < PAGE_SIZE) {
                            adapter.loadMoreEnd();
                        } else {
                            adapter.loadMoreComplete();
                        }
                        blankImage.setVisibility(adapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<DramaVideoResponse>> call, Throwable t) {
                        if (adapter != null) {
                            adapter.loadMoreFail();
                        }
                    }
                });
    }

    private static class DramaVideoAdapter extends BaseQuickAdapter<DramaVideo, BaseViewHolder> {
        DramaVideoAdapter() {
            super(R.layout.item_drama_video, new ArrayList<DramaVideo>());
        }

        @Override
        protected void convert(BaseViewHolder holder, DramaVideo item) {
            holder.setText(R.id.tv_name, item.name)
                    .setText(R.id.tv_play_count, String.valueOf(item.play_count))
                    .setText(R.id.tv_user_name, item.user != null ? item.user.name : "");
            Glide.with(mContext).load(item.logo_url).into((ImageView) holder.getView(R.id.iv_cover));
        }
    }
}
