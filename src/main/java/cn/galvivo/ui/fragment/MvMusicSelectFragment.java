/*
 * Shows the paged MV music list with a search entry as the list header. onCreateView builds the
 * MusicPlayer and adapter and requests the first page of 20. The adapter's onNearEnd then calls
 * loadMvList with the offset it passes for later pages. Tapping the header asks the host
 * MvMusicSelectActivity to show the search fragment, and a picked track goes to the same activity.
 * Playback state comes back through the EditCallback methods, which update the adapter.
 */
package cn.galvivo.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.bean.MvMusicListResponse;
import cn.galvivo.modules.album_new.ui.activity.MvMusicSelectActivity;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.shoot.callback.EditCallback;
import cn.galvivo.modules.shoot.capture.MusicPlayer;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.adapter.MusicAdapter2;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.Callbacks.ResultCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MvMusicSelectFragment extends BaseFragment implements EditCallback, MusicAdapter2.OnMusicActionListener {

    private RecyclerView mvRecycler;
    private MusicAdapter2 mvAdapter;

    private MusicPlayer musicPlayer;

    private View searchEntryView;

    public MvMusicSelectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mv_music_select, container, false);

        mvRecycler = (RecyclerView) root.findViewById(R.id.rcv_mv_list);
        mvRecycler.setLayoutManager(new MyLinearLayoutManager(getContext(), 1, false));
        musicPlayer = new MusicPlayer(this);
        mvAdapter = new MusicAdapter2(getActivity(), musicPlayer);
        // 添加搜索入口头部
        searchEntryView = inflater.inflate(R.layout.view_mv_search, container, false);
        searchEntryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ((MvMusicSelectActivity)getActivity()).showSearchFragment();
                }
            }
        });
        mvAdapter.setHeaderView(searchEntryView, mvRecycler);
        mvAdapter.setListener(this);

        mvRecycler.setAdapter(mvAdapter);

        // The first page loads here; loadData below stays empty.
        loadMvList(0);
        return root;
    }

    @Override
    protected void loadData(ResultCallback callback, boolean append, boolean isFirstData) {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * offset 0 replaces the list and any other offset appends; an empty body or a failure changes
     * nothing.
     */
    public void loadMvList(final int offset) {
        RetrofitManager.getInstance().getApi().getMvMusicList(offset, 20).enqueue(
                new Callback<BaseResponse<MvMusicListResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<MvMusicListResponse>> call,
                                           Response<BaseResponse<MvMusicListResponse>> response) {
                        if (response == null || response.body() == null || response.body().data == null) {
                            return;
                        }
                        MvMusicListResponse resp = response.body().data;
                        if (offset == 0) {
                            mvAdapter.setMusicList(resp.mv_list);
                        } else {
                            mvAdapter.appendMusicList(resp.mv_list);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<MvMusicListResponse>> call, Throwable t) {

                    }
                }
        );
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Pauses the preview when the page stops being visible to the user, but only once
        // firstVisible is false.
        if (!firstVisible) {
            if (!isVisibleToUser) {
                musicPlayer.pause();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onDestroy() {
        musicPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onNearEnd(int offset) {
        // Passes the adapter's offset straight through as the next page start.
        loadMvList(offset);
    }

    @Override
    public void onAddMusic(MusicNetBeanResponse.MusicBean musicBean) {
        // Unlike the search screen, the list stays open after a track is chosen, and the event is
        // recorded even when detached.
        if (getActivity() != null) {
            ((MvMusicSelectActivity)getActivity()).setSelectedMusic(musicBean);
        }
        StatUtils.recordEvent(51501004);
    }

    @Override
    public boolean canAddMusic() {
        if (getActivity() != null) {
            // Delegates to the host's allowsExit; a detached fragment answers false.
            return ((MvMusicSelectActivity)getActivity()).allowsExit();
        }
        return false;
    }

    @Override
    public void onSpeedChanged(float speed) {
        mvAdapter.updateProgress(speed);
    }

    @Override
    public void onReset() {
        mvAdapter.selectPlayIcon();
    }

    @Override
    public void onEnableChanged(boolean enable) {
        mvAdapter.deselectPlayIcon(enable);
    }

    @Override
    public void onNameChanged(String message) {
        // Shows a playback-failure toast with the player's message.
        ToastUtil.showToast(getContext(), "音乐播放失败 " + message);
    }

    @Override
    public void onDone() {
        mvAdapter.dismissBufferingDialog();
    }
}
