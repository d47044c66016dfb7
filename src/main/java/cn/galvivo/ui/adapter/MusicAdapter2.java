/*
 * Shows music tracks in a pull-to-refresh RecyclerView, lets the user preview one through a shared
 * MusicPlayer, and hands the chosen track to a listener. Tapping a row goes to the adapter's
 * onClick, which reads the row position from the view tag, makes that bean currentMusic, prepares
 * the player, and rebinds every row. bindItem then shows the player controls and add button only
 * on the current row and records that row as currentHolder. Playback progress is pushed in from
 * outside through updateProgress, which moves that row's 0–1000 seek bar and pauses once past the
 * clip end. Type 2 tracks go through downloadMusic before onAddMusic is called.
 */
package cn.galvivo.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.shoot.capture.MusicPlayer;
import cn.galvivo.server.handler.film.DownloadManager2;
import cn.galvivo.server.handler.film.FileDownloader;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;
import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicAdapter2 extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter implements View.OnClickListener {
    public List<MusicNetBeanResponse.MusicBean> musicList;
    private OnMusicActionListener listener;
    private Activity activity;
    /**
     * Player supplied by the constructor and shared with the caller; every preview, seek and pause
     * in this adapter goes through it.
     */
    protected MusicPlayer musicPlayer;
    /**
     * Selected track, compared by reference with list items in bindItem and onClick; null until
     * the first row tap.
     */
    protected MusicNetBeanResponse.MusicBean currentMusic;
    /**
     * Holder last bound for currentMusic; the play button, updateProgress and the play-icon
     * methods act on it.
     */
    protected MusicViewHolder currentHolder;
    private Dialog progressDialog;
    /**
     * Positions for which onNearEnd has already fired, so scrolling back and forth over the same
     * row asks for more data only once.
     */
    private Set<Integer> loadMorePositions = new HashSet<>();
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isCell) {
        bindItem((MusicViewHolder) holder, position, isCell);
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return createHolderFromView(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isCell) {
        return createHolderFromParent(parent, viewType, isCell);
    }

    /**
     * canAddMusic can veto the add button, onAddMusic receives the track to use, and onNearEnd
     * receives the item count at the time the trigger row is bound.
     */
    public interface OnMusicActionListener{
        public void onNearEnd(int position);
        public void onAddMusic(MusicNetBeanResponse.MusicBean musicBean);
        public boolean canAddMusic();
    }

    public class MusicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
        private View rootView;
        public TextView musicName;
        public TextView singerName;
        public ImageView addButton;
        public TextView musicDuration;
        public TextView totalDuration;
        public RelativeLayout playerContainer;
        public ImageView playButton;
        public ImageView tagIcon;
        public SeekBar playSeekBar;
        public View border;

        public void setPosition(int position){
            // Read back by the adapter's onClick to find which bean the tapped row shows; rootView
            // is only set when needFindView is true.
            rootView.setTag(R.id.tag_first, position);
        }

        /**
         * With needFindView false every view field stays null, and bindItem and setPosition
         * dereference them.
         */
        public MusicViewHolder(View itemView,boolean needFindView) {
            super(itemView);
            if(needFindView){
                rootView = itemView;
                musicName = (TextView) itemView.findViewById(R.id.tv_music_name);
                singerName = (TextView) itemView.findViewById(R.id.tv_singer_name);
                addButton = (ImageView) itemView.findViewById(R.id.iv_add_music);
                musicDuration = (TextView) itemView.findViewById(R.id.tv_music_duration);
                totalDuration = (TextView) itemView.findViewById(R.id.tv_music_duartion);
                playerContainer = (RelativeLayout) itemView.findViewById(R.id.rl_player_container);
                playButton = (ImageView) itemView.findViewById(R.id.iv_play);
                tagIcon = (ImageView) itemView.findViewById(R.id.iv_tag);
                playSeekBar = (SeekBar) itemView.findViewById(R.id.play_seekbar);
                playSeekBar.setOnSeekBarChangeListener(this);

                // A tap on the row body goes to the adapter-level onClick, while the play and add
                // buttons go to this holder's onClick.
                itemView.setOnClickListener(MusicAdapter2.this);
                addButton.setOnClickListener(this);
                playButton.setOnClickListener(this);
                border = itemView.findViewById(R.id.view_border);
            }
        }

        @Override
        public void onClick(View v) {
            // Acts on currentMusic and currentHolder, not on this holder's own bean; the add
            // button is only made visible on the current row in bindItem.
            switch (v.getId()){
                case R.id.iv_play:
                    // near the end of the track: restart from the clip start
                    if(currentHolder.playSeekBar.getProgress() >= 995){
                        // Progress uses the 0–1000 scale from bindItem, so 995 is the last half
                        // percent; for a 200-unit track that is from about 199 on.
                        musicPlayer.seekTo(currentMusic.start);
                    }else{
                        musicPlayer.togglePlayback();
                    }

                    // Button state mirrors the player after the seek or toggle.
                    v.setSelected(musicPlayer.isPlaying());
                    break;
                case R.id.iv_add_music:
                    // Without a listener, or when it refuses, nothing is downloaded or handed on.
                    if(listener == null || !listener.canAddMusic()){
                        return;
                    }
                    if(MusicAdapter2.this.currentMusic.type == 2){//下载音乐
                        // addToVideo true makes the download call onAddMusic only after the audio
                        // file is saved.
                        downloadMusic(currentMusic,true);
                    }else{
                        if(MusicAdapter2.this.listener != null){
                            MusicAdapter2.this.listener.onAddMusic(currentMusic);
                        }
                    }
                    break;
            }
        }


        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Playback is paused while the thumb is dragged and is not resumed here; release only
            // repositions.
            musicPlayer.pause();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            // Converts the 0–1000 thumb back to track units, multiplying first so integer division
            // keeps precision: progress 500 on a 180-unit track seeks to 90.
            musicPlayer.seekTo(progress * currentMusic.duration / 1000);
        }
    }

    public MusicAdapter2(Activity activity, MusicPlayer player){
        this.activity = activity;
        this.musicPlayer = player;
    }

    public void setListener(OnMusicActionListener listener){
        this.listener = listener;
    }

    /**
     * Clearing loadMorePositions lets the near-end trigger fire again for the new list.
     */
    public void setMusicList(List<MusicNetBeanResponse.MusicBean> beanList){
        this.musicList = beanList;
        loadMorePositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds into the same list object given to setMusicList and notifies only the new range,
     * starting at the old size; a null beanList is ignored.
     */
    public void appendMusicList(List<MusicNetBeanResponse.MusicBean> beanList){
        if(musicList == null){
            musicList = new ArrayList<>();
        }
        if(beanList != null){
            int startPos = musicList.size();
            musicList.addAll(beanList);
            notifyItemRangeInserted(startPos,beanList.size());
        }
    }

    public MusicViewHolder createHolderFromView(View view){
        return new MusicViewHolder(view,false);
    }

    public MusicViewHolder createHolderFromParent(ViewGroup parent, int viewType, boolean isCell){
        // isCell is passed as needFindView, so only cell rows look up their views.
        return new MusicViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_mv_music,parent,false),isCell);
    }

    public void bindItem(MusicViewHolder holder, int position, boolean isCell){
        MusicNetBeanResponse.MusicBean musicBean = musicList.get(position);
        holder.setPosition(position);
        // Every visibility is reset on bind because holders are reused for other positions.
        holder.playerContainer.setVisibility(View.GONE);
        holder.addButton.setVisibility(View.GONE);
        holder.musicName.setText(musicBean.name);
        // 1000 is the scale shared with onStopTrackingTouch and updateProgress.
        holder.playSeekBar.setMax(1000);
        if(CollectionUtil.isNotEmpty(musicBean.tag_url)){
            ImageLoader.loadImage(activity,musicBean.tag_url,0,holder.tagIcon);
        }
        holder.tagIcon.setVisibility(View.GONE);
        holder.singerName.setText(musicBean.artist);
        holder.musicDuration.setText(formatDuration(musicBean.duration));
        holder.totalDuration.setText(formatDuration(musicBean.duration));

        // Reference comparison: an equal-looking bean from a reloaded list does not count as
        // current.
        if(musicBean == currentMusic){
            currentHolder = holder;
            holder.playerContainer.setVisibility(View.VISIBLE);
            holder.addButton.setVisibility(View.VISIBLE);
            holder.musicDuration.setVisibility(View.GONE);
            // An end of 0 is treated as unset and replaced by the full duration, so updateProgress
            // pauses only after the whole track.
            if(currentMusic.end == 0){
                currentMusic.end = currentMusic.duration;
            }
        }else{
            holder.playerContainer.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.GONE);
            holder.musicDuration.setVisibility(View.VISIBLE);
        }
        // With 30 items, binding position 20 calls onNearEnd(30) once; lists shorter than ten
        // items never trigger it.
        if(position == getAdapterItemCount() - 10 && !loadMorePositions.contains(position)){
            loadMorePositions.add(position);
            if(listener != null){
                listener.onNearEnd(getAdapterItemCount());
            }
        }

    }

    @Override
    public int getAdapterItemCount() {
        // A null or empty list counts as zero items.
        return CollectionUtil.isNotEmpty(musicList) ? musicList.size() : 0;
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag(R.id.tag_first);
        // Views without an Integer tag, such as rows bound without setPosition, are ignored.
        if(tag == null || !(tag instanceof Integer)){
            return;
        }

        int position = (int) tag;
        // Guards against a tag left over from a longer list that was since replaced.
        if(position >= musicList.size()){
            return;
        }

        MusicNetBeanResponse.MusicBean musicBean = musicList.get(position);
        // Tapping the already selected row does nothing; playback is toggled only through the play
        // button.
        if(musicBean == currentMusic){
            return;
        }else{
            currentMusic = musicBean;
        }
        // Type 2 tracks play from a saved file under AppConfig.rootDir when present, otherwise
        // from audio_url behind a buffering dialog; other types pass audio_path to the player as
        // is.
        if(2 == currentMusic.type){
            File audioFile = new File(AppConfig.rootDir + currentMusic.audio_path);
            if(audioFile.exists()){
                musicPlayer.prepare(AppConfig.rootDir + currentMusic.audio_path,currentMusic.start);
            }else{
                showBufferingDialog();
                musicPlayer.prepare(currentMusic.audio_url,currentMusic.start);
            }
        }else{
            musicPlayer.prepare(currentMusic.audio_path,currentMusic.start);
        }
        // A full rebind is needed so the previous row hides its controls and the new row becomes
        // currentHolder.
        notifyDataSetChanged();
    }

    public void showBufferingDialog(){
        // The dialog is closed by dismissBufferingDialog, which this adapter does not call itself.
        progressDialog = AppUtil.showProgressDialog(activity,"正在缓冲...");
    }

    public void dismissBufferingDialog(){
        AppUtil.safeDismiss(progressDialog);
    }

    /**
     * Takes player time in thousandths of duration units: 45000 on a 180-unit track gives 45, so
     * the bar shows 250 of 1000.
     */
    public void updateProgress(float position){
        position = position / 1000;
        if(currentHolder != null){
            currentHolder.playSeekBar.setProgress((int)(position/currentMusic.duration*1000));
        }

        // Pausing past end keeps playback inside the selected clip.
        if(position > currentMusic.end){
            musicPlayer.pause();
        }
    }

    public void selectPlayIcon(){
        if(currentHolder != null){
            currentHolder.playButton.setSelected(true);
        }
    }

    public void deselectPlayIcon(boolean holdSeekProgress){
        if(currentHolder != null){
            currentHolder.playButton.setSelected(false);
        }
    }

    private String formatDuration(int duration){
        // Formats units as mm:ss with zero padding: 125 gives "02:05"; minutes are not capped, so
        // 6000 gives "100:00".
        String result = "" + duration / 60;
        if(result.length() == 1){
            result = "0" + result;
        }

        String second = "" + duration % 60;
        if(second.length() == 1){
            second = "0" + second;
        }
        result += ":" + second;
        return result;
    }

    /**
     * The parameter hides the currentMusic field, so the task keeps working on the bean passed in
     * even if the selection changes during the download.
     */
    public void downloadMusic(final MusicNetBeanResponse.MusicBean currentMusic, final boolean addToVideo){
        new AsyncTask<String,Integer,Boolean>(){
            LoadingDialog loadingDialog;
            @Override
            protected void onPreExecute() {
                // With no activity, no dialog is created and loadingDialog stays null.
                if(activity != null){
                    loadingDialog = AppUtil.showProgressDialog(activity, "正在下载完整音乐...");
                }
            }

            @Override
            protected void onPostExecute(Boolean downloadSuccess) {
                onDownloadDone(downloadSuccess);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                onDownloadProgress(values);
            }

            protected void onDownloadProgress(Integer... progress){
                loadingDialog.setProgress(progress[0]);
            }

            // Only the audio file decides the result; lyrics are fetched afterwards and their
            // outcome is not counted.
            protected Boolean downloadFiles(String... lrcUrlArr) {
                boolean downloadSuccess;
                File value = new File(AppConfig.rootDir + currentMusic.audio_path);
                // A file already on disk counts as success without downloading again.
                if (value.exists()) {
                    downloadSuccess = true;
                } else {
                    downloadSuccess = DownloadManager2.getInstance().download(currentMusic.audio_url, value, null, 1, new FileDownloader.ProgressListener(){
                        @Override
                        public void onProgress(int progress) {
                            // publishProgress hands each value to onProgressUpdate on the UI
                            // thread.
                            publishProgress(progress);
                        }
                    });
                }

                // krc lyrics take priority; lrc lyrics are fetched only when there is no krc URL.
                if(CollectionUtil.isNotEmpty(currentMusic.krc_url)){
                    File krcFile = new File(AppConfig.rootDir + currentMusic.krc_path);
                    if (!krcFile.exists()) {
                        DownloadManager2.getInstance().download(currentMusic.krc_url, krcFile);
                    }
                }else if (CollectionUtil.isNotEmpty(currentMusic.lrc_url)){
                    File lrcFile = new File(AppConfig.rootDir + currentMusic.lrc_path);
                    if (!lrcFile.exists()) {
                        DownloadManager2.getInstance().download(currentMusic.lrc_url, lrcFile);
                    }
                }
                return downloadSuccess;
            }

            @Override
            protected Boolean doInBackground(String... params) {
                // Runs off the UI thread; dialog and listener work waits for onPostExecute.
                return downloadFiles(params);
            }

            protected void onDownloadDone(Boolean downloadSuccess) {
                AppUtil.safeDismiss(loadingDialog);
                // addToVideo true hands the track to the listener; false prepares the player from
                // the saved file for preview.
                if (downloadSuccess) {
                    if(addToVideo){
                        if(listener != null){
                            listener.onAddMusic(currentMusic);
                        }
                    }else{
                        musicPlayer.prepare(AppConfig.rootDir + currentMusic.audio_path,currentMusic.start);
                    }
                } else {
                    ToastUtil.showToast(activity, "音乐下载失败");
                }
            }
        }.execute();
    }
}
