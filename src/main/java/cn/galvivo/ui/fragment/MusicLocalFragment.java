/*
 * Lists music found on the device so the user can play it and add it to the host activity's
 * selection. loadData queries the media store on a background thread and fills ShootMusicAdapter,
 * showing an empty box with a prompt and a full-scan button when nothing is found. The full scan
 * runs scanSdCardMusic in the background, reports each scanned file into the info text, and then
 * hands the result to the adapter. A MusicPlayer created with this fragment as its callback drives
 * playback, and its callbacks update the adapter's playing, paused and position state. The player
 * is paused when the fragment is hidden and is released in onDestroy.
 */
package cn.galvivo.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.shoot.callback.EditCallback;
import cn.galvivo.modules.shoot.capture.MusicPlayer;
import cn.galvivo.ui.activity.MultiMusicNewActivity;
import cn.galvivo.ui.adapter.MusicAdapter;
import cn.galvivo.ui.adapter.ShootMusicAdapter;
import cn.galvivo.ui.presenter.MusicScanner;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import java.util.List;

public class MusicLocalFragment extends BaseFragment implements View.OnClickListener, EditCallback, MusicAdapter.OnMusicActionListener, MusicScanner.ScanListener {

    private View emptyBox;
    private TextView titleText;
    private TextView infoText;
    private TextView searchAllButton;
    private RecyclerView musicList;
    private ShootMusicAdapter musicAdapter;
    private MusicScanner musicScanner;
    private MusicPlayer musicController;

    public static MusicLocalFragment newInstance() {
        return new MusicLocalFragment();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Playback is paused only when the fragment becomes hidden and firstVisible is false.
        // Becoming visible leaves playback as it is.
        if(firstVisible || isVisibleToUser){
            //  do nothing
        }else {
            musicController.pause();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_music_local, container, false);

        // The player reports back through this fragment's callback methods, which forward its
        // state to the adapter.
        musicController = new MusicPlayer(this);

        emptyBox = view.findViewById(R.id.local_none_box);
        titleText = (TextView) view.findViewById(R.id.none_title);
        infoText = (TextView) view.findViewById(R.id.none_info);
        searchAllButton = (TextView) view.findViewById(R.id.tv_search_all);
        searchAllButton.setOnClickListener(this);

        musicList = (RecyclerView) view.findViewById(R.id.local_recycler_view);
        musicList.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter is given the same player instance that reports back to this fragment.
        musicAdapter = new ShootMusicAdapter(getContext(), musicController);
        musicAdapter.setActionListener(this);
        musicList.setAdapter(musicAdapter);

        musicScanner = new MusicScanner(getContext()) ;

        return view;
    }

    @Override
    protected void loadData(Callbacks.ResultCallback resultCallback, boolean isLoadFromLocal, boolean isSilent) {
        // The media store query runs off the UI thread. The scanner is recreated first if it is
        // missing.
        new AsyncTask<String,Object, List<MusicNetBeanResponse.MusicBean>>() {
            @Override
            protected List<MusicNetBeanResponse.MusicBean> doInBackground(String... strings) {
                if(musicScanner == null){
                    musicScanner = new MusicScanner(getContext()) ;
                }
                return musicScanner.queryMediaStoreMusic();
            }

            @Override
            protected void onPostExecute(List<MusicNetBeanResponse.MusicBean> musicBeans) {
                // The result is handed to the adapter before the empty check. An empty or null
                // result shows the empty box with the "no music found" texts and the full-scan
                // button.
                musicAdapter.setMusicList(musicBeans);

                if (EmptyCheckUtil.isEmptyCollection(musicBeans)) {
                    emptyBox.setVisibility(View.VISIBLE);
                    titleText.setText("未找到音乐");
                    infoText.setText("快尝试下网络音乐吧~");
                    searchAllButton.setVisibility(View.VISIBLE);
                } else {
                    emptyBox.setVisibility(View.GONE);
                }

            }
        }.execute();
    }

    @Override
    public void onSpeedChanged(float speed) {
        // Player progress is passed straight to the adapter as the play position.
        musicAdapter.updatePlayPosition(speed);
    }
    @Override
    public void onReset() {
        musicAdapter.markPlaying();
    }
    @Override
    public void onEnableChanged(boolean enable) {
        musicAdapter.markPaused(enable);
    }
    @Override
    public void onNameChanged(String name) {
        // Reports a playback failure as a toast, with the given name appended.
        ToastUtil.showToast(getContext(), "音乐播放失败 "+name);
    }

    @Override
    public void onDone() {

    }
    @Override
    public void onCancel() {
        musicAdapter.dismissProgress();
    }
    @Override
    public void onLoadMore() {

    }
    @Override
    public void onDestroy() {
        // The player is released before the fragment's own teardown runs.
        musicController.release();

        super.onDestroy();
    }
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_search_all){
            onSearchClick();
        }
    }
    @Override
    public void onFileScanned(final String file) {
        // Posted to the main handler because the scan calls this from its background thread:
        // onSearchClick passes this fragment as the listener inside doInBackground, and views may
        // only be changed on the UI thread.
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                infoText.setText(file);
            }
        });
    }
    @Override
    public void onMusicAdd(MusicNetBeanResponse.MusicBean music) {
        // Both callbacks assume the host activity is MultiMusicNewActivity. When the fragment is
        // detached, music is not added and canAdd reports false.
        if(getActivity() != null) {
            MultiMusicNewActivity activity = (MultiMusicNewActivity) getActivity();
            activity.addAudio(music);
        }
    }
    @Override
    public boolean canAdd() {
        if(getActivity() != null) {
            MultiMusicNewActivity activity = (MultiMusicNewActivity) getActivity();
            return activity.canAddMoreAudio();
        }else {
            return false;
        }
    }
    @Override
    public void onSearchClick() {
        new AsyncTask<String, Object, List<MusicNetBeanResponse.MusicBean>>() {

            @Override
            protected void onPreExecute() {
                // The list is hidden and the empty box is reused as a scanning status. The scan
                // button is hidden, so it cannot be tapped again while the scan runs.
                musicList.setVisibility(View.GONE);
                emptyBox.setVisibility(View.VISIBLE);
                titleText.setText("正在扫描中");
                searchAllButton.setVisibility(View.GONE);
            }

            @Override
            protected List<MusicNetBeanResponse.MusicBean> doInBackground(String... params) {
                // The scan receives the adapter's current list, along with this fragment as the
                // listener for per-file progress.
                return musicScanner.scanSdCardMusic(musicAdapter.musicList, MusicLocalFragment.this);
            }

            @Override
            protected void onPostExecute(List<MusicNetBeanResponse.MusicBean> musics) {
                musicList.setVisibility(View.VISIBLE);
                // isLocked is set before the new list is handed to the adapter.
                musicAdapter.isLocked = true;
                musicAdapter.setMusicList(musics);

                // The empty check reads the adapter's list after the update, not the list returned
                // by the scan.
                if (EmptyCheckUtil.isEmptyCollection(musicAdapter.musicList)){
                    emptyBox.setVisibility(View.VISIBLE);
                    titleText.setText("未找到音乐");
                    infoText.setText("快尝试下网络音乐吧~");
                    searchAllButton.setVisibility(View.VISIBLE);
                }else {
                    emptyBox.setVisibility(View.GONE);
                }
            }

        }.execute();
    }

}
