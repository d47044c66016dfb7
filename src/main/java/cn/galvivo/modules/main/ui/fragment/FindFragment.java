/*
 * Lists find channels in an XBaseView and falls back to a BlankView when the list is empty or
 * loading fails. The channel adapter handles the list's events and the blank view's
 * pull-to-refresh, and its onStateChanged callback makes this fragment fetch channels from the
 * API. The first refresh comes from BaseFragment's delayed loadData; after that, becoming visible
 * or resuming refreshes again only while the list holds no data.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.modules.main.model.bean.FindChannelInfo;
import cn.galvivo.modules.main.ui.adapter.FindChannelAdapter;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FindFragment extends BaseFragment implements FindChannelAdapter.OnChannelStateListener {
    private XBaseView<FindChannelInfo.ObItem, FindChannelAdapter.FindChannelViewHolder> channelList;
    private BlankView blankView;
    private FindChannelAdapter channelAdapter;
    /**
     * Stays true until loadData runs, which keeps refreshIfNeeded from starting a refresh before
     * the first load.
     */
    private boolean pendingFirstLoad = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_find, container, false);
        channelList = (XBaseView<FindChannelInfo.ObItem, FindChannelAdapter.FindChannelViewHolder>) v.findViewById(R.id.xbv_find_channel);
        channelList.setAutoLoadMore(false);
        channelList.setSilenceLoadMore(false);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp2px(90));
        blankView = (BlankView) v.findViewById(R.id.bv_find_channel);
        blankView.setPullRefreshEnable(true);
        channelAdapter = new FindChannelAdapter(getContext(),this);
        RecyclerView recyclerView = channelList.getRecyclerView();

        recyclerView.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        channelList.setUnifyListener(channelAdapter);
        blankView.setXRefreshViewListener(channelAdapter);
        // A null header means the list shows items only.
        channelList.getItemAdapter().setHeaderView(null ,channelList.getRecyclerView());
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // super only posts loadData 100 ms ahead. On the first visible hint pendingFirstLoad is
        // therefore still true, and refreshIfNeeded does nothing, so no second refresh starts.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            refreshIfNeeded();
        }
    }

    @Override
    protected void loadData(ResultCallback callback, boolean refresh, boolean loadMore) {
        channelList.startRefresh();
        pendingFirstLoad = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshIfNeeded();
    }

    private void refreshIfNeeded() {
        if (pendingFirstLoad) return;
        // A list that already holds data is not reloaded on resume or on a later visible hint.
        if (EmptyCheckUtil.hasCollectionItems(channelList.getData())) return;
        channelList.startRefresh();
    }

    private void loadChannels() {
        // Both refresh spinners are stopped before the response is read, so success, an empty
        // result and failure all end the loading state.
        RetrofitManager.getInstance().getApi().getFindChannels("v2", "v2").enqueue(new Callback<FindChannelInfo>() {
            @Override
            public void onResponse(Call<FindChannelInfo> call, Response<FindChannelInfo> response) {
                finishLoading();
                FindChannelInfo channelInfo = response.body();
                // The list is shown if either items or obs is non-empty, but it is filled only
                // from obs. If only items has entries, the list is visible and holds obs.
                if (channelInfo != null && (EmptyCheckUtil.hasCollectionItems(channelInfo.items) ||
                        EmptyCheckUtil.hasCollectionItems(channelInfo.obs))) {
                    showEmptyState(false);

                    channelList.getItemAdapter().setItems(channelInfo.obs);
                    EmptyCheckUtil.hasCollectionItems(channelInfo.items);
                } else {
                    showEmptyState(true);
                }
            }

            @Override
            public void onFailure(Call<FindChannelInfo> call, Throwable t) {
                finishLoading();
                showEmptyState(true);
            }
        });
    }

    private void finishLoading() {
        channelList.stopRefresh();
        blankView.stopRefresh();
    }

    private void showEmptyState(boolean empty) {
        if (empty) {
            channelList.setVisibility(View.GONE);
            blankView.setVisibility(View.VISIBLE);
            // Passing null as the blank view's info leaves the choice of what to show to
            // BlankView.
            blankView.setInfo(null);
        } else {
            channelList.setVisibility(View.VISIBLE);
            blankView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onStateChanged(boolean isLogin) {
        loadChannels();
    }
}
