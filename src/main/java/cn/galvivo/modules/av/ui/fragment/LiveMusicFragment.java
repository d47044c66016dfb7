/*
 * Shows a paged list of songs for one tab and turns the button on each row into a download, wait,
 * play, retry or choose action, depending on whether the user is the host and which tab this is.
 * Taps either ask the server for download info and hand a DownloadTask to DownloadManager2, play a
 * song through MusicUpdatePresenter, or choose a song through LiveMusicPresenter. The presenter
 * answers through onMusicListLoaded, onPlayStateChanged and onPlaylistCleared. For each tracked
 * download, a polling thread reads task.state every 200 ms and posts Messages to the main-thread
 * handler. The handler finds the row through holderMap, keyed by song id, and updates its ring or
 * button.
 */
package cn.galvivo.modules.av.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.eventbus.LivePlayMusicEvent;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.modules.av.callback.LiveMusicListener;
import cn.galvivo.modules.av.callback.MusicListListener;
import cn.galvivo.modules.av.media.DownloadManager2;
import cn.galvivo.modules.av.media.DownloadManager2.DownloadTask;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.LiveMusic;
import cn.galvivo.modules.av.model.bean.LiveMusicDownLoadInfo;
import cn.galvivo.modules.av.model.dao.LiveMusicDao;
import cn.galvivo.modules.av.presenter.LiveMusicPresenter;
import cn.galvivo.modules.av.presenter.MusicUpdatePresenter;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.modules.av.ui.activity.LiveSearchMusicActivity;
import cn.galvivo.modules.main.ui.activity.DiamondGoodsActivity;
import cn.galvivo.modules.main.ui.fragment.BaseSearchFragment;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.dialog.CenterPopDialog;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.RoundProgressBar;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import com.andview.refreshview.XRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Song list for one live-room tab, chosen by titleType. Each row's button label drives what a tap
 * does. Downloads are watched by background threads that post progress to progressHandler.
 */
public class LiveMusicFragment extends BaseSearchFragment implements View.OnClickListener, MusicListListener {
    /**
     * Used as the prefix of every debug log line written here.
     */
    public final String tag = this.getClass().getSimpleName();
    private LiveMusicPresenter presenter;
    /**
     * Cached in onCreate and later used for the layout manager, dialogs, the player and toasts, so
     * it must be set before onCreateView runs.
     */
    private Context context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Expects arguments to be set, as newInstance does; if the key is missing the tab falls
        // back to "selection".
        titleType = getArguments().getString("title_type", "selection");
        // The handler is built here, on the thread that runs onCreate, before any row can bind and
        // start a polling thread that posts to it.
        initHandler();
    }

    /**
     * All three parameters are ignored; every load goes through search(), which starts the list
     * view's refresh.
     */
    @Override
    protected void loadData(ResultCallback mCallback, boolean mIsPullRefresh, boolean mIsClear) {
        search();
    }

    // 标题类型：selection-选歌，chosen-已点，singed-已唱，local-我下载的，search-搜索
    private String titleType;
    /**
     * Typed list whose adapter holds the LiveMusic rows that bindItem draws.
     */
    private XBaseView<LiveMusic, MusicViewHolder> listView;
    /**
     * Shown in place of the list when the first page comes back empty; it has its own
     * pull-to-refresh.
     */
    private BlankView blankView;

    /**
     * titleType should be one of the values listed above; bindItem's switches match only those
     * strings.
     */
    public static LiveMusicFragment newInstance(String titleType) {
        LiveMusicFragment f = new LiveMusicFragment();
        Bundle b = new Bundle();
        b.putString("title_type", titleType);
        f.setArguments(b);
        return f;
    }

    /**
     * One holder per recycled row view. Its clickHandler is made once and re-pointed in bindItem,
     * so a tap acts on whichever item was bound to the row last.
     */
    private class MusicViewHolder extends ItemViewHolder {
        private View topSep;
        private ImageView flag;
        private TextView name;
        private TextView artist;
        private TextView duration;
        private TextView wantInfo;
        private TextView wantText;
        private TextView musicOption;
        private MusicClickHandler clickHandler;
        private RoundProgressBar downloadProgress;
        public MusicViewHolder(View root, boolean viewsInited) {
            super(root, viewsInited);
            // Views are looked up only when the base class says they are inflated; otherwise every
            // field stays null.
            if (viewsInited) {
                topSep = root.findViewById(R.id.top_sep);
                flag = (ImageView) root.findViewById(R.id.flag);
                name = (TextView) root.findViewById(R.id.name);
                artist = (TextView) root.findViewById(R.id.artist);
                duration = (TextView) root.findViewById(R.id.duration);
                wantInfo = (TextView) root.findViewById(R.id.want_info);
                wantText = (TextView) root.findViewById(R.id.want_text);
                musicOption = (TextView) root.findViewById(R.id.music_option);
                downloadProgress = (RoundProgressBar) root.findViewById(R.id.download_progress);

                clickHandler = new MusicClickHandler();
                musicOption.setOnClickListener(clickHandler);
                // Long-press delete is offered only in the local tab. titleType is fixed for the
                // fragment, so this is settled once per holder.
                if (titleType.equals("local")) {
                    root.setOnLongClickListener(clickHandler);
                }
            }
        }
    }

    /**
     * Connects the list view to this fragment: it supplies the row layout and binding, and it maps
     * refresh and load-more onto presenter.loadSongs.
     */
    private class MusicUnifyListener extends BaseListLoader<LiveMusic, MusicViewHolder> {
        @Override
        public int getLayoutId() {
            return R.layout.item_live_music;
        }

        @Override
        public MusicViewHolder createHolder(View root, boolean viewsInited) {
            return new MusicViewHolder(root, viewsInited);
        }

        /**
         * Tapping the row itself does nothing; only the option button, and long press in the local
         * tab, act.
         */
        @Override
        public void onItemClick(View view, LiveMusic data) {
        }

        @Override
        public void bindItem(MusicViewHolder viewHolder, int position, LiveMusic item, int positionTag) {
            // The top separator is drawn only above the first row.
            if (position == 0) {
                viewHolder.topSep.setVisibility(View.VISIBLE);
            } else {
                viewHolder.topSep.setVisibility(View.GONE);
            }
            if (item.isHighlighted())
                viewHolder.flag.setVisibility(View.VISIBLE);
            else
                viewHolder.flag.setVisibility(View.GONE);
            viewHolder.name.setText(item.getName());
            viewHolder.artist.setText(item.getArtist());
            // The static host flag is read at every bind. A host in the singed tab or a viewer in
            // the local tab matches no case, so those views keep whatever the recycled row last
            // showed.
            if (CurLiveInfo.is_host) {
                // 房主界面
                switch (titleType) {
                    case "local":
                        viewHolder.duration.setVisibility(View.VISIBLE);
                        viewHolder.wantText.setVisibility(View.GONE);
                        viewHolder.wantInfo.setVisibility(View.GONE);
                        viewHolder.duration.setText(item.getDuration());
                        // The local tab lists songs already downloaded, so the button is set to
                        // play without checking download state.
                        showStatus(viewHolder, MyApplication.getResString(R.string.play), R.color.white, R.drawable.live_music_play_shape);
                        break;
                    case "search":
                    case "selection":
                        viewHolder.duration.setVisibility(View.VISIBLE);
                        viewHolder.wantText.setVisibility(View.GONE);
                        viewHolder.wantInfo.setVisibility(View.GONE);
                        viewHolder.duration.setText(item.getDuration());
                        // Rows that can be downloaded need refreshState to pick play, download,
                        // wait or progress.
                        refreshState(viewHolder, item);
                        break;
                    case "chosen":
                        viewHolder.duration.setVisibility(View.GONE);
                        viewHolder.wantText.setVisibility(View.VISIBLE);
                        viewHolder.wantInfo.setVisibility(View.VISIBLE);
                        // The chosen tab shows item.getWant() in place of the duration.
                        viewHolder.wantInfo.setText(item.getWant());
                        refreshState(viewHolder, item);
                        break;
                }
            } else {
                // 用户界面
                switch (titleType) {
                    case "selection":
                    case "search":
                    case "singed":
                        viewHolder.duration.setVisibility(View.VISIBLE);
                        viewHolder.wantText.setVisibility(View.GONE);
                        viewHolder.wantInfo.setVisibility(View.GONE);
                        viewHolder.duration.setText(item.getDuration());
                        showStatus(viewHolder, MyApplication.getResString(R.string.choose_music), R.color.white, R.drawable.live_music_play_shape);
                        break;
                    case "chosen":
                        viewHolder.duration.setVisibility(View.GONE);
                        viewHolder.wantText.setVisibility(View.VISIBLE);
                        viewHolder.wantInfo.setVisibility(View.VISIBLE);
                        viewHolder.wantInfo.setText(item.getWant());
                        showStatus(viewHolder, MyApplication.getResString(R.string.choose_music), R.color.white, R.drawable.live_music_play_shape);
                        break;
                }
            }

            // Points the reused click handler at this item and holder, so a later tap or download
            // result acts on the row as it is now.
            viewHolder.clickHandler.setMusic(item);
            viewHolder.clickHandler.setHolder(viewHolder);
        }

        @Override
        protected Context getLoaderContext() {
            return LiveMusicFragment.this.getContext();
        }

        @Override
        public void onRefresh(boolean pullRefresh) {
            // Offset 0 asks for the first page; onMusicListLoaded replaces the items when
            // pageIndex is 0.
            presenter.loadSongs(0, titleType, keyword);
        }

        /**
         * The offset is the number of rows already shown. For example, with 20 rows loaded it
         * calls loadSongs(20, ...), and the reply is appended because its pageIndex is not 0.
         */
        @Override
        public void onLoadMore(boolean pullRefresh) {
            // 加载更多
            presenter.loadSongs(listView.getData().size(), titleType, keyword);
        }

        /**
         * Checks in order: a finished stored copy, then neither running nor queued, then running,
         * then queued. A finished copy lends its paths and md5 values to this item so play can use
         * them.
         */
        private void refreshState(MusicViewHolder viewHolder, LiveMusic item) {
            // 检查是否已下载完成
            final LiveMusic readyMusic = LiveMusicPresenter.findReadyMusic(item.getSong_id());
            if (readyMusic!=null){
                item.setOrigin_path(readyMusic.getOrigin_path());
                item.setAccompany_path(readyMusic.getAccompany_path());
                item.setLyric_path(readyMusic.getLyric_path());
                item.setAccompany_md5(readyMusic.getAccompany_md5());
                item.setOrigin_md5(readyMusic.getOrigin_md5());
                item.setLyric_md5(readyMusic.getLyric_md5());
                showStatus(viewHolder, MyApplication.getResString(R.string.play), R.color.white, R.drawable.live_music_play_shape);
                return;
            }
            // A song counts as busy when it is in either the running map or the queue.
            if (DownloadManager2.getInstance().downloadingTasks.get(item.getSong_id()) == null &&
                    DownloadManager2.getInstance().findQueued(item.getSong_id()) == null) {
                showStatus(viewHolder, MyApplication.getResString(R.string.download_), R.color.v4_outstanding, R.drawable.live_music_download_shape);
            } else {
                DownloadTask task = DownloadManager2.getInstance().downloadingTasks.get(item.getSong_id());
                if (task != null) {
                    showProgress(viewHolder);
                } else {
                    // The queued task is kept so trackProgress can poll it until it starts.
                    task = DownloadManager2.getInstance().findQueued(item.getSong_id());
                    showStatus(viewHolder, MyApplication.getResString(R.string.wait_download), R.color.v4_outstanding, R.drawable.live_music_wait_down_shape);
                }
                // 添加holder到map中
                if (!holderMap.containsKey(item.getSong_id())) {
                    // Only the first bind of a song id starts a polling thread; holderMap
                    // membership prevents a second one until onDownloadResult removes the entry.
                    DebugLog.debug(tag + item.getName() + "holderMap不包含holder，添加新线程更新进度");
                    holderMap.put(item.getSong_id(), viewHolder);
                    // 开启线程，更新状态
                    trackProgress(task, item);
                } else {
                    // Swapping the holder sends the running thread's messages to the row that now
                    // shows this song.
                    holderMap.put(item.getSong_id(), viewHolder);
                }
            }
        }
    }

    /**
     * Built on the first play tap and released in onDestroy.
     */
    private MusicUpdatePresenter musicPlayer;

    /**
     * Nulled in onDestroy; both the sender and the receiver check it for null.
     */
    private Handler progressHandler;

    private void initHandler() {
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // This handler runs on the thread that called onCreate. After onDestroy nulls
                // progressHandler, late messages are dropped here, and any payload that is not a
                // LiveMusic is ignored.
                if (msg.obj == null || !(msg.obj instanceof LiveMusic) || progressHandler == null)
                    return;
                // msg.obj is the same LiveMusic object the polling thread was started with.
                final LiveMusic lm = ((LiveMusic) msg.obj);
                if (holderMap.get(lm.getSong_id()) != null) {
                    final MusicViewHolder viewHolder = holderMap.get(lm.getSong_id());
                    // The holder may have been recycled to another song after it was registered,
                    // so the update applies only if the row still shows this song's name.
                    if (lm.getName().equals(viewHolder.name.getText())) {
                        // The ring is set for every status code before the switch, even those that
                        // then show a button.
                        viewHolder.downloadProgress.setProgress(msg.arg1);
                        // The codes match task.state: 1 and 2 show the ring, 3 is success and -1
                        // is failure. For example, state 2 with 512 of 1024 bytes arrives as arg1
                        // = 50.
                        switch (msg.what) {
                            case 2:
                            case 1:
                                showProgress(viewHolder);
                                break;
                            case 3:
                                onDownloadResult(true, lm, viewHolder);
                                break;
                            case -1:
                                onDownloadResult(false, lm, viewHolder);
                                break;
                        }
                    }
                }
            }
        };
    }

    /**
     * One per holder. music and holder are overwritten on every bind, so they always refer to the
     * row's current item.
     */
    private class MusicClickHandler implements View.OnClickListener, View.OnLongClickListener {
        private LiveMusic music;
        private MusicViewHolder holder;
        public void setMusic(LiveMusic music) {
            this.music = music;
        }
        public void setHolder(MusicViewHolder holder) {
            this.holder = holder;
        }
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.music_option) {
                final TextView textView = (TextView) v;
                // The action is chosen by comparing the current label with resource strings, so
                // showStatus must set exactly these strings. The retry label shown after a failed
                // request leads back to startDownload.
                if (textView.getText().equals(MyApplication.getResString(R.string.download_)) || textView.getText().equals(MyApplication.getResString(R.string.re_try))) {
                    // 点击下载按钮
                    startDownload();
                } else if (textView.getText().equals(MyApplication.getResString(R.string.play))) {
                    // musicPlayer is built once, so these callbacks stay bound to the
                    // MusicClickHandler whose tap created it. onMusicAdded starts that handler's
                    // download and ignores its argument, while onMusicRemoved plays the music it
                    // is passed.
                    if (musicPlayer == null) {
                        musicPlayer = new MusicUpdatePresenter(context, new LiveMusicListener() {
                            @Override
                            public void onMusicAdded(LiveMusic music) {
                                startDownload();
                            }

                            @Override
                            public void onMusicRemoved(LiveMusic music) {
                                // 切换成播放
                                playMusic(music);
                            }
                        });
                    }
                    // The outcome comes back only through the listener set above.
                    musicPlayer.checkMusicUpdate(music);
                } else if (textView.getText().equals(MyApplication.getResString(R.string.choose_music))) {
                    // 选择歌曲
                    chooseMusic(music.getSong_id());
                }
            }
        }

        /**
         * The song id is added to pendingKeys before the limit check, so it counts itself. If the
         * limit were 2 and one other request were pending, this adds a second, and the row shows
         * wait instead of the ring.
         */
        private void startDownload() {
            DownloadManager2.getInstance().pendingKeys.add(music.getSong_id());
            if (DownloadManager2.getInstance().downloadingTasks.size() >= DownloadManager2.maxConcurrent || DownloadManager2.getInstance().pendingKeys.size() >= DownloadManager2.maxConcurrent) {
                showStatus(holder, MyApplication.getResString(R.string.wait_download), R.color.v4_outstanding, R.drawable.live_music_wait_down_shape);
            } else {
                showProgress(holder);
            }

            // 重新联网取得下载地址
            RetrofitManager.getInstance().getApi().getMusicDownloadInfo(music.getSong_id()).enqueue(new retrofit2.Callback<LiveMusicDownLoadInfo>() {
                @Override
                public void onResponse(Call<LiveMusicDownLoadInfo> call, Response<LiveMusicDownLoadInfo> response) {
                    // Retrofit gives a null body for unsuccessful responses. In that case only the
                    // pending key is cleared, and the row keeps its wait or progress look.
                    LiveMusicDownLoadInfo downloadInfo = response.body();
                    if (downloadInfo!=null){
                        DebugLog.debugTagged(tag, music.getName() + "-》获取到下载地址");
                        applyDownloadInfo(music, downloadInfo);
                    }
                    // The pending key is cleared on both outcomes so it stops counting toward the
                    // limit.
                    DownloadManager2.getInstance().pendingKeys.remove(music.getSong_id());
                }

                @Override
                public void onFailure(Call<LiveMusicDownLoadInfo> call, Throwable t) {
                    // A network failure puts the retry label on the button; its onClick sends it
                    // back to startDownload.
                    showStatus(holder, MyApplication.getResString(R.string.re_try), R.color.white, R.drawable.live_music_play_shape);
                    DownloadManager2.getInstance().pendingKeys.remove(music.getSong_id());
                }
            });
        }

        /**
         * Sets the "play" result only when the host activity is the search screen, closes the
         * activity, then posts the play event, which is posted even when no activity is attached.
         */
        private void playMusic(LiveMusic music) {
            if (getActivity() != null) {
                if (getActivity() instanceof LiveSearchMusicActivity) {
                    setResultOption("play");
                }
                getActivity().finish();
            }
            EventBus.getDefault().post(new LivePlayMusicEvent("play", music));
        }

        /**
         * Deleting removes the stored record through the presenter and drops the row from the
         * adapter. Returning false reports the long press as not consumed.
         */
        @Override
        public boolean onLongClick(View v) {
            CenterPopDialog popDialog = new CenterPopDialog(context);
            List<PopStringItem> items = new ArrayList<>();
            items.add(new PopStringItem("delete", MyApplication.getResString(R.string.delete)));
            popDialog.setItems(items);
            popDialog.setListener(new PopStringDialog.PopItemListener() {
                @Override
                public void onItemClick(PopStringItem item) {
                    switch (item.getId()){
                        case "delete":
                            LiveMusicPresenter.deleteMusic(music);
                            listView.getItemAdapter().removeItem(music);
                            break;
                    }
                }
            });
            popDialog.show();
            return false;
        }

        /**
         * The right button sends "highlight" and the left sends "normal"; highlighted items later
         * show the flag icon in bindItem.
         */
        private void chooseMusic(final String songId) {
            MessageDialog mDialog = new MessageDialog(context);
            mDialog.setContentText(CurLiveInfo.chosen_tips);
            mDialog.setLeftText(MyApplication.getResString(R.string.normal_message));
            mDialog.setRightText(MyApplication.getResString(R.string.fly_message));
            mDialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    //飞扬模式
                    presenter.chooseMusic(songId, "highlight");
                }

                @Override
                public void onNegative() {
                    //普通模式
                    presenter.chooseMusic(songId, "normal");
                }
            });
            mDialog.show();
        }

        /**
         * Copies url, md5 and size for the origin, accompany and lyric parts onto the item, then
         * queues them; all three parts of the response are read without null checks.
         */
        private void applyDownloadInfo(LiveMusic item, LiveMusicDownLoadInfo downloadInfo) {
            LiveMusicDownLoadInfo.MusicDownloadInfo origin = downloadInfo.origin;
            item.setOrigin_md5(origin.md5);
            item.setOrigin_url(origin.url);
            item.setOrigin_size(origin.size);

            LiveMusicDownLoadInfo.MusicDownloadInfo accompany = downloadInfo.accompany;
            item.setAccompany_md5(accompany.md5);
            item.setAccompany_size(accompany.size);
            item.setAccompany_url(accompany.url);
            LiveMusicDownLoadInfo.MusicDownloadInfo lyric = downloadInfo.lyric;
            item.setLyric_md5(lyric.md5);
            item.setLyric_url(lyric.url);
            item.setLyric_size(lyric.size);
            enqueueDownload(item, downloadInfo);
        }

        /**
         * The total is the sum of the three part sizes, for example 3000000 + 2800000 + 4000 =
         * 5804000. Each part is tagged with its type so pollDownloadProgress can map the finished
         * paths back onto the item.
         */
        private void enqueueDownload(LiveMusic item, LiveMusicDownLoadInfo downloadInfo) {
            int size = item.getOrigin_size() + item.getAccompany_size() + item.getLyric_size();
            final List<LiveMusicDownLoadInfo.MusicDownloadInfo> musicList = new ArrayList<>();
            downloadInfo.origin.type = "origin";
            musicList.add(downloadInfo.origin);
            downloadInfo.accompany.type = "accompany";
            musicList.add(downloadInfo.accompany);
            downloadInfo.lyric.type = "lyric";
            musicList.add(downloadInfo.lyric);
            DebugLog.debugTagged(tag, item.getName() + "-》加入到下载队列，并开启更新进度线程");
            final DownloadTask task = new DownloadTask(item.getSong_id(), item.getName(), musicList, size);
            // 把任务交给管理器
            DownloadManager2.getInstance().download(task);
            // The holder is registered before tracking starts so trackProgress can set the ring's
            // first value at once.
            holderMap.put(item.getSong_id(), holder);
            // 开启线程，更新状态
            trackProgress(task, item);
        }
    }

    /**
     * Maps a song id to the row currently showing it. It is written during binding and download
     * start, read by the handler, and emptied per song in onDownloadResult.
     */
    private Map<String, MusicViewHolder> holderMap = new HashMap<>();

    /**
     * Sets the ring at once from bytesDownloaded * 100 / order, skipped when order is 0, then
     * starts a new polling thread on every call.
     */
    public void trackProgress(final DownloadTask task, final LiveMusic item) {
        if (holderMap.get(item.getSong_id()) != null) {
            if (task.order != 0) {
                holderMap.get(item.getSong_id()).downloadProgress.setProgress(task.bytesDownloaded * 100 / task.order);
            }
        }
        DebugLog.debugTagged(tag, "开启新线程更新UI");
        new Thread(new Runnable() {
            @Override
            public void run() {
                pollDownloadProgress(task, item);
            }
        }).start();
    }

    /**
     * Loops until state is -1, sleeping 200 ms each time, and states other than 1, 2 and 3 post
     * nothing. On state 3 it posts 100, copies each part's path onto the item by type, saves the
     * item through the DAO, and returns. Leaving the loop means failure.
     */
    private void pollDownloadProgress(DownloadTask task, LiveMusic item) {
        while (task.state != -1) {
            switch (task.state) {
                case 1:
                    sendProgressMessage(item, 0, 1);
                    break;
                case 2:
                    if (task.order!=0){
                        // Integer math truncates: 2902001 of 5804000 bytes gives 50.
                        int progress = task.bytesDownloaded * 100 / task.order;
                        sendProgressMessage(item, progress, 2);
                    }
                    break;
                case 3:
                    sendProgressMessage(item, 100, 3);
                    for (int i = 0; i < task.musicList.size(); i++) {
                        LiveMusicDownLoadInfo.MusicDownloadInfo downloadInfo = task.musicList.get(i);
                        if (downloadInfo.type.equals("origin")) {
                            item.setOrigin_path(downloadInfo.path);
                        } else if (downloadInfo.type.equals("accompany")) {
                            item.setAccompany_path(downloadInfo.path);
                        } else if (downloadInfo.type.equals("lyric")) {
                            item.setLyric_path(downloadInfo.path);
                        }
                    }
                    LiveMusicDao.getInstance().saveIfAbsent(item);
                    break;
            }
            // Returning here keeps a finished download from also sending the failure message
            // below.
            if (task.state == 3) {
                return;
            }
            // An interrupted sleep is only logged, and polling carries on.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // 说明失败了
        sendProgressMessage(item, 0, -1);
    }

    /**
     * cmd becomes msg.what and progress becomes msg.arg1, which the handler reads as the status
     * code and the ring value.
     */
    private void sendProgressMessage(LiveMusic item, int progress, int cmd) {
        if (progressHandler != null) {
            // onDestroy can null progressHandler on the main thread while a polling thread runs here.
            // Once it is null, nothing more is sent.
            Message msg = Message.obtain();
            msg.what = cmd;
            msg.arg1 = progress;
            msg.obj = item;
            if (progressHandler != null) {
                progressHandler.sendMessage(msg);
            }
        }
    }

    /**
     * The entry is removed first, even after destroy, so a later bind of this song can start
     * tracking again; the UI work is skipped once presenter is null.
     */
    private void onDownloadResult(boolean result, LiveMusic item, MusicViewHolder holder) {
        holderMap.remove(item.getSong_id());
        if (presenter == null || holder == null) {
            return;
        }
        if (result) {
            showStatus(holder, MyApplication.getResString(R.string.play), R.color.white, R.drawable.live_music_play_shape);
        } else {
            showStatus(holder, MyApplication.getResString(R.string.re_try), R.color.white, R.drawable.live_music_play_shape);
        }
    }

    /**
     * The presenter is created here, after the list view exists, and it stays until onDestroy
     * nulls it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_live_music, container, false);
        listView = (XBaseView<LiveMusic, MusicViewHolder>) v.findViewById(R.id.x_base_view);
        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(context, 1, false));
        MusicUnifyListener unifyListener = new MusicUnifyListener();
        listView.setUnifyListener(unifyListener);

        blankView = (BlankView) v.findViewById(R.id.blank_view);
        blankView.setPullRefreshEnable(true);
        presenter = new LiveMusicPresenter(this);
        // A pull on the empty view reloads the first page, the same as the list's own refresh.
        blankView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean pullRefresh) {
                presenter.loadSongs(0, titleType, keyword);
            }
        });
        // The option text is labelled only in the empty search tab; this fragment's onClick
        // handles it.
        blankView.getOptionTextView().setOnClickListener(this);
        return v;
    }

    @Override
    protected void search() {
        listView.startRefresh();
    }

    /**
     * The local tab reloads its first page; the other tabs only rebind, which reruns refreshState
     * for each visible row against the current download state.
     */
    @Override
    protected void onUserVisible() {
        if (titleType.equals("local")) {
            presenter.loadSongs(0, titleType, keyword);
        } else {
            listView.getItemAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // presenter is nulled so late download results skip UI work, and progressHandler is nulled so
        // polling threads stop posting. The threads themselves run until their tasks end.
        presenter.detachView();
        presenter = null;
        if (musicPlayer != null)
            musicPlayer.release();
        progressHandler = null;
        super.onDestroy();
    }

    /**
     * Only the empty view's option text is handled: it returns "go_selection" to the host activity
     * and closes it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.option_text:
                if (getActivity() != null) {
                    setResultOption("go_selection");
                    getActivity().finish();
                }
                break;
        }
    }

    /**
     * Skipped once the activity is gone or destroyed. It hides the ring and sets the label that
     * MusicClickHandler.onClick later compares against.
     */
    private void showStatus(MusicViewHolder holder, String text, int colorId, int bgId) {
        if (getActivity() != null && !getActivity().isDestroyed()) {
            holder.downloadProgress.setVisibility(View.GONE);
            holder.musicOption.setVisibility(View.VISIBLE);
            holder.musicOption.setBackgroundResource(bgId);
            holder.musicOption.setText(text);
            holder.musicOption.setTextColor(getResources().getColor(colorId));
        }
    }

    /**
     * Hides the button while the ring is shown, and is skipped after the activity is destroyed.
     */
    private void showProgress(MusicViewHolder holder) {
        if (getActivity() != null && !getActivity().isDestroyed()) {
            holder.musicOption.setVisibility(View.GONE);
            holder.downloadProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Page 0 stops both refresh indicators, and an empty page 0 shows the blank view with a prompt
     * for the tab; the selection tab passes null. A nonzero page stops load-more. A non-empty list
     * replaces the rows for page 0 and is appended otherwise, while an empty later page leaves the
     * list unchanged.
     */
    @Override
    public void onMusicListLoaded(int pageIndex, List<LiveMusic> musicList) {
        if (pageIndex == 0) {
            listView.stopRefresh();
            blankView.stopRefresh();
            if (EmptyCheckUtil.isEmptyCollection(musicList)) {
                listView.setVisibility(View.GONE);
                blankView.setVisibility(View.VISIBLE);
                switch (titleType) {
                    case "selection":
                        blankView.setInfo(null);
                        break;
                    case "local":
                        blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.local_music_none));
                        break;
                    case "chosen":
                        blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.song_chosen_none));
                        break;
                    case "search":
                        blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.search_live_music_none));
                        blankView.setOptionText(MyApplication.getResString(R.string.to_selection_music));
                        break;
                    case "singed":
                        blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.song_history_none));
                        break;
                }
            }
        } else {
            listView.stopLoadMore();
        }
        if (EmptyCheckUtil.hasCollectionItems(musicList)) {
            listView.setVisibility(View.VISIBLE);
            blankView.setVisibility(View.GONE);
            if (pageIndex == 0) {
                listView.getItemAdapter().setItems(musicList);
            } else {
                listView.getItemAdapter().appendItems(musicList);
            }
        }
    }

    /**
     * Calls getActivity() without a null check; every caller here checks for null first.
     */
    public void setResultOption(String option) {
        Intent intent = new Intent();
        intent.putExtra("option", option);
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    /**
     * On success it closes the host activity, first setting the "choose" result when that activity
     * is the search screen; on failure it shows a toast.
     */
    @Override
    public void onPlayStateChanged(boolean stated) {
        if (stated) {
            if (getActivity() != null) {
                if (getActivity() instanceof LiveSearchMusicActivity) {
                    setResultOption("choose");
                }
                getActivity().finish();
            }
        } else {
            ToastUtil.showToast(context,"点歌失败");
        }
    }

    /**
     * The static count is set before the goods screen is started with the "live_choose_music" tag.
     */
    @Override
    public void onPlaylistCleared() {
        LiveNewActivity.stopCount = 3;
        DiamondGoodsActivity.start(context, "live_choose_music");
    }
}
