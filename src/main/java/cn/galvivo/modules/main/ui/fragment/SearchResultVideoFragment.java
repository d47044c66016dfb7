/*
 * Shows video search results through a SlideAdapter whose rows carry the uploader's head icon, the
 * publish time as subtitle and the play count. Tapping a row asks UnifyJumpHandler to open the
 * video, passing the search place name. Refresh logs a "search_video" event with the inherited
 * keyword and reloads through dataLoader. dataLoader pages 20 videos at a time from ServerApi. A
 * first load with no items shows the blank view with a promote message. search() refreshes only
 * after onCreateView has set listView.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.consts.ColorvPlace;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.SlideAdapter;
import cn.galvivo.ui.view.v4.SpaceItemDecoration;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.EmptyCheckUtil;

import com.baidu.mobstat.StatService;

import java.util.List;

public class SearchResultVideoFragment extends BaseSearchFragment {
    private XBaseView<Video, SlideAdapter.SlideViewHolder> listView;
    private BlankView blankView;

    /**
     * SlideAdapter asks for each row's count flag, head icon, subtitle and count value through the
     * protected hooks below. Each hook casts the SlideItem to Video and delegates to a typed
     * helper, so every bound item must be a Video.
     */
    private BaseListLoader<Video, SlideAdapter.SlideViewHolder> listListener = new SlideAdapter() {
        @Override
        public void onItemClick(View view, Object item) {
            openVideo(view, (Video) item);
        }

        public void openVideo(View view, Video item) {
            // The place string is the name() of the ColorvPlace.search constant, and the video's
            // server id identifies the target. The remaining argument is passed as given.
            UnifyJumpHandler.INS.jumpToVideo(getLoaderContext(), ColorvPlace.search.name(), item.getIdInServer(), 1035);
        }

        @Override
        public void onRefresh(boolean firstLoad) {
            StatService.onEvent(getLoaderContext(), "search_video", keyword);
            // The first-load flag passed to reloadData is always false here, whatever firstLoad
            // the view reports.
            listListener.reloadData(listView, dataLoader, false);
        }

        @Override
        public void onLoadMore(boolean loadMore) {
            listListener.loadMore(listView, dataLoader);
        }

        @Override
        protected boolean showCount() {
            return true;
        }

        @Override
        protected boolean showHeadIcon(HeadIconView headIconView, SlideItem item) {
            return bindHeadIcon(headIconView, (Video) item);
        }

        @Override
        protected String getSubtitle(SlideItem item) {
            return getPublishTime((Video) item);
        }

        @Override
        protected int getCountValue(SlideItem item) {
            return getPlayCount((Video) item);
        }

        @Override
        public Object createHolder(View view, boolean fontAsset) {
            return newHolder(view, fontAsset);
        }

        public SlideAdapter<Video, SlideAdapter.SlideViewHolder>.SlideViewHolder newHolder(View itemView, boolean fontAsset) {
            // Builds a plain SlideViewHolder with the same fontAsset flag the adapter passed in.
            return new SlideAdapter.SlideViewHolder(itemView, fontAsset);
        }


        protected String getPublishTime(Video item) {
            // The raw publishedAt value is formatted by JsonFieldUtils.getMySringTime into the
            // subtitle text.
            return JsonFieldUtils.getMySringTime(item.getPublishedAt());
        }

        protected int getPlayCount(Video item) {
            return item.getPlayCount();
        }

        protected boolean bindHeadIcon(HeadIconView headIconView, Video item) {
            // The icon is drawn from the uploader's id, icon and VIP value. The method always
            // reports true once it is set.
            headIconView.setHeadIcon(item.getUserId(), item.getUserIcon(), item.getUserVip());
            return true;
        }

        @Override
        protected Context getLoaderContext() {
            return SearchResultVideoFragment.this.getContext();
        }
    };
    /**
     * Same paging scheme as the user search: a null page for the first request, then numbered
     * pages, 20 per page. The third argument is always null.
     */
    BaseListLoader.DataSource<Video> dataLoader = new BaseListLoader.EmptyDataSource<Video>() {
        @Override
        public List<Video> fetchList(boolean first) {
            return ServerApi.getVideoList(null, 20, null, keyword);
        }

        @Override
        public List<Video> loadPage(int nextPage) {
            return ServerApi.getVideoList(nextPage, 20, null, keyword);
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void setLoadComplete(boolean first) {
            // Only the first load toggles the blank view. With no videos it shows the
            // search_video_none promote text, and later pages leave it alone.
            if (first) {
                if (EmptyCheckUtil.hasCollectionItems(listView.getData())) {
                    blankView.setVisibility(View.GONE);
                } else {
                    blankView.setVisibility(View.VISIBLE);
                    blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.search_video_none));
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);

        listView = (XBaseView) view.findViewById(R.id.list);
        listView.setUnifyListener(listListener);
        // SpaceItemDecoration adds the spacing between video rows. No layout manager is set here.
        listView.addItemDecoration(new SpaceItemDecoration());

        blankView = (BlankView) view.findViewById(R.id.blank_view);

        return view;
    }

    @Override
    protected void search() {
        // If the view is not created yet, a search request is dropped rather than deferred.
        if (listView != null) {
            listView.startRefresh();
        }
    }
}
