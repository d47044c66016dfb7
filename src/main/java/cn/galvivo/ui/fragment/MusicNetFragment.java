/*
 * Shows a scrollable list of online music in one of three modes chosen from the creation
 * arguments: the main feed with a category header when no category is given, a fixed preset list,
 * or the pages of one category. onCreateView reads the arguments, builds the MusicPlayer and
 * MusicAdapter, and attaches the optional header and top bar. loadData then loads the first page
 * through loadMusic, and the adapter's load-more action asks for later pages. Player events arrive
 * through the EditCallback methods and go to the adapter for row progress and play state. Add,
 * search, category and back actions go to the hosting MultiMusicNewActivity.
 */
package cn.galvivo.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.shoot.capture.MusicPlayer;
import cn.galvivo.modules.shoot.callback.EditCallback;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.MultiMusicNewActivity;
import cn.galvivo.ui.adapter.MusicAdapter;
import cn.galvivo.ui.view.MusicNetHeaderView;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens to four sources at once: view clicks, player events (EditCallback), adapter row actions
 * and header actions. Each of them either updates the adapter or calls the host activity, which
 * must be a MultiMusicNewActivity for the casts below to succeed.
 */
public class MusicNetFragment extends BaseFragment implements View.OnClickListener, EditCallback, MusicAdapter
        .OnMusicActionListener, MusicNetHeaderView.MusicHeaderCallback {

    private MusicAdapter adapter;
    private MusicPlayer player;
    /**
     * Holds the response of the last refresh. Only a refresh replaces it, and its list size is
     * what next-page requests send as lastId.
     */
    private MusicNetBeanResponse lastResponse;
    private MusicNetHeaderView headerView;
    /**
     * Copied from the arguments in onCreateView. category chooses between the main feed (null) and
     * a single category, and usePresetList only matters when a category is set.
     */
    private boolean hasHeader;
    private MusicNetBeanResponse.MusicCat category;
    private boolean usePresetList;
    private List<MusicNetBeanResponse.MusicBean> presetList;

    /**
     * The state goes into the arguments, so a fragment the system re-creates reads it again in
     * onCreateView. presetList is null unless the four-argument overload is used.
     */
    public static MusicNetFragment newInstance(boolean hasHeader, MusicNetBeanResponse.MusicCat musicCat, boolean
            usePresetList) {
        return newInstance(hasHeader, musicCat, usePresetList, null);
    }

    /**
     * The list is copied into an ArrayList because Bundle.putParcelableArrayList takes only that
     * type. A null list is stored as null, so presetList reads back as null.
     */
    public static MusicNetFragment newInstance(boolean hasHeader, MusicNetBeanResponse.MusicCat musicCat, boolean
            usePresetList, List<MusicNetBeanResponse.MusicBean> presetList) {
        MusicNetFragment musicNetFragment = new MusicNetFragment();
        Bundle args = new Bundle();
        args.putBoolean("hasHeader", hasHeader);
        args.putSerializable("category", musicCat);
        args.putBoolean("usePresetList", usePresetList);
        args.putParcelableArrayList("presetList", presetList == null ? null : new ArrayList<>(presetList));
        musicNetFragment.setArguments(args);
        return musicNetFragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // No pause while firstVisible is set or the page is becoming visible.
        if (firstVisible || isVisibleToUser) {
        } else {
            // page got hidden: stop the preview
            player.pause();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read here, so they are restored when the system re-creates the fragment.
        // getArguments() must be non-null, which both newInstance overloads ensure.
        hasHeader = getArguments().getBoolean("hasHeader");
        category = (MusicNetBeanResponse.MusicCat) getArguments().getSerializable("category");
        usePresetList = getArguments().getBoolean("usePresetList");
        presetList = getArguments().getParcelableArrayList("presetList");
        View view = inflater.inflate(R.layout.fragment_music_net, container, false);

        RecyclerView recyclerViewNet = (RecyclerView) view.findViewById(R.id.recycler_view_net);

        // The player reports back through this fragment's EditCallback methods. The adapter gets
        // the same player, so row taps drive playback.
        player = new MusicPlayer(this);
        recyclerViewNet.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,
                false));
        adapter = new MusicAdapter(getContext(), player);
        adapter.setActionListener(this);
        // Only the main feed uses a header, and its category and search callbacks come back to
        // onCatSelected and onSearchClick.
        if (hasHeader) {
            headerView = new MusicNetHeaderView(getContext());
            headerView.setMusicHeaderCallBack(this);
            adapter.setHeaderView(headerView, recyclerViewNet);
        }

        // A category means this fragment is a sub page, so the top bar shows the category name and
        // its left button goes back through onClick.
        if (category != null) {
            TopBar topBar = (TopBar) view.findViewById(R.id.music_cat_top_bar);
            topBar.setVisibility(View.VISIBLE);
            topBar.setTitle(category.cat_name);
            topBar.findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        }

        recyclerViewNet.setAdapter(adapter);
        return view;
    }

    @Override
    protected void loadData(ResultCallback callback, boolean isFirstVisible, boolean firstPage) {
        // Every load triggered by the base class is a refresh; its callback and page flags are not
        // consulted.
        loadMusic(true);
    }

    /**
     * With refresh true it starts from the first page and replaces the list; with false it asks
     * for the next page and appends. Both server branches request pages of 20 items.
     */
    public void loadMusic(final boolean refresh) {
        if (category == null) {
            Integer lastId = null;
            // lastId stays null on a refresh. Otherwise it is the item count of lastResponse, e.g.
            // 20 after a first page of 20 items.
            if (!refresh && lastResponse != null && CollectionUtil.isNotEmpty(lastResponse.music_list)) {
                lastId = lastResponse.music_list.size();
            }
            RetrofitManager.getInstance().getApi().getNetMusic(lastId,
                    20).enqueue(new Callback<BaseResponse<MusicNetBeanResponse>>() {
                @Override
                public void onResponse(Call<BaseResponse<MusicNetBeanResponse>> call, Response<BaseResponse<MusicNetBeanResponse>> response) {
                    // A missing response, body or data leaves the list as it is, and network
                    // failures are ignored in onFailure.
                    if (response == null || response.body() == null || response.body().data == null)
                        return;
                    MusicNetBeanResponse res = response.body().data;
                    if (refresh) {
                        lastResponse = res;
                        // The header's categories come only from a refresh response, so load-more
                        // pages never change them.
                        if (headerView != null) {
                            headerView.setMusicCats(lastResponse.cats);
                        }
                        adapter.setMusicList(lastResponse.music_list);
                    } else {
                        adapter.appendMusicList(res.music_list);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<MusicNetBeanResponse>> call, Throwable t) {
                }
            });
        } else if (usePresetList) {
            // The preset list is shown on refresh only. A load-more request in this mode does
            // nothing, since there is no server paging.
            if (refresh) {
                adapter.setMusicList(presetList);
            }
        } else {
            // load detail cat music
            Integer lastId = null;
            if (!refresh && lastResponse != null && CollectionUtil.isNotEmpty(lastResponse.music_list)) {
                lastId = lastResponse.music_list.size();
            }
            RetrofitManager.getInstance().getApi().getCatMusic(category.cat_id, lastId,
                    20).enqueue(new Callback<BaseResponse<MusicNetBeanResponse>>() {
                @Override
                public void onResponse(Call<BaseResponse<MusicNetBeanResponse>> call, Response<BaseResponse<MusicNetBeanResponse>> response) {
                    if (response == null || response.body() == null || response.body().data == null)
                        return;
                    MusicNetBeanResponse res = response.body().data;
                    if (refresh) {
                        lastResponse = res;
                        adapter.setMusicList(lastResponse.music_list);
                    } else {
                        adapter.appendMusicList(res.music_list);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<MusicNetBeanResponse>> call, Throwable t) {
                }
            });
        }
    }

    @Override
    public void onCatSelected(MusicNetBeanResponse.MusicCat cat) {
        if (getActivity() != null) {
            ((MultiMusicNewActivity) getActivity()).showNetCategory(cat);
        }
    }

    @Override
    public void onSearchClick() {
        if (getActivity() != null) {
            ((MultiMusicNewActivity) getActivity()).showSearchFragment();
        }
    }

    public void onSearchClick2() {

    }

    /**
     * EditCallback methods are reused as player events: this float is a playback position,
     * forwarded so the adapter can show progress on the playing row.
     */
    @Override
    public void onSpeedChanged(float position) {
        adapter.updatePlayPosition(position);
    }

    @Override
    public void onReset() {
        adapter.markPlaying();
    }

    @Override
    public void onEnableChanged(boolean enable) {
        adapter.markPaused(enable);
    }

    @Override
    public void onNameChanged(String name) {
        // The name passed here is shown in a playback-failure toast.
        ToastUtil.showToast(getContext(), "音乐播放失败 " + name);
    }

    @Override
    public void onDone() {
        adapter.hideDownloadProgress();
    }

    @Override
    public void onCancel() {
        adapter.dismissProgress();
    }

    /**
     * The adapter's onLoadMore action asks for the next page, not a reload.
     */
    @Override
    public void onLoadMore() {
        loadMusic(false);
    }

    @Override
    public void onMusicAdd(MusicNetBeanResponse.MusicBean musicBean) {
        if (getActivity() != null) {
            ((MultiMusicNewActivity) getActivity()).addAudio(musicBean);
        }
    }

    @Override
    public boolean canAdd() {
        // With no attached activity, the adapter is told that nothing can be added.
        if (getActivity() != null) {
            return ((MultiMusicNewActivity) getActivity()).canAddMoreAudio();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Releases the player created in onCreateView before the base class's onDestroy runs.
        player.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // search_box takes the same path as the header's search action, and the top bar's left
        // button leaves the sub page.
        switch (v.getId()) {
            case R.id.search_box:
                onSearchClick();
                break;
            case R.id.topBarLeftBtn:
                onBack();
                break;
        }
    }

    public void onBack() {
        if (getActivity() != null) {
            ((MultiMusicNewActivity) getActivity()).removeSubFragment();
        }
    }
}
