/*
 * Feeds a RecyclerView with music rows and drives a shared MusicPlayer from them. Tapping a row
 * makes it selectedMusic, prepares the player from a local file or a URL, and rebinds every row.
 * Only the selected row expands to show an add button, a play/pause control and a range slider
 * that edits the clip's start and end. The hosting code pushes playback state back through
 * updatePlayPosition, markPlaying and markPaused, which act on playingHolder. Type 2 items are
 * downloaded under AppConfig.rootDir before being added, and binding the row ten from the end asks
 * the listener for another page.
 */
package cn.galvivo.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.shoot.capture.MusicPlayer;
import cn.galvivo.server.handler.film.DownloadManager2;
import cn.galvivo.server.handler.film.FileDownloader;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.MusicControllerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The adapter itself receives row taps and search text taps; buttons inside a row are handled by
 * MusicHolder.
 */
public class MusicAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter implements View.OnClickListener {
    public interface OnMusicActionListener {
        boolean canAdd(); // 返回true才继续添加

        void onLoadMore(); // 加载更多数据

        void onMusicAdd(MusicNetBeanResponse.MusicBean music); // 添加准备好的音乐

        void onSearchClick(); // 点击「搜索」
    }

    /**
     * May be null; setMusicList stores the given reference without copying it.
     */
    public List<MusicNetBeanResponse.MusicBean> musicList;
    protected Context context;
    /**
     * Compared by reference in bindMusic and onClick, so reloading the list with new objects
     * leaves no row expanded; the slider edits its start and end fields in place.
     */
    protected MusicNetBeanResponse.MusicBean selectedMusic;
    /**
     * Holder most recently bound for selectedMusic; RecyclerView may recycle it, so it is
     * reassigned each time the selected row binds.
     */
    protected MusicHolder playingHolder;
    protected OnMusicActionListener actionListener;
    /**
     * Supplied by the caller and shared by all rows; the adapter prepares, seeks and pauses it but
     * never creates it.
     */
    protected MusicPlayer player;
    /**
     * Buffering dialog for a streamed type 2 track; the hosting code dismisses it through
     * hideDownloadProgress or dismissProgress.
     */
    private Dialog progressDialog;
    /**
     * Positions that already triggered onLoadMore. Cleared when a new list is set.
     */
    private Set<Integer> shownPositions = new HashSet<>();

    public MusicAdapter(Context context, MusicPlayer player) {
        this.context = context;
        this.player = player;
    }

    public void setActionListener(OnMusicActionListener listener) {
        this.actionListener = listener;
    }

    public void setMusicList(List<MusicNetBeanResponse.MusicBean> musicList) {
        this.musicList = musicList;
        // A new list restarts the paging trigger, so its threshold row can request a page again.
        shownPositions.clear();
        notifyDataSetChanged();
    }

    public void appendMusicList(List<MusicNetBeanResponse.MusicBean> musicList) {
        if (this.musicList == null) {
            this.musicList = new ArrayList<>();
        }

        // Inserted rows start at the old size: 30 existing songs plus 15 new ones notifies the
        // range 30 to 44.
        int posStart = this.musicList.size();
        this.musicList.addAll(musicList);
        notifyItemRangeInserted(posStart, musicList.size());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, boolean isEdit) {
        MusicHolder holder = (MusicHolder) viewHolder;
        bindMusic(holder, position, isEdit);
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return createHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isEdit) {
        return createHolder(parent, viewType, isEdit);
    }

    public MusicHolder createHolder(View view) {
        return new MusicHolder(view, false);
    }

    public MusicHolder createHolder(ViewGroup parent, int viewType, boolean isEdit) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_music_list, parent, false);
        return new MusicHolder(view, isEdit);
    }

    public void bindMusic(MusicHolder holder, final int position, boolean isEdit) {
        MusicNetBeanResponse.MusicBean music = musicList.get(position);
        // Stores the position as a tag on the root view, which the adapter-level onClick reads to
        // find the tapped item.
        holder.setPosition(position);

        // Restores the normal row layout first, because a recycled holder may come from
        // ShootMusicAdapter's search row, which hides these views.
        holder.searchText.setVisibility(View.GONE);
        holder.nameText.setVisibility(View.VISIBLE);
        holder.artistText.setVisibility(View.VISIBLE);
        holder.bottomDivider.setVisibility(View.VISIBLE);

        holder.nameText.setText(music.name);
        if (CollectionUtil.isNotEmpty(music.tag_url)) {
            holder.tagImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(context, music.tag_url, 0, holder.tagImage);
        } else {
            holder.tagImage.setVisibility(View.GONE);
        }
        holder.artistText.setText(music.artist);
        // duration is in seconds, both for the label and for the slider maximum.
        holder.durationText.setText(formatDuration(music.duration));
        holder.controllerView.setMaxProgress(music.duration);

        // Only the selected row shows the add button and controls; every other row shows its
        // duration instead.
        if (music == selectedMusic) {
            playingHolder = holder;
            holder.addText.setVisibility(View.VISIBLE);
            holder.durationText.setVisibility(View.GONE);
            holder.controlBox.setVisibility(View.VISIBLE);
            // The control shows whether the shared player is playing at bind time.
            holder.controlImage.setSelected(player.isPlaying());

            holder.controllerView.setCurProgress(selectedMusic.start);
            holder.controllerView.setProgressLeft(selectedMusic.start);
            // An end of 0 means none has been set, so it defaults to the full duration, e.g. 215
            // for a 215-second track; this writes into the shared item, so updatePlayPosition sees
            // it too.
            if (selectedMusic.end == 0) {
                selectedMusic.end = selectedMusic.duration;
            }
            holder.controllerView.setProgressRight(selectedMusic.end);
        } else {
            holder.addText.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.VISIBLE);
            holder.controlBox.setVisibility(View.GONE);
        }

        // 如果快到最后一个item了，就加载更多
        if (position == getAdapterItemCount() - 10 && !shownPositions.contains(position)) {
            // With 50 rows, only binding row 40 calls onLoadMore; lists of 10 or fewer rows never
            // reach the threshold.
            shownPositions.add(position);
            if (actionListener != null) {
                actionListener.onLoadMore();
            }
        }
    }

    @Override
    public int getAdapterItemCount() {
        return CollectionUtil.isNotEmpty(musicList) ? musicList.size() : 0;
    }

    @Override
    public void onClick(View v) {
        // Row taps carry the position tag set in bindMusic; a view without an Integer tag, such as
        // the search text, is ignored here.
        Object tag = v.getTag(R.id.tag_first);
        if (tag == null || !(tag instanceof Integer)) {
            return;
        }

        int position = (Integer) tag;
        // A stale tag at or past the current list size is ignored.
        if (position >= musicList.size()) {
            return;
        }

        MusicNetBeanResponse.MusicBean music = musicList.get(position);
        if (music == selectedMusic) {
            // 点的是当前item，不做处理
            return;
        }

        // For type 2, a downloaded copy under AppConfig.rootDir is played if present; otherwise
        // the URL is streamed behind a buffering dialog. Other types play audio_path as given, and
        // each case starts from the item's saved start.
        selectedMusic = music;
        if (2 == selectedMusic.type) {
            String materialPath = AppConfig.rootDir + selectedMusic.audio_path;
            File tmpFile = new File(materialPath);
            if (tmpFile.exists()) {
                player.prepare(AppConfig.rootDir + selectedMusic.audio_path, selectedMusic.start);
            } else {
                showDownloadProgress();
                player.prepare(selectedMusic.audio_url, selectedMusic.start);
            }
        } else {
            player.prepare(selectedMusic.audio_path, selectedMusic.start);
        }
        // Rebinding every row collapses the previous selection, expands the new one and refreshes
        // playingHolder.
        notifyDataSetChanged();
    }

    public void showDownloadProgress() {
        progressDialog = AppUtil.showProgressDialog(context, "正在缓冲...");
    }

    /**
     * Dismisses the same dialog as dismissProgress.
     */
    public void hideDownloadProgress() {
        AppUtil.safeDismiss(progressDialog);
    }

    public void dismissProgress() {
        AppUtil.safeDismiss(progressDialog);
    }

    // 更新播放进度
    public void updatePlayPosition(float pos) {
        // The input is in milliseconds and the slider works in seconds: 65500 becomes 65.5.
        float posS = pos / 1000;
        if (playingHolder != null) {
            playingHolder.controllerView.setCurProgress(posS);
        }

        // Pauses once playback passes the selected end, so only the chosen range plays;
        // selectedMusic must be set before any progress update arrives.
        if (posS > selectedMusic.end) {
            player.pause();
        }
    }

    public void markPlaying() {
        if (playingHolder != null) {
            playingHolder.controlImage.setSelected(true);
        }
    }

    public void markPaused(boolean seekSuccess) {
        if (playingHolder != null) {
            playingHolder.controlImage.setSelected(false);
        }
    }

    /**
     * Also receives the slider callbacks of its MusicControllerView; the slider edits
     * selectedMusic rather than looking up the row's item, which matches because only the selected
     * row shows the slider.
     */
    public class MusicHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MusicControllerView.MusicControlCallback {
        public TextView nameText;
        public ImageView tagImage;
        public View bottomDivider;
        public TextView artistText;
        public TextView durationText;
        public TextView addText;
        public TextView searchText;
        public View controlBox;
        public ImageView controlImage;
        public MusicControllerView controllerView;

        private View rootView;

        public void setPosition(int position) {
            // rootView is set only for holders built with isEdit true.
            rootView.setTag(R.id.tag_first, position);
        }

        public MusicHolder(View rootView, boolean isEdit) {
            super(rootView);
            // Views are looked up and listeners wired only when isEdit is true; bindMusic and
            // setPosition use these fields, so bound rows must come from holders built with isEdit
            // true.
            if (isEdit) {
                this.rootView = rootView;
                bottomDivider = rootView.findViewById(R.id.bottom_divider);

                nameText = (TextView) rootView.findViewById(R.id.music_name);
                tagImage = (ImageView) rootView.findViewById(R.id.music_tag);
                artistText = (TextView) rootView.findViewById(R.id.music_artist);
                durationText = (TextView) rootView.findViewById(R.id.music_duration);
                addText = (TextView) rootView.findViewById(R.id.music_add);
                addText.setOnClickListener(this);

                controlBox = rootView.findViewById(R.id.music_control_box);
                controlImage = (ImageView) rootView.findViewById(R.id.music_control_img);
                controlImage.setOnClickListener(this);
                controllerView = (MusicControllerView) rootView.findViewById(R.id.music_control_view);
                controllerView.setMusicControlCallBack(this);

                searchText = (TextView) rootView.findViewById(R.id.tv_search);
                // The search text and the row itself report to the adapter's onClick, while the
                // add button and play control report to this holder.
                searchText.setOnClickListener(MusicAdapter.this);

                rootView.setOnClickListener(MusicAdapter.this);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.music_add:
                    // 实现的逻辑回传true，才继续添加
                    if (actionListener != null && actionListener.canAdd()) {
                        // Type 2 items are first downloaded in full, with lyrics, and added
                        // afterwards; other items go to onMusicAdd at once.
                        if (2 == selectedMusic.type) {
                            downloadAndPlay(selectedMusic, true);
                        } else {
                            if (actionListener != null) {
                                actionListener.onMusicAdd(selectedMusic);
                            }
                        }
                    }
                    break;
                case R.id.music_control_img:
                    // Once playback has reached the range end, the button seeks back to start
                    // instead of toggling, so the range replays.
                    float curProgress = MusicAdapter.this.playingHolder.controllerView.getCurProgress();
                    if (curProgress >= selectedMusic.end) {
                        player.seekTo(selectedMusic.start);
                    } else {
                        player.togglePlayback();
                    }
                    // The button state follows the player after the toggle or seek.
                    v.setSelected(player.isPlaying());
                    break;
            }
        }

        @Override
        public void onSlideStart() {
            // Playback pauses while a slider handle is dragged.
            player.pause();
        }

        @Override
        public void onLeftSlideEnd(float pos) {
            player.seekTo(pos);
            // The cast truncates: a handle released at 12.7 seconds stores start 12.
            selectedMusic.start = (int) pos;
        }

        @Override
        public void onRightSlideEnd(float pos) {
            // Seeks one minimum slider step before the new end, so the position stays inside the
            // range and updatePlayPosition does not pause straight away.
            player.seekTo(pos - playingHolder.controllerView.minProgressSteps);
            selectedMusic.end = (int) pos;
        }
    }

    /**
     * Pads minutes and seconds to two digits: 125 gives "02:05"; minutes are not capped, so 6000
     * seconds gives "100:00".
     */
    private String formatDuration(int durationSec) {
        String minutes = durationSec / 60 + "";
        minutes = (minutes.length() == 1) ? "0" + minutes : minutes;
        String seconds = durationSec % 60 + "";
        seconds = (seconds.length() == 1) ? "0" + seconds : seconds;
        return minutes + ":" + seconds;
    }

    /**
     * isAdd chooses the follow-up after a successful download: hand the item to onMusicAdd, or
     * prepare the player from the local copy.
     */
    public void downloadAndPlay(final MusicNetBeanResponse.MusicBean selectedItem, final boolean isAdd) {
        AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
            LoadingDialog dialog;

            @Override
            protected void onPreExecute() {
                // The dialog exists only when a context was available.
                if (context != null) {
                    dialog = AppUtil.showProgressDialog(context, "正在下载完整音乐...");
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                dialog.setProgress(values[0]);
            }

            @Override
            protected Boolean doInBackground(String... params) {
                File musicFile = new File(AppConfig.rootDir + selectedItem.audio_path);
                // An existing local file counts as success without downloading; otherwise the
                // download's result is used, and its progress reaches the dialog through
                // publishProgress.
                boolean musicRet = musicFile.exists() ||
                        DownloadManager2.getInstance().download(selectedItem.audio_url, musicFile, null, 1,
                                new FileDownloader.ProgressListener() {
                                    @Override
                                    public void onProgress(int progress) {
                                        publishProgress(progress);
                                    }
                                });

                // krc lyrics are preferred over lrc and only one kind is fetched; neither download
                // affects the returned result.
                if (CollectionUtil.isNotEmpty(selectedItem.krc_url)) {
                    File krcFile = new File(AppConfig.rootDir + selectedItem.krc_path);
                    if (!krcFile.exists()) {
                        DownloadManager2.getInstance().download(selectedItem.krc_url, krcFile);
                    }
                } else if (CollectionUtil.isNotEmpty(selectedItem.lrc_url)) {
                    File lrcFile = new File(AppConfig.rootDir + selectedItem.lrc_path);
                    if (!lrcFile.exists()) {
                        DownloadManager2.getInstance().download(selectedItem.lrc_url, lrcFile);
                    }
                }

                return musicRet;
            }

            @Override
            protected void onPostExecute(Boolean ret) {
                AppUtil.safeDismiss(dialog);
                if (ret) {
                    if (isAdd) {
                        if (actionListener != null) {
                            actionListener.onMusicAdd(selectedItem);
                        }
                    } else {
                        // After a download, playback uses the local copy from the saved start.
                        player.prepare(AppConfig.rootDir + selectedItem.audio_path, selectedItem.start);
                    }
                } else {
                    // A failed track download only shows a toast, and the item is neither added
                    // nor prepared.
                    ToastUtil.showToast(context, "音乐下载失败");
                }
            }
        };
        task.execute();
    }
}
