/*
 * Plays back a recorded live session and replays its saved chat messages in step with the video.
 * loadLive fetches the Live record off the main thread, then showLive fills the header and starts
 * loadBarrages, and playback starts with the cover image. loadBarrages reads a cached or
 * downloaded JSON list of BarrageBean. Replay is a timer chain: scheduleNextBarrage posts message
 * 101, delayed by the gap to the next entry. The handler then calls dispatchBarrage, which shows
 * that entry and schedules the one after. The player callbacks onPlay, onPlayPause and onVideoEnd
 * steer the shared fields barrageIndex, playbackOffset, started, seeking and buffering, and the
 * chat list stops auto-scrolling while the user touches it.
 */
package cn.galvivo.modules.av.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BarrageBean;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.download.TemplateDownloader;
import cn.galvivo.modules.av.model.bean.ChatEntity;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.model.bean.IMMusicMsg;
import cn.galvivo.modules.av.model.bean.SystemMsgBean;
import cn.galvivo.modules.av.presenter.LiveMessagePresenter;
import cn.galvivo.modules.av.presenter.UserEnterAnimPresenter;
import cn.galvivo.modules.av.ui.chat.SystemMsgAdapter;
import cn.galvivo.modules.main.ui.views.ColorvPlayView;
import cn.galvivo.net.LiveApi;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.ScrollSpeedLinearLayoutManger;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.JsonFileUtils;
import cn.galvivo.util.LruCacheUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LivePlayBackActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, LiveMessagePresenter.MessageListener, SystemMsgAdapter.SystemMsgListener, ColorvPlayView.PlayCallback, ColorvPlayView.PlayStateListener {

    /**
     * Created lazily on the first ACTION_UP in onTouch, so removeCallbacks calls check it for null
     * first.
     */
    private Handler uiHandler;

    private LinearLayout videoBox;
    private ColorvPlayView playView;

    private String roomId;

    private ImageView anchorIcon;
    private TextView memberCountText;
    private ImageView closeButton;
    private ImageView shareButton;
    private ImageView playPauseIcon;
    private BaseRecyclerView<ChatEntity, SystemMsgAdapter.SystemMsgViewHolder> barrageList;
    private PercentRelativeLayout barrageContainer;

    private Live liveInfo;
    private TemplateDownloader downloader;

    /**
     * Index of the barrage last scheduled or dispatched; -1 means none yet, and
     * scheduleNextBarrage pre-increments it, so the first candidate is index 0.
     */
    private int barrageIndex = -1;
    private List<BarrageBean> barrages;
    /**
     * Built with the no-argument Handler constructor on the activity's thread, so dispatchBarrage
     * runs there; 101 is the only message code used for barrage timing, and onPlay and onDestroy
     * cancel by that code.
     */
    private Handler barrageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 101) {
                dispatchBarrage();
            }
        }
    };

    // Skips barrages already behind the playback time and delays the next one by its time gap.
    private void scheduleNextBarrage() {
        // Nothing is scheduled until the list has loaded and onPlay has set started, so whichever
        // of the two finishes second starts the chain.
        if (!EmptyCheckUtil.isEmptyCollection(barrages) && started) {
            // While paused for buffering or after the video ended, the index is not advanced;
            // onPlay restarts scheduling.
            if (seeking || buffering) {
                return;
            }
            ++barrageIndex;
            if (barrages.size() > barrageIndex) {
                BarrageBean next = barrages.get(barrageIndex);
                // Advances past null entries and entries whose MsgTime is earlier than
                // playbackOffset, returning with no timer if the end of the list is reached.
                while (next == null || next.MsgTime - playbackOffset < 0) {
                    ++barrageIndex;
                    if (next != null) {
                        dispatchBarrage();
                    }
                    if (barrages.size() <= barrageIndex) {
                        return;
                    }
                    next = barrages.get(barrageIndex);
                }
                // MsgTime and playbackOffset are compared in whole seconds, so the difference is
                // scaled to milliseconds; e.g. offset 100 and MsgTime 103 post the message 3000 ms
                // from now.
                barrageHandler.sendEmptyMessageDelayed(101, 1000 * (next.MsgTime - playbackOffset));
                // The offset moves to the scheduled entry's time so the next gap is measured from
                // it, not from the real player position.
                playbackOffset = next.MsgTime;
            }
        }
    }

    /**
     * Shows the barrage at barrageIndex, then always calls scheduleNextBarrage, which keeps the
     * timer chain going even when the entry is null or empty.
     */
    private void dispatchBarrage() {
        if (barrageIndex >= 0 && barrages.size() > barrageIndex) {
            BarrageBean barrage = barrages.get(barrageIndex);
            if (barrage != null) {
                List<BarrageBean.MsgBody> msgBody = barrage.MsgBody;
                if (EmptyCheckUtil.hasCollectionItems(msgBody)) {
                    for (int i = 0; i < msgBody.size(); i++) {
                        BarrageBean.MsgBody body = msgBody.get(i);
                        BarrageBean.MsgContent content = body.MsgContent;
                        if (content == null) {
                            continue;
                        }
                        // Plain text bodies go straight to the chat list; custom bodies carry a
                        // JSON string that LiveMessagePresenter parses and routes back through the
                        // MessageListener callbacks below.
                        if ("TIMTextElem".equals(body.MsgType) && EmptyCheckUtil.hasText(content.Text)) {
                            showTaggedMessage(null, content.Text, barrage.From_Account);
                        } else if ("TIMCustomElem".equals(body.MsgType) && content.Data != null) {
                            try {
                                JSONObject json = new JSONObject(content.Data);
                                barragePresenter.dispatchMessage(json, barrage.From_Account);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        // Runs even when barrageIndex is -1 or past the end, in which case nothing is shown and
        // only scheduling happens.
        scheduleNextBarrage();
    }

    private void loadBarrages() {
        // Without a barrage URL, barrages stays null and scheduleNextBarrage never posts anything.
        if (EmptyCheckUtil.isBlankText(liveInfo.json_barrage_url)) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            // Read here and handed to barrages on the main thread, so onPlay never sees the list
            // before playbackOffset is set for it.
            private List<BarrageBean> loaded;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The cache file is keyed by roomId, so a second viewing of the same room
                    // reads the local file instead of downloading.
                    String path = AppConfig.barrageDir + roomId + "_barrageFile";
                    File f = new File(path);
                    if (f.exists()) {
                        JSONArray json = JsonFileUtils.readArray(path);
                        if (json != null) {
                            Gson gson = new Gson();
                            loaded = gson.fromJson(json.toString(), new TypeToken<ArrayList<BarrageBean>>() {
                            }.getType());
                        }
                    } else {
                        String gzPath = path + ".gz";
                        // The download is written to the path with a .gz suffix, while parsing
                        // reads from path itself after downloadToPath returns true.
                        if (downloader.downloadToPath(liveInfo.json_barrage_url, gzPath)) {
                            JSONArray json = JsonFileUtils.readArray(path);
                            if (json != null) {
                                Gson gson = new Gson();
                                loaded = gson.fromJson(json.toString(), new TypeToken<ArrayList<BarrageBean>>() {
                                }.getType());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Any exception in doInBackground leaves loaded null, which lands in the else
                // branch and hides the barrage area.
                barrages = loaded;
                if (EmptyCheckUtil.hasCollectionItems(barrages)) {
                    barrageContainer.setVisibility(View.VISIBLE);
                    // MsgTime values are compared against start_at, so the offset starts at the
                    // session start rather than at zero.
                    playbackOffset = liveInfo.start_at;
                    scheduleNextBarrage();
                } else {
                    barrageContainer.setVisibility(View.GONE);
                }
            }
        }.execute();
    }


    /**
     * Opens the playback screen in the caller's task; roomId must be a decimal string because
     * loadLive parses it with Integer.parseInt.
     */
    public static void launch(Context context, String live_id) {
        launchMaybeNewTask(context, live_id, false);
    }

    /**
     * With pushNewTask true the intent goes through PushHelper.openInNewTask instead of a plain
     * startActivity.
     */
    public static void launchMaybeNewTask(Context context, String live_id, boolean pushNewTask) {
        Intent intent = new Intent(context, LivePlayBackActivity.class);
        intent.putExtra("roomId", live_id);
        if (pushNewTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }


    private MyLinearLayoutManager layoutManager;

    private UserEnterAnimPresenter systemMsgPresenter;
    private LiveMessagePresenter barragePresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_palyback);
        downloader = new TemplateDownloader();
        barragePresenter = new LiveMessagePresenter(this);
        // roomId is used both as the numeric live id for LiveApi and as the barrage cache file
        // prefix.
        roomId = getIntent().getStringExtra("roomId");
        initViews();
        // initViews must run first because loadLive's result writes to the header views and
        // playView.
        loadLive(roomId);
    }

    private void initViews() {
        anchorIcon = (ImageView) findViewById(R.id.iv_anchor_icon);
        closeButton = (ImageView) findViewById(R.id.iv_close_back_live);
        shareButton = (ImageView) findViewById(R.id.iv_back_live_share);
        playPauseIcon = (ImageView) findViewById(R.id.play_pause_icon);
        memberCountText = (TextView) findViewById(R.id.tv_live_member_count);
        videoBox = (LinearLayout) findViewById(R.id.ll_live_video_box);
        barrageContainer = (PercentRelativeLayout) findViewById(R.id.prl_container);
        playView = new ColorvPlayView(this);
        playView.setCallBack(this);
        playView.setColorvPlayViewStateListener(this);
        playView.setShowLandIcon(false);
        videoBox.addView(playView);
        closeButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        playPauseIcon.setOnClickListener(this);
        View userIcon = findViewById(R.id.user_into_box);
        ImageView bg1 = (ImageView) findViewById(R.id.user_into_bg1);
        ImageView bg2 = (ImageView) findViewById(R.id.user_into_bg2);
        TextView userInfo = (TextView) findViewById(R.id.tv_user_into);
        systemMsgPresenter = new UserEnterAnimPresenter(userIcon, bg1, bg2, userInfo);
        // The list's data is filled by appendEntry; the adapter is attached via setUnifyListener
        // and read back through getItemAdapter.
        barrageList = (BaseRecyclerView<ChatEntity, SystemMsgAdapter.SystemMsgViewHolder>) findViewById(R.id.brv_barrage_list);
        layoutManager = new ScrollSpeedLinearLayoutManger(this, LinearLayoutManager.VERTICAL, false);
        barrageList.setLayoutManager(layoutManager);
        layoutManager.setScrollSpeedEnabled(true);
        // The activity serves as both the adapter's context and its SystemMsgListener, which
        // receives onBarrageTouched and onMessageClicked.
        SystemMsgAdapter adapter = new SystemMsgAdapter(this, this);
        barrageList.setOnTouchListener(this);
        barrageList.setUnifyListener(adapter);
    }

    @Override
    protected void onResume() {
        // Keeps the screen on while the activity is in front; onVideoEnd clears the flag when
        // playback finishes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onResume();
        playView.resumePlayback();
    }

    private void loadLive(final String live_id) {
        new AsyncTask<Void, Void, Live>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Live doInBackground(Void... params) {
                // Runs on a background thread; a non-numeric live_id makes parseInt throw here.
                return LiveApi.getLiveInfo(Integer.parseInt(live_id));
            }

            @Override
            protected void onPostExecute(Live live) {
                super.onPostExecute(live);
                showLive(live);
                if (live != null) {
                    // A null result skips both the header and playback, and liveInfo stays null.
                    playView.playWithCover(live.getLogoPath(), live.getPlaybackURL());
                }
            }
        }.execute();
    }

    private void showLive(Live live) {
        // Returning here leaves liveInfo null, so the barrage file is never loaded.
        if (live == null) {
            return;
        }
        liveInfo = live;
        if (!TextUtils.isEmpty(live.getUserIcon())) {
            ImageLoader.loadImageAuto(this, live.getUserIcon(), R.mipmap.mine_unlogin, anchorIcon);
        }
        if (live.getMemberCount() != null) {
            // The count is shown with a fixed suffix character appended.
            memberCountText.setText(live.getMemberCount() + "人");
        }
        loadBarrages();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close_back_live:
                finish();
                break;
            case R.id.iv_back_live_share:
                openShare();
                break;
            case R.id.play_pause_icon:
                // The single icon toggles: it starts playback when not playing and pauses
                // otherwise.
                if (playView != null) {
                    if (!playView.isPlaying()) {
                        playView.startPlayback();
                    } else {
                        playView.pausePlayer();
                    }
                }
                break;
        }
    }

    private void openShare() {
        NewShareActivity.ShareParams params = new NewShareActivity.ShareParams(this, roomId, "live");
        params.share();
    }


    @Override
    protected void onPause() {
        super.onPause();
        playView.pausePlayer();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // onPause has already paused the player; onStop additionally calls pauseForHost.
        playView.pauseForHost();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playView.releasePlayer();
        systemMsgPresenter.release();
        barragePresenter.detachView();
        // Removes any pending barrage dispatch so dispatchBarrage does not run against this
        // activity after it is destroyed.
        barrageHandler.removeMessages(101);
    }

    @Override
    public void onMessageClicked(ChatEntity user) {
    }

    @Override
    public void onFullScreenChanged(boolean isFullScreen) {

    }

    @Override
    public void showJoinMessage(BarrageBean.FromAccount user, String text, SystemMsgBean systemMsgBean) {
        // A plain text join notice is wrapped as a single white text item so
        // UserEnterAnimPresenter always receives a SystemMsgBean.
        if (systemMsgBean == null) {
            systemMsgBean = new SystemMsgBean();
            systemMsgBean.list = new ArrayList<>();
            SystemMsgBean.SystemMsgItem item = new SystemMsgBean.SystemMsgItem();
            item.content = text;
            item.color = "#ffffff";
            item.kind = "text";
            systemMsgBean.list.add(item);
        }
        systemMsgPresenter.enqueue(systemMsgBean);
    }

    @Override
    public void showTaggedMessage(List<String> tags, String text, BarrageBean.FromAccount fromAccount) {
        // fromAccount must be non-null because its id and name are read directly.
        appendChatEntry(tags, fromAccount.id, text, fromAccount.name, null);
    }

    @Override
    public void onVideoStart() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onVideoEnd() {
        // Setting seeking makes scheduleNextBarrage return early, and the index and offset go back
        // to the start so a replay begins from the first barrage.
        seeking = true;
        barrageIndex = -1;
        playbackOffset = liveInfo.start_at;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBarrageTouched() {
        // Touching a barrage item pauses auto-scroll like ACTION_DOWN, but no resume task is
        // posted here.
        autoScrollEnabled = false;
        if (uiHandler != null) {
            uiHandler.removeCallbacks(resumeAutoScrollTask);
        }
    }

    @Override
    public void showGift(IMGiftMsg gift, BarrageBean.FromAccount fromAccount) {
        appendGiftEntry(gift);
    }

    @Override
    public void showHostNotice(String text) {
        if (EmptyCheckUtil.hasText(text)) {
            ChatEntity entity = new ChatEntity();
            entity.setType(1);
            entity.setSenderName(MyApplication.getResString(R.string.live_system_message));
            entity.setContent(text);
            if (barrageList == null || barrageList.getItemAdapter() == null) {
                return;
            }
            appendEntry(entity);
        }
    }

    @Override
    public void showSystemMessage(SystemMsgBean systemMsgBean) {
        if (systemMsgBean == null || !EmptyCheckUtil.hasCollectionItems(systemMsgBean.list)) {
            return;
        }
        ChatEntity entity = new ChatEntity();
        entity.systemMsgBean = systemMsgBean;
        if (barrageList.getItemAdapter() == null) {
            return;
        }
        appendEntry(entity);
    }

    @Override
    public void showMusicMessage(IMMusicMsg music, BarrageBean.FromAccount fromAccount) {
        if (music != null && EmptyCheckUtil.hasText(music.name)) {
            String text = MyApplication.getResString(R.string.want_listen_music).replace("{music}", music.name);
            // music.userInfo must be non-null; the text comes from a resource string with its
            // {music} placeholder replaced by the track name.
            appendChatEntry(music.userInfo.tags, music.userInfo.id, text, music.userInfo.name, music);
        }
    }

    /**
     * When false, appendEntry still adds entries to the data but skips refresh and scrolling until
     * resumeAutoScrollTask sets it back.
     */
    private boolean autoScrollEnabled = true;

    public void appendChatEntry(List<String> tags, String id, String text, String name, IMMusicMsg imMusicMsg) {
        if (EmptyCheckUtil.hasText(text)) {
            ChatEntity entity = new ChatEntity();
            entity.tags = tags;
            entity.setType(0);
            entity.setSenderName(name == null ? "" : name);
            entity.setContent(text);
            entity.identity = id;
            // The music object is attached to the entry only when CurLiveInfo.is_host is true.
            if (imMusicMsg != null && CurLiveInfo.is_host) {
                entity.imMusicMsg = imMusicMsg;
            }
            // Entries are dropped if the list or its adapter is not ready.
            if (barrageList == null || barrageList.getItemAdapter() == null) {
                return;
            }
            appendEntry(entity);
        }
    }

    public void appendGiftEntry(IMGiftMsg msg) {
        if (msg != null) {
            ChatEntity entity = new ChatEntity();
            entity.tags = msg.userInfo.tags;
            entity.setType(0);
            entity.setSenderName(msg.userInfo.name != null ? msg.userInfo.name : "");
            entity.identity = msg.userInfo.id;
            entity.setContent("送了" + msg.name + " ");
            if (!TextUtils.isEmpty(msg.icon)) {
                // A gift icon found in the in-memory bitmap cache is used directly; otherwise a
                // bundled placeholder drawable is shown.
                boolean notCached = LruCacheUtil.INSTANCE.getBitmapFromMemCache(msg.icon) == null;
                if (notCached) {
                    entity.drawable = MyApplication.getContext().getResources().getDrawable(R.drawable.live_gift_pic);
                } else {
                    entity.drawable = new BitmapDrawable(LruCacheUtil.INSTANCE.getBitmapFromMemCache(msg.icon));
                }
            }
            appendEntry(entity);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                autoScrollEnabled = false;
                if (uiHandler != null) {
                    uiHandler.removeCallbacks(resumeAutoScrollTask);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (uiHandler == null) {
                    uiHandler = new Handler();
                }
                // Auto-scroll comes back 5000 ms after the finger lifts; a new ACTION_DOWN in that
                // window cancels the pending task.
                uiHandler.postDelayed(resumeAutoScrollTask, 1000 * 5);
                break;
        }
        // Returning false lets the RecyclerView still handle the touch and scroll normally.
        return false;
    }

    private void appendEntry(ChatEntity entity) {
        if (entity != null) {
            // The entry is stored even while auto-scroll is paused, so paused entries appear with
            // the next refresh.
            barrageList.getData().add(entity);
        }
        if (entity != null && !autoScrollEnabled) {
            return;
        }
        // Keeps only the newer part of the list once it grows too long
        if (barrageList.getData().size() > 200) {
            // Trimming drops the oldest 100 entries; e.g. at 201 entries, positions 100 to 200 are
            // kept, leaving 101.
            barrageList.getItemAdapter().setItems(barrageList.getData().subList(100, barrageList.getData().size()));
        } else {
            barrageList.getItemAdapter().notifyDataSetChanged();
        }
        if (barrageList.getData().size() > 1) {
            if (barrageList.getData().size() > 2) {
                // Smooth scroll speed is disabled once more than two entries exist.
                layoutManager.setScrollSpeedEnabled(false);
            }
            // Scrolls to the data size, one past the last index.
            barrageList.scrollToPosition(barrageList.getData().size());
        }
    }

    /**
     * Posted by onTouch on ACTION_UP; only re-enables auto-scroll and does not refresh the list by
     * itself.
     */
    private Runnable resumeAutoScrollTask = new Runnable() {
        @Override
        public void run() {
            autoScrollEnabled = true;
        }
    };


    /**
     * onPlayPause sets buffering, so every resume after a pause takes the first branch. seeking is
     * cleared on all paths.
     */
    @Override
    public void onPlay() {
        if (buffering) {
            buffering = false;
            // The player time is in milliseconds, while barrage times are absolute seconds; e.g.
            // 45000 ms with start_at 1000 gives current 1045.
            int current = playView.getCurrentTime() / 1000 + liveInfo.start_at;
            if (current >= playbackOffset) {
                playbackOffset = current;
                barrageHandler.removeMessages(101);
                scheduleNextBarrage();
            } else {
                barrageList.getData().clear();
                barrageList.getItemAdapter().notifyDataSetChanged();
                barrageHandler.removeMessages(101);
                playbackOffset = current;
                barrageIndex = -1;
                scheduleNextBarrage();
            }
        } else if (seeking) {
            scheduleNextBarrage();
        } else {
            // The first onPlay with neither flag set is what allows scheduleNextBarrage to run at
            // all.
            started = true;
            scheduleNextBarrage();
        }
        seeking = false;
    }

    private boolean seeking;
    private boolean buffering;
    /**
     * Time in absolute seconds that barrage scheduling has reached, initialised from
     * liveInfo.start_at.
     */
    private int playbackOffset;
    /**
     * Stays false until the first normal onPlay; nothing resets it afterwards.
     */
    private boolean started;

    @Override
    public void onPlayPause() {
        // Only marks the pause; the already-posted barrage message is not cancelled until onPlay
        // runs.
        buffering = true;
    }

    @Override
    public void onUserClicked(String userInfo) {

    }

    @Override
    public void onCompactChanged(boolean compact) {

    }

    @Override
    public void onMoreClick() {
    }
}
