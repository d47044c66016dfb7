/*
 * Runs a live room screen: it stacks the video and overlay fragments, enters the room through
 * LiveHelper, and receives that helper's room and message callbacks, many of which it passes
 * straight to the overlay fragment. It also drives karaoke: a song is taken from local storage or
 * fetched, downloaded through DownloadManager2 by a polling thread that reports to musicHandler,
 * then mixed and played by MusicMixTask. The foreground flag and stopCount tie the room, beauty
 * filter, heartbeat and karaoke to pausing and resuming together. Leaving the room ends in
 * onFlagChanged, which finishes, switches rooms, opens a profile or restarts through a live_finish
 * intent, with shared room state kept in the static CurLiveInfo.
 */
package cn.galvivo.modules.av.ui.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseScreenOnActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.eventbus.LivePlayMusicEvent;
import cn.galvivo.bean.eventbus.LoginCancelEvent;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.av.callback.LiveMessageListener;
import cn.galvivo.modules.av.callback.LiveMusicListener;
import cn.galvivo.modules.av.media.AudioMixer;
import cn.galvivo.modules.av.media.DownloadManager2;
import cn.galvivo.modules.av.manager.EffectManager;
import cn.galvivo.modules.av.media.FaceBeautyRenderer;
import cn.galvivo.modules.av.model.bean.BeatAnimalBag;
import cn.galvivo.modules.av.model.bean.ColorBarrageIM;
import cn.galvivo.modules.av.model.bean.CommunicateMsg;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.EffectBeanItem;
import cn.galvivo.modules.av.model.bean.FreeGiftTipMsg;
import cn.galvivo.modules.av.model.bean.HeartBeatBean;
import cn.galvivo.modules.av.model.bean.IMFloatMsg;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.model.bean.IMMusicMsg;
import cn.galvivo.modules.av.model.bean.IMSuperGiftMsg;
import cn.galvivo.modules.av.model.bean.LiveBeautyBean;
import cn.galvivo.modules.av.model.bean.LiveEffectBean;
import cn.galvivo.modules.av.model.bean.LiveMusic;
import cn.galvivo.modules.av.model.bean.LiveMusicDownLoadInfo;
import cn.galvivo.modules.av.model.bean.LiveNotify;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.model.bean.ShowFollowDialogResp;
import cn.galvivo.modules.av.model.bean.SystemMsgBean;
import cn.galvivo.modules.av.model.dao.LiveMusicDao;
import cn.galvivo.modules.av.presenter.LiveHelper;
import cn.galvivo.modules.av.presenter.LiveMusicPresenter;
import cn.galvivo.modules.av.presenter.LiveOptionHandler;
import cn.galvivo.modules.av.presenter.MusicUpdatePresenter;
import cn.galvivo.modules.av.ui.dialog.LiveBeautyDialog;
import cn.galvivo.modules.av.ui.dialog.LiveFollowDialog;
import cn.galvivo.modules.av.ui.dialog.LiveGestureDialog;
import cn.galvivo.modules.av.ui.dialog.LiveLevelUpdateDialog;
import cn.galvivo.modules.av.ui.fragment.LiveAvFragment;
import cn.galvivo.modules.av.ui.fragment.LiveViewFragment;
import cn.galvivo.modules.av.ui.views.KaraokManagerView;
import cn.galvivo.modules.av.ui.views.LiveActivityView;
import cn.galvivo.modules.av.ui.views.LiveDrawerView;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.activity.MainActivity;
import cn.galvivo.net.LiveApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.PermissionDialogUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.event.ForegroundDetector;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;
import cn.galvivo.util.receiver.NetworkBroadcast;
import cn.galvivo.util.DebugLog;

import com.blankj.utilcode.util.PermissionUtils;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.core.ILiveRoomManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens in several roles: clicks and touches, AudioMixer completion in onComplete, LiveHelper
 * room events, beauty slider changes, the ResultCallback refresh, app foreground and background
 * changes, and network type changes.
 */
public class LiveNewActivity extends BaseScreenOnActivity implements View.OnClickListener,
        View.OnTouchListener, AudioMixer.CompletionListener, LiveMessageListener,
        LiveBeautyDialog.BeautyChangeListener, ResultCallback,
        ForegroundDetector.ForegroundListener, NetworkBroadcast.NetworkListener {
    private LiveViewFragment liveViewFragment;

    /**
     * Copied from CurLiveInfo.is_host in initPresenter and again in onNewIntent; onFlagChanged and
     * the close button branch on this copy rather than on the static.
     */
    private boolean isHost;
    /**
     * Main-thread handler that AudioDataCallback messages with 103 for every mixed frame; each
     * message moves the lyric display to the mixer's current position. It also runs the posted
     * ErrorToastTask.
     */
    Handler karaokHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 103) {
                if (karaokManagerView == null || karaokManagerView.getKaraokManager() == null) {
                    return;
                }
                karaokManagerView.setLyricTime(karaokManagerView.getKaraokManager().getPosition());
            }
        }
    };
    /**
     * Receives download states from processDownload's worker thread: what is the state (-1 failed,
     * 1 started, 2 progress in arg1, 3 complete, 4 waiting) and obj the LiveMusic. Messages for
     * any song but currentSongId are dropped, so a download started for an earlier song does not
     * touch the panel.
     */
    private Handler musicHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                return;
            }
            if (msg.obj instanceof LiveMusic) {
                LiveMusic music = (LiveMusic) msg.obj;
                if (!music.getSong_id().equals(currentSongId)) {
                    return;
                }
                int progress = msg.arg1;
                switch (msg.what) {
                    case -1:
                        if (karaokManagerView != null) {
                            // Error, progress and wait updates all split on volumeShown &&
                            // fullMode, the same split downloadMusic uses.
                            if (karaokManagerView.volumeShown && karaokManagerView.fullMode) {
                                karaokManagerView.showDownloadError(buildDownloadFailText(music.getSong_id()));
                            } else {
                                karaokManagerView.updateErrorText(buildDownloadFailText(music.getSong_id()));
                            }
                            DebugLog.debugTagged("downLoadfail", "  fail " + music.getName() + "_" + music.getSong_id());
                        }
                        break;
                    case 1:
                        if (karaokManagerView != null) {
                            showKaraokView();
                            if (karaokManagerView.volumeShown) {
                                karaokManagerView.updateProgress(0);
                            } else {
                                karaokManagerView.forceProgress(0);
                            }
                            DebugLog.debugTagged("downLoadstart", "  0 " + music.getName() + "_" + music.getSong_id());
                        }
                        break;
                    case 2:
                        if (karaokManagerView != null) {
                            if (karaokManagerView.volumeShown && karaokManagerView.fullMode) {
                                karaokManagerView.updateProgress(progress);
                            } else {
                                karaokManagerView.forceProgress(progress);
                            }
                            DebugLog.debugTagged("downLoading", "  " + progress + " " + music.getName() + "_" + music.getSong_id());
                        }
                        break;
                    case 3:
                        // Plays only if the karaoke view is still visible, so a panel hidden
                        // during the download does not start playback when it completes.
                        if (karaokManagerView != null && karaokManagerView.getVisibility() == View.VISIBLE) {
                            showKaraokView();
                            playKaraoke(music);
                        }
                        DebugLog.debugTagged("downLoadcomplete", "  complete " + music.getName() + "_" + music.getSong_id());
                        break;
                    case 4:
                        if (karaokManagerView != null) {
                            if (karaokManagerView.volumeShown && karaokManagerView.fullMode) {
                                karaokManagerView.showWaitView();
                            }
                            DebugLog.debugTagged("downLoadwait", "    wait " + music.getName() + "_" + music.getSong_id());
                        }
                        break;
                }
            }
        }
    };

    private MessageDialog inviteDialog;
    private MessageDialog notWifiDialog;
    private AudioManager am;
    /**
     * Set once the no-headset toast has shown, so playKaraoke shows it at most once per activity.
     */
    private boolean wireToast;
    private Dialog quitProgressDialog;
    private MusicUpdatePresenter musicUpdatePresenter;
    /**
     * Package-private because MusicMixTask, SetLyricsTask and ErrorToastTask reach into it;
     * created hidden in initViews for hosts, or on first use in playKaraoke.
     */
    KaraokManagerView karaokManagerView;
    private AnimationDrawable anim;
    private View av_wait_view;
    private LiveAvFragment avFragment;
    /**
     * Container layout that karaokManagerView is added to.
     */
    private RelativeLayout karaokManageView;
    private ImageView live_off_btn;
    private View free_gift_pop_box;
    private TextView free_gift_pop_title;
    private TextView free_gift_pop_desc;
    private TextView free_gift_pop_btn;

    /**
     * Non-null only while the heartbeat runs; startHeartBeat treats null as not running, and the
     * heartbeat's exit runnable checks it to skip exiting after stopHeartBeat.
     */
    private Timer mHeartBeatTimer;

    /**
     * Package-private for AudioDataCallback, which mixes only while it is true. It starts false,
     * so the first onResume runs the full resume path.
     */
    boolean foreground;
    /**
     * Last song requested through playMusic or downloadMusic; musicHandler ignores states for any
     * other song.
     */
    private String currentSongId;
    private LiveHelper livePresenter;
    /**
     * Guards the live_finish handling in onCreate and onNewIntent so LiveFinishActivity is started
     * once.
     */
    private boolean canExit;
    private View av_place_holder_view;
    public FaceBeautyRenderer beautyFilter;
    /**
     * Set when a viewer sees the host leave; onFlagChanged then restarts instead of finishing.
     */
    private boolean hostClear;
    /**
     * Pending follow-dialog request, kept so onDestroy can cancel it.
     */
    private Call<BaseResponse<ShowFollowDialogResp>> killRoomResponse;
    private LiveLevelUpdateDialog liveLevelUpdateDialog;
    private RelativeLayout drawer_container;
    private LiveDrawerView liveDrawerView;
    private DrawerLayout drawerLayout;
    /**
     * Set when onFlagChanged starts another room; the next onNewIntent then calls enterRoom
     * instead of switchRoom and clears it.
     */
    private boolean giveOut;

    /**
     * Static count of onStop calls to ignore; onCreate resets it to 0, each onStop with a positive
     * count decrements it instead of pausing, and a negative count is reset to 0.
     */
    public static int stopCount;
    private boolean isReceiverRegistered = false;

    /**
     * Registered only between onResume and onStop; an ON_FORCE_LINE broadcast sets forceLineExit
     * and calls exitLive(false), and onFlagChanged then sends the user to MainActivity.
     */
    private BroadcastReceiver forceLineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ON_FORCE_LINE") && livePresenter != null) {
                forceLineExit = true;
                livePresenter.exitLive(false);
            }
        }
    };


    public void openDrawer() {
        drawerLayout.openDrawer(drawer_container);
    }

    /**
     * Cancels and hides the pending gift popup, then stores this room in toRoomId so the
     * room-switch branch of onFlagChanged can reopen it after login; a cancelled login clears it
     * again.
     */
    public void gotoLogin() {
        if (popupHandler != null) {
            popupHandler.removeCallbacks(popupRunnable);
        }
        free_gift_pop_box.setVisibility(View.GONE);
        CurLiveInfo.toRoomId = CurLiveInfo.room_id;
        RegisterAndLoginActivity.start10(this, false, false);
    }

    /**
     * After login, leaves the room so it can be rejoined through the toRoomId stored by gotoLogin.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loginEvent(LoginEvent event) {

        if (livePresenter != null) {
            livePresenter.exitLive(true);
        }
    }

    /**
     * Clears the room stored by gotoLogin so the next exit does not switch rooms.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loginEvent(LoginCancelEvent event) {
        CurLiveInfo.toRoomId = 0;
    }


    /**
     * Does nothing when no karaoke view exists; otherwise makes it visible and expands it if it is
     * not in full mode.
     */
    private void showKaraokView() {
        if (karaokManagerView == null) {
            return;
        }
        if (karaokManagerView.getVisibility() == View.GONE) {
            karaokManagerView.setVisibility(View.VISIBLE);
        }
        if (!karaokManagerView.fullMode) {
            karaokManagerView.animateExpand();
        }
    }

    /**
     * 播放歌曲
     *
     * @param liveMusic
     */
    public void playKaraoke(final LiveMusic liveMusic) {
        // The headset check runs only until the toast has been shown once; the AudioManager is
        // fetched on first use.
        if (!wireToast) {
            if (am == null) {
                am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            if (!am.isWiredHeadsetOn()) {
                wireToast = true;
                ToastUtil.showToast(this, MyApplication.getResString(R.string.connect_wire));
            }
        }
        // An existing view is expanded and mixing starts at once; otherwise a new view is added
        // and mixing is posted to it, so it runs after the view is attached.
        if (karaokManagerView != null) {
            karaokManagerView.setVisibility(View.VISIBLE);

            if (!karaokManagerView.fullMode) {
                karaokManagerView.animateExpand();
            }
            karaokManagerView.showLyricPanel();
            mixAndPlay(liveMusic.getSong_id(),
                    liveMusic.getOrigin_path(),
                    liveMusic.getAccompany_path(),
                    liveMusic.getLyric_path());
        } else {
            karaokManagerView = new KaraokManagerView(this);
            karaokManageView.addView(karaokManagerView);
            // The params are non-null after addView and are RelativeLayout.LayoutParams because
            // the parent is a RelativeLayout.
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) karaokManagerView.getLayoutParams();
            param.topMargin = (int) getResources().getDimension(R.dimen.karaoke_margin_top);
            karaokManagerView.setLayoutParams(param);
            karaokManagerView.post(new Runnable() {
                @Override
                public void run() {
                    karaokManagerView.showLyricPanel();
                    mixAndPlay(liveMusic.getSong_id(),
                            liveMusic.getOrigin_path(),
                            liveMusic.getAccompany_path(),
                            liveMusic.getLyric_path());
                }
            });
        }
    }

    /**
     * All four values must be non-empty; otherwise nothing plays and no error is shown.
     */
    private void mixAndPlay(String songId, String originPath, String accompanyPath, String lyricPath) {
        if (EmptyCheckUtil.hasText(originPath)
                && EmptyCheckUtil.hasText(accompanyPath)
                && EmptyCheckUtil.hasText(songId)
                && EmptyCheckUtil.hasText(lyricPath)) {
            MusicMixTask task = new MusicMixTask(this, songId, lyricPath, originPath, accompanyPath);
            task.execute();
        }
    }

    /**
     * Called from MusicMixTask's worker thread; it expects karaokManagerView to exist and suspends
     * whichever mixer is installed.
     */
    final void pauseAccompaniment() {
        if (karaokManagerView.getKaraokManager() != null) {
            karaokManagerView.getKaraokManager().suspend();
        }
    }

    /**
     * Reports the song for the current room; both the response and any failure are ignored.
     */
    final void reportPlayingSong(final String songId) {
        Call<ResponseBody> result = RetrofitManager.getInstance().getApi()
                .sendPlayingSong(CurLiveInfo.getRoomIdString(), songId);
        result.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Releases the installed mixer and clears the lyrics; called on the main thread and from
     * MusicMixTask's worker thread.
     */
    final void stopMusic() {
        if (karaokManagerView != null
                && karaokManagerView.getKaraokManager() != null) {
            DebugLog.debugTagged("play_music", "   karaokmanager   stop");
            karaokManagerView.getKaraokManager().release();
            karaokManagerView.clearLyrics();
        }
    }

    /**
     * Created on first use in onMusicChanged, so gotoLogin checks it for null before cancelling
     * the popup.
     */
    private Handler popupHandler;
    /**
     * Skips the popup once livePresenter is null, which onDestroy sets.
     */
    private Runnable popupRunnable = new Runnable() {
        @Override
        public void run() {
            if (livePresenter != null) {
                showGiftPopup();
            }
        }
    };

    /**
     * Handshake between the SDK's preprocess thread and the GL thread in onMusicChanged: cleared
     * before the filter work is queued, set after it has run.
     */
    private boolean isReady;

    /**
     * A live_finish launch goes straight to LiveFinishActivity without building any views or
     * joining a room.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //带结束标记启动时直接跳入结束页面
        if (getIntent().getBooleanExtra("live_finish", false)) {
            if (!canExit) {
                canExit = true;
                LiveFinishActivity.start(this);
                LogController.logVerbose(LogModule.LIVE, "singTask仍然回调onCreate");
                finish();
            }
            return;
        }
        stopCount = 0;
        setContentView(R.layout.activity_live_new);
        // Order matters: the views and karaoke panel must exist before room events arrive, and
        // loadBeautyConfig writes into livePresenter.effectManager, so initPresenter must run
        // before it.
        initViews();
        initPresenter();
        loadBeautyConfig();
        EventBus.getDefault().register(this);
        ForegroundDetector.getInstance().addListener(this);
    }

    /**
     * Creates the beauty filter shared with the presenter's EffectManager, applies the cached
     * curLiveBeauty, then applies it again after the server list has replaced it through
     * resetLiveBeautys; a failed request keeps the cached values.
     */
    private void loadBeautyConfig() {
        List<LiveBeautyBean.LiveBeauty> cachedBeauty = LiveBeautyBean.liveBeautys;
        beautyFilter = new FaceBeautyRenderer(this);
        livePresenter.effectManager = new EffectManager(beautyFilter);
        Call<BaseResponse<LiveBeautyBean>> call = RetrofitManager.getInstance().getApi().getLiveBeauty();
        call.enqueue(new Callback<BaseResponse<LiveBeautyBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveBeautyBean>> call, Response<BaseResponse<LiveBeautyBean>> response) {
                if (response == null || response.body() == null || response.body().data == null) return;
                LiveBeautyBean body = response.body().data;
                LiveBeautyBean.resetLiveBeautys(body.list, body.live_beauty);
                onLevelSelected(LiveBeautyBean.curLiveBeauty);
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveBeautyBean>> call, Throwable t) {
            }
        });
        // Applied at once with the cached values, so the filter is set up before the server reply.
        onLevelSelected(LiveBeautyBean.curLiveBeauty);
    }

    /**
     * Room id as a string for the resume statistics; on a JSON error the object is returned
     * without it.
     */
    @Override
    protected JSONObject getResumeStatData() {
        JSONObject data = new JSONObject();
        try {
            data.put("room_id", "" + CurLiveInfo.room_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * live_finish is handled as in onCreate and shares its canExit guard.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("live_finish", false)) {
            if (!canExit) {
                canExit = true;
                LogController.logVerbose(LogModule.LIVE, "singTask回调onNewIntent");
                LiveFinishActivity.start(this);
                finish();
            }
            return;
        }
        // Only a plain viewer, not on video or audio chat, reloads the room here. giveOut marks a
        // room switch started in onFlagChanged, which needs a fresh enterRoom. Otherwise
        // switchRoom is used.
        if (!CurLiveInfo.is_host && !CurLiveInfo.onVideoChat && !CurLiveInfo.onAudioChat) {
            isHost = CurLiveInfo.is_host;
            if (livePresenter != null) {
                // Resets the overlay panel and AV fragment before the presenter joins the next
                // room.
                liveViewFragment.setPanelOpen(true);
                avFragment.handleLiveEnd(true);
                if (giveOut) {
                    livePresenter.enterRoom();
                    giveOut = false;
                } else {
                    livePresenter.switchRoom();
                }
            }
        }
    }

    /**
     * Pauses only on the move out of the foreground with no skipped stops pending; onBackground
     * also calls this, and the foreground flag keeps the pause from running twice.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (stopCount < 0) {
            stopCount = 0;
        }
        if (stopCount == 0 && foreground) {
            DebugLog.debug("切后台,暂停上下行");
            unregisterForceLineReceiver();
            // SDK pause, filter pause and the host's group command 4 apply only after the room has
            // been joined; the heartbeat and karaoke are paused in either case.
            if (roomJoined) {
                if (beautyFilter != null) {
                    beautyFilter.onPause();
                }
                ILiveRoomManager.getInstance().onPause();
                //如果是主播
                if (CurLiveInfo.is_host) {
                    livePresenter.sendGroupCmd(4,
                            MyApplication.getResString(R.string.live_host_leave));
                }
            }
            stopHeartBeat();
            pauseKaraoke();
            foreground = false;
        } else if (stopCount > 0) {
            stopCount--;
        }
    }

    /**
     * Mirror of onStop that runs once per return to the foreground, since foreground is set before
     * the work; onForeground also calls it. The receiver registered here is unregistered in
     * onStop.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!foreground) {
            DebugLog.debug("切前台，开始上下行");
            foreground = true;
            resumeKaraoke();
            registerForceLineReceiver();
            if (roomJoined) {
                ILiveRoomManager.getInstance().onResume();
                if (beautyFilter != null) {
                    beautyFilter.onResume();
                }
                //如果是主播
                if (CurLiveInfo.is_host) {
                    livePresenter.sendGroupCmd(5,
                            MyApplication.getResString(R.string.live_host_back));
                }
            }
        }
    }

    /**
     * Foreground changes from ForegroundDetector reuse the lifecycle methods, whose foreground
     * flag check turns a repeated call into a no-op.
     */
    @Override
    public void onForeground() {
        onResume();
    }

    @Override
    public void onBackground() {
        onStop();
    }

    private void resumeKaraoke() {
        if (karaokManagerView == null) {
            return;
        }
        if (karaokManagerView.getKaraokManager() != null) {
            //还是继续播放吧
            karaokManagerView.getKaraokManager().resume();
        }
    }

    private void pauseKaraoke() {
        if (karaokManagerView == null) {
            return;
        }
        if (karaokManagerView.getKaraokManager() != null) {
            karaokManagerView.getKaraokManager().pause();
        }
    }

    /**
     * 播放指定音乐
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void playMusicEvent(LivePlayMusicEvent event) {
        // Plays the LiveMusic carried by the event with its stored paths; an event without music
        // is ignored.
        if (event.liveMusic != null) {//播放这个歌曲
            playKaraoke(event.liveMusic);
        }
    }

    private void initViews() {
        avFragment = new LiveAvFragment();
        liveViewFragment = new LiveViewFragment();
        // Both fragments go into av_container in this order; commit is asynchronous, so their
        // views do not exist yet when this method returns.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.av_container, avFragment);
        transaction.add(R.id.av_container, liveViewFragment);
        transaction.commit();
        live_off_btn = (ImageView) findViewById(R.id.live_off);
        karaokManageView = (RelativeLayout) findViewById(R.id.rl_karaok_manage);
        // Only hosts get the karaoke panel here, created hidden; for viewers the container is
        // hidden and playKaraoke creates the view later if needed.
        if (CurLiveInfo.is_host) {
            karaokManageView.setVisibility(View.VISIBLE);
            karaokManagerView = new KaraokManagerView(this);
            karaokManageView.addView(karaokManagerView);
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) karaokManagerView.getLayoutParams();
            param.topMargin = (int) getResources().getDimension(R.dimen.karaoke_margin_top);
            karaokManagerView.setLayoutParams(param);
            karaokManagerView.setVisibility(View.GONE);
        } else {
            karaokManageView.setVisibility(View.GONE);
        }
        live_off_btn.setOnClickListener(this);

        // Loading animation that runs until hideWaitView.
        av_wait_view = findViewById(R.id.wait_view);
        ImageView av_wait_image = (ImageView) findViewById(R.id.wait_image);
        anim = (AnimationDrawable) av_wait_image.getBackground();
        av_wait_view.setVisibility(View.VISIBLE);
        anim.start();

        // Three small slots with two peakDist gaps fill peakHeight, and smallWidth serves as each
        // slot's height: peakHeight 1000 and peakDist 20 give (1000 - 40) / 3 = 320, so the
        // placeholder is 320 * 3 / 4 = 240 wide and 320 * 3 + 40 = 1000 tall.
        int peakDist =
                getResources().getDimensionPixelSize(R.dimen.small_area_marginbetween);
        int peakHeight =
                MyApplication.getScreenRect().height()
                        - getResources().getDimensionPixelSize(R.dimen.live_av_sub_margin_top)
                        - getResources().getDimensionPixelSize(R.dimen.live_av_sub_margin_bottom);

        int smallWidth = (int) ((peakHeight - 2 * peakDist) / 3.0);
        av_place_holder_view = findViewById(R.id.place_holder_view);
        ViewGroup.LayoutParams lp = av_place_holder_view.getLayoutParams();
        lp.width = (int) (smallWidth * 3f / 4);
        lp.height = smallWidth * 3 + peakDist * 2;
        av_place_holder_view.setLayoutParams(lp);
        // Touches on the placeholder reach onTouch, which passes the touch-down point to the AV
        // fragment.
        av_place_holder_view.setOnTouchListener(this);

        free_gift_pop_box = findViewById(R.id.free_gift_pop_box);
        free_gift_pop_box.setOnClickListener(this);
        free_gift_pop_title = (TextView) findViewById(R.id.free_gift_pop_title);
        free_gift_pop_desc = (TextView) findViewById(R.id.free_gift_pop_desc);
        free_gift_pop_btn = (TextView) findViewById(R.id.free_gift_pop_btn);
        //侧边抽屉
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer_container = (RelativeLayout) findViewById(R.id.rl_drawer_container);
        liveDrawerView = (LiveDrawerView) findViewById(R.id.live_drawer_view);
        // Only onDrawerOpened does work: it loads the task info for the current room every time
        // the drawer opens.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (liveDrawerView != null) {
                    liveDrawerView.loadTaskInfo(CurLiveInfo.room_id);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        });
    }

    /**
     * Viewers on mobile data must confirm in the not-Wi-Fi dialog before entering; hosts and
     * viewers on other networks enter at once. Later network changes arrive in onNetworkChanged.
     */
    private void initPresenter() {
        isHost = CurLiveInfo.is_host;
        livePresenter = new LiveHelper(this, this, LogModule.LIVE);
        networkReceiver.setListener(this);
        if (!isHost && NetworkUtils.isMobile()) {
            showNotWifiDialog();
        } else {
            livePresenter.enterRoom();
        }
    }

    /**
     * Stops current playback first. A song already stored locally goes through
     * MusicUpdatePresenter's version check, whose listener either downloads it again or plays the
     * local copy; an unknown song is downloaded.
     */
    public void playMusic(String songId) {
        if (songId == null) {
            return;
        }
        currentSongId = songId;
        stopMusic();
        LiveMusic music = LiveMusicPresenter.findReadyMusic(songId);
        if (music != null) {
            //如果该歌曲已有,查看其版本号
            if (musicUpdatePresenter == null) {
                musicUpdatePresenter = new MusicUpdatePresenter(this,
                        new LiveMusicListener() {
                            @Override
                            public void onMusicAdded(LiveMusic music) {
                                //重新下载这首歌
                                downloadMusic(songId);
                            }

                            @Override
                            public void onMusicRemoved(LiveMusic music) {
                                playKaraoke(music);
                            }
                        });
            }
            musicUpdatePresenter.checkMusicUpdate(music);
        } else {//如果该歌曲不存在,重新下载这首歌
            downloadMusic(songId);
        }
    }

    /**
     * Returns early while the song is downloading or when requeueFirst reports true; otherwise it
     * shows progress 0 or the wait view, fetches the three file descriptions and starts a new task
     * with its polling thread.
     */
    public void downloadMusic(final String songId) {
        if (songId == null) {
            return;
        }
        currentSongId = songId;
        stopMusic();
        DebugLog.debugTagged("play_music", "   downloadMusic  stop");
        if (DownloadManager2.getInstance().isDownloading(songId)) {
            return;
        }
        if (DownloadManager2.getInstance().requeueFirst(songId)) {
            return;
        }
        showKaraokView();

        // When downloadingTasks already holds maxConcurrent entries, the wait view is shown
        // instead of progress 0.
        if (DownloadManager2.getInstance().downloadingTasks.size()
                >= DownloadManager2.maxConcurrent) {
            //队列已满,显示等待界面
            if (karaokManagerView != null) {
                if (karaokManagerView.volumeShown && karaokManagerView.fullMode) {
                    karaokManagerView.showWaitView();
                }
                DebugLog.debugTagged("downLoadwait", "  wait");
            }
        } else {
            if (karaokManagerView != null) {
                if (karaokManagerView.volumeShown && karaokManagerView.fullMode) {
                    karaokManagerView.updateProgress(0);
                } else {
                    karaokManagerView.forceProgress(0);
                }
                DebugLog.debugTagged("downLoadstart", "  0");//开始下载,进度0
            }
        }
        Call<LiveMusicDownLoadInfo> call = RetrofitManager.getInstance().getApi().getMusicDownloadInfo(songId);
        call.enqueue(new Callback<LiveMusicDownLoadInfo>() {
            @Override
            public void onResponse(Call<LiveMusicDownLoadInfo> call, Response<LiveMusicDownLoadInfo> response) {
                // A null body is treated as a failure and shows the retry text; origin, accompany
                // and lyric are used without null checks, so the response must contain all three.
                LiveMusicDownLoadInfo downInfo = response.body();
                if (downInfo != null) {
                    LiveMusic music = new LiveMusic();
                    music.setSong_id(songId);
                    music.setName(downInfo.name);
                    music.setArtist(downInfo.artist);
                    music.setDuration(downInfo.duration);

                    LiveMusicDownLoadInfo.MusicDownloadInfo musicInfo = downInfo.origin;
                    music.setOrigin_md5(musicInfo.md5);
                    music.setOrigin_url(musicInfo.url);
                    music.setOrigin_size(musicInfo.size);

                    LiveMusicDownLoadInfo.MusicDownloadInfo accompanyInfo = downInfo.accompany;
                    music.setAccompany_md5(accompanyInfo.md5);
                    music.setAccompany_size(accompanyInfo.size);
                    music.setAccompany_url(accompanyInfo.url);

                    LiveMusicDownLoadInfo.MusicDownloadInfo lyricInfo = downInfo.lyric;
                    music.setLyric_md5(lyricInfo.md5);
                    music.setLyric_url(lyricInfo.url);
                    music.setLyric_size(lyricInfo.size);

                    // Sum of the three part sizes, e.g. 4,000,000 + 3,500,000 + 2,000 = 7,502,000,
                    // passed to the DownloadTask constructor.
                    int totalSize = music.getOrigin_size() + music.getAccompany_size() + music.getLyric_size();

                    // Each part gets a type so processDownload can map each downloaded path back
                    // to origin, accompaniment or lyric.
                    List<LiveMusicDownLoadInfo.MusicDownloadInfo> downloadInfo = new ArrayList<>();
                    downInfo.origin.type = "origin";
                    downloadInfo.add(downInfo.origin);
                    downInfo.accompany.type = "accompany";
                    downloadInfo.add(downInfo.accompany);
                    downInfo.lyric.type = "lyric";
                    downloadInfo.add(downInfo.lyric);

                    DownloadManager2.DownloadTask downloadTask = new DownloadManager2.DownloadTask(music.getSong_id(),
                            music.getName(), downloadInfo, totalSize);
                    // The task is handed to DownloadManager2 and a polling thread follows its
                    // state; progress reaches the UI from that thread, not from this callback.
                    DownloadManager2.getInstance().downloadOrQueue(downloadTask, true, true);
                    startDownloadThread(downloadTask, music);
                } else {
                    if (karaokManagerView != null) {
                        if (karaokManagerView.volumeShown && karaokManagerView.fullMode) {
                            karaokManagerView.showDownloadError(buildDownloadFailText(songId));
                        } else {
                            karaokManagerView.updateErrorText(buildDownloadFailText(songId));
                        }
                        DebugLog.debugTagged("downLoadfail", "  fail");
                    }
                }
            }

            @Override
            public void onFailure(Call<LiveMusicDownLoadInfo> call, Throwable t) {
                if (karaokManagerView != null) {
                    if (karaokManagerView.volumeShown && karaokManagerView.fullMode) {
                        karaokManagerView.showDownloadError(buildDownloadFailText(songId));
                    } else {
                        karaokManagerView.updateErrorText(buildDownloadFailText(songId));
                    }
                    DebugLog.debugTagged("downLoadfail", "  fail");
                }
            }
        });
    }

    /**
     * The first 6 characters get the muted color, and the rest becomes a link that retries the
     * download. The resource string must be at least 6 characters long or setSpan throws.
     */
    private SpannableString buildDownloadFailText(final String songId) {
        // The retry link calls downloadMusic with the same id, which makes it currentSongId again
        // and starts over.
        final SpannableString string = new SpannableString(MyApplication.getResString(R.string.download_fail));
        string.setSpan(new ForegroundColorSpan(Color.parseColor("#b3ffffff")), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#fbca74"));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                downloadMusic(songId);
            }
        }, 6, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * One plain thread per download, alive until the task reaches state 3 or -1.
     */
    private void startDownloadThread(final DownloadManager2.DownloadTask task, final LiveMusic music) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                processDownload(task, music);
            }
        });
        t.start();
    }

    /**
     * Polls task.state every 200 ms and forwards it to musicHandler; states 1, 2 and 4 are sent
     * again on every poll, other values only sleep, 3 stores the paths and returns, and -1 ends
     * the loop with a failure message. A task that never reaches 3 or -1 keeps the thread polling.
     */
    private void processDownload(DownloadManager2.DownloadTask task, LiveMusic music) {
        while (true) {
            int state = task.state;
            if (state == -1) {
                break;
            }
            switch (state) {
                case 1:
                    sendDownloadState(music, 0, 1);//开始下载
                    break;
                case 2:
                    // Percentage is bytesDownloaded * 100 / order, e.g. 1,500,000 of 6,000,000
                    // gives 25; the check skips the update while order is 0 instead of dividing by
                    // zero.
                    if (task.order != 0) {
                        sendDownloadState(music, task.bytesDownloaded * 100 / task.order
                                , 2);
                    }
                    break;
                // Paths are matched by the type set in downloadMusic, then the song is stored
                // through saveIfAbsent.
                case 3:
                    sendDownloadState(music, 100, 3);//下载完成
                    for (int i = 0; i < task.musicList.size(); i++) {
                        LiveMusicDownLoadInfo.MusicDownloadInfo info = task.musicList.get(i);
                        if (info.type.equals("origin")) {
                            music.setOrigin_path(info.path);
                        } else if (info.type.equals("accompany")) {
                            music.setAccompany_path(info.path);
                        } else if (info.type.equals("lyric")) {
                            music.setLyric_path(info.path);
                        }
                    }
                    LiveMusicDao.getInstance().saveIfAbsent(music);
                    return;
                case 4:
                    sendDownloadState(music, 0, 4);//等待下载
                    break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        sendDownloadState(music, 0, -1);//下载失败
    }

    /**
     * onDestroy nulls musicHandler, so a download thread that outlives the activity stops posting.
     */
    private void sendDownloadState(LiveMusic music, int progress, int state) {
        if (musicHandler != null) {
            Message msg = Message.obtain();
            msg.what = state;
            msg.arg1 = progress;
            msg.obj = music;
            musicHandler.sendMessage(msg);
        }
    }

    /**
     * Accepting plays the invited song by msg.id through playMusic; declining does nothing.
     */
    public void showInviteToSing(final IMMusicMsg msg) {
        if (msg == null) {
            return;
        }
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(MyApplication.getResString(R.string.choose_music_invite));
        String content = MyApplication.getResString(R.string.ask_if_sing_now);
        // A missing userInfo leaves the name empty; the song name fills {music}.
        content = content.replace("{name}", msg.userInfo != null ? msg.userInfo.name : "");
        content = content.replace("{music}", msg.name);
        dialog.setContentText(content);
        dialog.setLeftText(MyApplication.getResString(R.string.unotice));
        dialog.setRightText(MyApplication.getResString(R.string.sing_now));
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                playMusic(msg.id);
            }

            @Override
            public void onNegative() {

            }
        });
        dialog.show();
    }

    /**
     * Nulling livePresenter and musicHandler here makes the popup, follow-dialog and heartbeat
     * runnables and the download threads skip their work afterwards.
     */
    @Override
    protected void onDestroy() {
        //注销上下行
        if (livePresenter != null) {
            livePresenter.release();
        }
        releaseBeauty();
        livePresenter = null;
        musicHandler = null;
        if (musicUpdatePresenter != null) {
            musicUpdatePresenter.release();
        }
        stopMusic();
        DebugLog.debugTagged("play_music", "   destroy  stop");
        if (karaokManagerView != null) {
            karaokManagerView.cancelWaitMessages();
        }
        if (karaokHandler != null) {
            // Drops queued lyric-position messages so none run after the mixer has been released.
            karaokHandler.removeMessages(103);
        }
        EventBus.getDefault().unregister(this);
        ForegroundDetector.getInstance().removeListener(this);
        super.onDestroy();
        // Cancels the follow-dialog request if it is still pending.
        if (killRoomResponse != null && !killRoomResponse.isCanceled()) {
            killRoomResponse.cancel();
        }
    }

    public LiveHelper getLivePresenter() {
        return livePresenter;
    }

    /**
     * Back behaves like the close button, including the host's confirm dialog.
     */
    @Override
    public void onBackPressed() {
        live_off_btn.performClick();
    }

    /**
     * True from onMusicChanged until onFlagChanged; it gates SDK pause and resume, the host's
     * commands 4 and 5, the host heartbeat in onVideoStateChanged, and enterRoom in the not-Wi-Fi
     * dialog.
     */
    private boolean roomJoined;

    /**
     * Runs once the room is joined: bumps the watch count string (e.g. "12" becomes "13", and a
     * non-numeric value throws NumberFormatException), marks roomJoined, starts the host heartbeat
     * or schedules the viewer popups, and installs the local video preprocess callback.
     */
    @Override
    public void onMusicChanged() {
        if (EmptyCheckUtil.hasText(CurLiveInfo.watchCount)) {
            CurLiveInfo.watchCount = Integer.valueOf(Integer.parseInt(CurLiveInfo.watchCount) + 1).toString();
        }
        roomJoined = true;
        if (CurLiveInfo.is_host) {
            startHeartBeat();
        } else {
            if (CurLiveInfo.free_gift_pop_up > 0) {
                if (popupHandler == null) {
                    popupHandler = new Handler();
                }
                // free_gift_pop_up is in seconds; 30 posts the popup after 30,000 ms.
                popupHandler.postDelayed(popupRunnable, CurLiveInfo.free_gift_pop_up * 1000);
            }
            if (CurLiveInfo.show_follow_dialog_time > 0) {
                MyApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (livePresenter != null) {
                            showFollowDialog();
                        }
                    }
                }, 1000 * CurLiveInfo.show_follow_dialog_time);
            }
        }
        liveViewFragment.setPlayingState(true);
        // Runs on the SDK's thread for each local frame and blocks it, polling every 10 ms, until
        // avRootView's GL thread has run the beauty filter on that frame. The queued runnable sets
        // isReady even when the filter was released, so the wait still ends. Hosts also load
        // gesture stickers once here.
        ILiveSDK.getInstance().getAvVideoCtrl().setLocalVideoPreProcessCallback(new AVVideoCtrl.LocalVideoPreProcessCallback() {
            @Override
            public void onFrameReceive(final AVVideoCtrl.VideoFrame videoFrame) {
                isReady = false;
                if (beautyFilter != null) {
                    if (CurLiveInfo.is_host) {
                        applyGestureEffects();
                    }
                    avFragment.avRootView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            if (beautyFilter != null) {
                                beautyFilter.process(videoFrame, -1);
                            }
                            isReady = true;
                        }
                    });
                    while (!isReady) {
                        try {
                            //这里等待GPU的渲染
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Viewers send one analytics event with the room id, the host id when known and their
        // follow state as r.
        if (!CurLiveInfo.is_host) {
            JSONObject info = new JSONObject();
            try {
                if (CurLiveInfo.room_id != 0) {
                    info.put("room_id", String.valueOf(CurLiveInfo.room_id));
                }
                if (EmptyCheckUtil.hasText(CurLiveInfo.hostID)) {
                    info.put("owner_id", CurLiveInfo.hostID);
                }
                info.put("r", String.valueOf(MySelfInfo.getInstance().getFollowState()));
                Analytics.sendEvent(127, info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set before any check, so stickers are tried only on the first frame even when the switch is
     * off or no data is saved.
     */
    private boolean effectsApplied;

    /**
     * For each effect group takes the first selected sub-item and keeps its path if the file under
     * fuliveDir matches its md5; with four groups and valid choices in groups 0 and 2 it calls
     * setStickers(4, {0: path, 2: path}). A selected item whose file fails the check still ends
     * that group's search.
     */
    private void applyGestureEffects() {
        if (effectsApplied) {
            return;
        }
        effectsApplied = true;
        if (!LiveGestureDialog.isSwitchOn()) {
            return;
        }
        LiveEffectBean liveEffect = LiveGestureDialog.loadSavedGestureData();
        if (liveEffect == null || !EmptyCheckUtil.hasCollectionItems(liveEffect.items)) {
            return;
        }
        List<LiveEffectBean.LiveEffectItem> items = liveEffect.items;
        if (EmptyCheckUtil.hasCollectionItems(items)) {
            Map<Integer, String> effects = new HashMap<Integer, String>();
            for (int i = 0; i < items.size(); i++) {
                LiveEffectBean.LiveEffectItem item = items.get(i);
                if (item == null || !EmptyCheckUtil.hasCollectionItems(item.sub_items)) {
                    continue;
                }
                for (int j = 0; j < item.sub_items.size(); j++) {
                    EffectBeanItem subItem = item.sub_items.get(j);
                    if (subItem == null) {
                        continue;
                    }
                    if (subItem.selected) {
                        String resourcePath = subItem.resource_path;
                        if (FileUtil.isValidFile(AppConfig.fuliveDir + resourcePath, subItem.resource_md5)) {
                            effects.put(i, AppConfig.fuliveDir + resourcePath);
                        }
                        break;
                    }
                }
            }
            if (effects.size() > 0) {
                beautyFilter.setStickers(items.size(), effects);
            }
        }
    }

    /**
     * Set when a logged-out viewer taps register in the popup; the next popup shown while logged
     * in uses the success title, then resets it.
     */
    private boolean giftClaimed;

    /**
     * Logged-in viewers get the send-gift version, whose button enables the overlay's barrage and
     * hides the box; logged-out viewers get the register version, which goes to gotoLogin.
     */
    private void showGiftPopup() {
        if (ServerApi.isLoggedIn()) {
            if (giftClaimed) {
                free_gift_pop_box.setVisibility(View.VISIBLE);
                free_gift_pop_title.setText("领取成功");
                free_gift_pop_desc.setText("向主播赠送个礼物吧~");
                free_gift_pop_btn.setText("赠送礼物");
            } else {
                free_gift_pop_box.setVisibility(View.VISIBLE);
                free_gift_pop_title.setText("彩视赠送你1个直播礼物");
                free_gift_pop_desc.setText("向主播赠送个礼物吧~");
                free_gift_pop_btn.setText("赠送礼物");
            }
            giftClaimed = false;
            free_gift_pop_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    liveViewFragment.setBarrageEnabled(true);
                    free_gift_pop_box.setVisibility(View.GONE);
                }
            });
        } else {
            free_gift_pop_box.setVisibility(View.VISIBLE);
            free_gift_pop_title.setText("彩视赠送你1个直播礼物");
            free_gift_pop_desc.setText("领取后可以打赏主播哦~");
            free_gift_pop_btn.setText("注册领取");
            free_gift_pop_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    giftClaimed = true;
                    gotoLogin();
                    free_gift_pop_box.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Once beautyFilter is null, the preprocess callback stops filtering frames.
     */
    private void releaseBeauty() {
        if (beautyFilter != null) {
            beautyFilter.release();
            beautyFilter = null;
        }
    }

    /**
     * Shows a non-cancelable host invite for video or audio. Accepting asks for the camera and
     * microphone permission groups; on grant it sends 2051 for video or 2065 for audio and calls
     * upToMic, while a denial or a refusal in the dialog sends 2052 or 2066.
     */
    @Override
    public void onBoolPairChanged(boolean fromAudio, final boolean video) {
        inviteDialog = new MessageDialog(this);
        inviteDialog.setContentText(MyApplication.getResString(video ?
                R.string.host_invite_video : R.string.host_invite_audio));
        inviteDialog.setCancelable(false);
        // The listener is set after show, but both run on the main thread, so it is in place
        // before any tap is handled.
        inviteDialog.show();
        inviteDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                PermissionUtils perm = PermissionUtils.permission(
                        "android.permission-group.CAMERA",
                        "android.permission-group.MICROPHONE");
                perm.callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> permissionsGranted) {
                        if (video) {
                            livePresenter.sendGroupCmd(2051, CurLiveInfo.hostID);
                        } else {
                            livePresenter.sendGroupCmd(2065, CurLiveInfo.hostID);
                        }
                        livePresenter.upToMic(video);
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                        PermissionDialogUtil.showPermissionTip(activity,
                                "请在设置中打开相机和录音权限");
                        if (video) {
                            livePresenter.sendGroupCmd(2052, CurLiveInfo.hostID);
                        } else {
                            livePresenter.sendGroupCmd(2066, CurLiveInfo.hostID);
                        }
                    }
                }).request();
            }

            @Override
            public void onNegative() {
                if (video) {
                    livePresenter.sendGroupCmd(2052, CurLiveInfo.hostID);
                } else {
                    livePresenter.sendGroupCmd(2066, CurLiveInfo.hostID);
                }
            }
        });
    }

    @Override
    public void onActivityUpdate(LiveActivityView.LiveActivityBean activityContent) {
        liveViewFragment.showActivityBean(activityContent);
    }

    @Override
    public void onSystemMessage(SystemMsgBean msg) {
        liveViewFragment.showSystemMsg(msg);
    }

    @Override
    public void onBatchNotice(List<String> accounts, String userId, String userName, String sex, String avatar) {
        liveViewFragment.showNotice(accounts, userId, userName, sex, avatar);
    }

    @Override
    public void onGiftMessage(IMGiftMsg msg) {
        liveViewFragment.showGiftMsg(msg);
    }

    @Override
    public void onSuperGiftMessage(IMSuperGiftMsg msg) {
        liveViewFragment.showSuperGift(msg);
    }

    @Override
    public void onSuperGiftQueued(IMSuperGiftMsg msg) {
        liveViewFragment.hideSuperGift(msg);
    }

    @Override
    public void onFloatMessage(IMFloatMsg msg) {
        liveViewFragment.showFloatMsg(msg);
    }

    @Override
    public void onMusicMessage(String content, String userId, IMMusicMsg msg) {
        liveViewFragment.showMusicMsg(content, userId, msg);
    }

    @Override
    public void onMicStateChanged(boolean enable) {
    }

    /**
     * The host heartbeat can start here or in onMusicChanged; startHeartBeat ignores a second
     * start while its timer exists.
     */
    @Override
    public void onVideoStateChanged(boolean enable) {
        if (enable && CurLiveInfo.is_host && roomJoined) {
            startHeartBeat();
        }
    }

    @Override
    public void onLiveNotify(LiveNotify liveNotify) {
        liveViewFragment.showLiveNotify(liveNotify);
    }

    /**
     * Applies only when roleType, as a string, equals the current user's id: updateRole 0 sets
     * role 3, 1 sets role 2, 2 and 3 set and clear is_mute, 4 leaves the room, and any other value
     * only stores the tags.
     */
    @Override
    public void onUserRankUpdate(int roleType, int updateRole, List<String> tags) {
        if (roleType != 0 && MySelfInfo.getInstance().getId().equals("" + roleType)) {
            CurLiveInfo.userTags = tags;
            switch (updateRole) {
                case 0:
                    CurLiveInfo.role = 3;
                    break;
                case 1:
                    CurLiveInfo.role = 2;
                    break;
                case 2:
                    CurLiveInfo.is_mute = true;
                    break;
                case 3:
                    CurLiveInfo.is_mute = false;
                    break;
                case 4:
                    livePresenter.exitLive(true);
                    break;
            }
        }
    }

    @Override
    public void onRoomReset() {
        liveViewFragment.clearLiveContent();
    }

    @Override
    public void onFreeGiftTip(FreeGiftTipMsg msg) {
        liveViewFragment.showFreeGiftTip(msg);
    }

    @Override
    public void onCommunicateMessage(CommunicateMsg msg) {
        liveViewFragment.showCommunicateMsg(msg);
    }

    @Override
    public void onBarrageMessage(ColorBarrageIM msg) {
        liveViewFragment.showColorBarrage(msg);
    }

    @Override
    public void onLiveAnimalUpdate(Live.LiveAnimal liveAnimal) {
        liveViewFragment.showLiveAnimal(liveAnimal);
    }

    @Override
    public void onBeatAnimal(BeatAnimalBag beatAnimalBag) {
        liveViewFragment.showBeatAnimal(beatAnimalBag);
    }

    @Override
    public void onRoomStatus(String infoText, boolean isImg, String img, String link) {
        liveViewFragment.showStatusMsg(infoText, isImg, img, link);
    }

    /**
     * Counts each system notice into watchCount the same way onMusicChanged does, e.g. "7" becomes
     * "8".
     */
    @Override
    public void onSystemNotice(String sysNoticeType, String wealth, String userId, SystemMsgBean senderMessage, String senderName, String receiverId, String receiverName) {
        if (EmptyCheckUtil.hasText(CurLiveInfo.watchCount)) {
            CurLiveInfo.watchCount = Integer.valueOf(Integer.parseInt(CurLiveInfo.watchCount) + 1).toString();
        }
        liveViewFragment.showSystemBarrage(sysNoticeType, wealth, userId, senderMessage, senderName, receiverId, receiverName);
    }

    /**
     * A viewer who sees the host leave exits and sets hostClear so onFlagChanged restarts; any
     * other departure shows a text line and updates the member lists with type 100, the type
     * addMemberView also uses.
     */
    @Override
    public void onMemberLeave(String fromUserId, String toUserId) {
        if (!CurLiveInfo.is_host && fromUserId.equals(CurLiveInfo.hostID)) {
            livePresenter.exitLive(false);
            hostClear = true;
        } else {
            liveViewFragment.showTextMsg(fromUserId, toUserId);
            String[] userIds = {fromUserId};
            onMemberIdsUpdate(100, userIds);
        }
    }

    /**
     * Calls the kick API on a pool thread with senderContent parsed as a user id. On success, and
     * only while livePresenter exists, it shows the kicked toast, sends group command 7 with that
     * id and leaves the room; a failure is only logged.
     */
    @Override
    public void onErrorMessage(final String senderContent) {
        final AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                boolean isOK = LiveApi.kickUser(CurLiveInfo.room_id,
                        ChatOpener.stringToInteger(senderContent));
                return isOK;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result && livePresenter != null) {
                    ToastUtil.showToast(LiveNewActivity.this, MyApplication.getResString(R.string.kick_by_admin));
                    //通知方退房
                    livePresenter.sendGroupCmd(7, senderContent);
                    livePresenter.exitLive(true);
                } else {
                    LogController.logError(LogModule.LIVE, "踢人接口返回出错");
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Dismisses the latest invite dialog if it is still open.
     */
    @Override
    public void onPaused() {
        if (inviteDialog != null && inviteDialog.isShowing()) {
            inviteDialog.dismiss();
        }
    }

    /**
     * Only text from the host is shown; text from anyone else is dropped here.
     */
    @Override
    public void onTextMessage(String userId, String userName, String content) {
        if (userId.equals(CurLiveInfo.hostID)) {
            liveViewFragment.showHostMessage(content);
        }
    }

    @Override
    public void onRoomNotice(String userId, String userName, String content) {
        liveViewFragment.showUserMessage(content);
    }

    @Override
    public void onLikeNotice(List<String> accounts, String userId, String userName, String sex, String avatar, String extra) {
        liveViewFragment.showMemberNotice(accounts, userId, userName, sex, avatar, extra);
    }

    @Override
    public void onUserStateChanged(boolean flag, User user) {
        liveViewFragment.showUserInfo(flag, user);
    }

    /**
     * The AV fragment reads the overlay's member state after the overlay has applied the same
     * update.
     */
    @Override
    public void onMemberIdsUpdate(int type, String[] userIds) {
        liveViewFragment.updateMembers(type, userIds);
        avFragment.updateMembers(type, userIds, liveViewFragment.getMemberState());
    }

    /**
     * Switching to mobile data shows the not-Wi-Fi dialog for hosts too; showNotWifiDialog does
     * not show it twice.
     */
    @Override
    public void onNetworkChanged(String type) {
        if (type.equals("mobile")) {
            showNotWifiDialog();
        }
    }

    public void updateAvUser(String userId) {
        avFragment.updateUser(userId);
    }

    public void addMemberView(String userId) {
        String[] userIds = {userId};
        liveViewFragment.updateMembers(100, userIds);
        avFragment.updateMembers(100, userIds, liveViewFragment.getMemberState());
    }

    /**
     * Set only by forceLineReceiver; it makes onFlagChanged send the user to MainActivity.
     */
    private boolean forceLineExit;

    /**
     * Runs after leaving the room: clears roomJoined and the quit dialog, stops the host
     * heartbeat, then picks the next screen in order: forced offline goes to MainActivity, expand
     * opens the toUserId profile, a viewer with toRoomId set starts that room, hostClear or
     * station restarts, and anything else toasts the hints and finishes. The expand and
     * room-switch branches return before the user views are cleared.
     */
    @Override
    public void onFlagChanged(boolean station, String hints, boolean expand) {
        AppUtil.safeDismiss(quitProgressDialog);
        roomJoined = false;
        if (isHost) {
            stopHeartBeat();
        }
        if (forceLineExit) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else if (expand) {
            NewUserDetailFontActivity.start(this, CurLiveInfo.toUserId);
            finish();
            return;
        } else if (!isHost) {
            if (CurLiveInfo.toRoomId != 0) {//切换直播间走这
                LiveOptionHandler handler = new LiveOptionHandler(this);
                handler.setStateListener(new LiveOptionHandler.OnLiveStateListener() {
                    @Override
                    public void onResult(boolean success) {
                    }
                });
                handler.startLive(CurLiveInfo.toRoomId);
                // Cleared at once so the next exit does not switch rooms again; giveOut makes the
                // resulting onNewIntent call enterRoom.
                CurLiveInfo.toRoomId = 0;
                giveOut = true;
                return;
            } else if (hostClear || station) {
                restartLive();
            } else {
                if (EmptyCheckUtil.hasText(hints)) {
                    ToastUtil.showToast(this, hints);
                }
                finish();
            }
        } else {
            if (station) {
                restartLive();
            } else {
                if (EmptyCheckUtil.hasText(hints)) {
                    ToastUtil.showToast(this, hints);
                }
                finish();
            }
        }
        avFragment.clearUserViews();
    }

    /**
     * The running instance receives this live_finish intent in onNewIntent, which opens
     * LiveFinishActivity and finishes.
     */
    private void restartLive() {
        Intent intent = new Intent(this, LiveNewActivity.class);
        intent.putExtra("live_finish", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Built once and reused, and shown only while livePresenter exists and it is not already
     * showing; leaving calls exitLive(true).
     */
    private void showNotWifiDialog() {
        if (notWifiDialog == null) {
            notWifiDialog = new MessageDialog(this);
            notWifiDialog.setTitleText(MyApplication.getResString(R.string.not_wifi));
            notWifiDialog.setContentText(MyApplication.getResString(R.string.not_wifi_play_info));
            notWifiDialog.setLeftText(MyApplication.getResString(R.string.stop_play));
            notWifiDialog.setRightText(MyApplication.getResString(R.string.continue_play));
            notWifiDialog.setCancelable(false);
            notWifiDialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    // Enters only if not joined yet, so the same dialog covers first entry on
                    // mobile data and a network change inside the room.
                    if (!roomJoined) {
                        livePresenter.enterRoom();
                    }
                }

                @Override
                public void onNegative() {
                    livePresenter.exitLive(true);
                }
            });
        }
        if (!notWifiDialog.isShowing() && livePresenter != null) {
            notWifiDialog.show();
        }
    }

    /**
     * The flag keeps register and unregister paired, since unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private void registerForceLineReceiver() {
        if (!isReceiverRegistered) {
            IntentFilter filter = new IntentFilter("ON_FORCE_LINE");
            registerReceiver(forceLineReceiver, filter);
            isReceiverRegistered = true;
        }
    }

    private void unregisterForceLineReceiver() {
        if (isReceiverRegistered) {
            unregisterReceiver(forceLineReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Hosts confirm before leaving; viewers leave at once. Both clear toRoomId so onFlagChanged
     * does not switch rooms, and keep the progress dialog for onFlagChanged to dismiss.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.live_off:
                if (isHost) {
                    MessageDialog dialog = new MessageDialog(LiveNewActivity.this);
                    dialog.setContentText(getString(R.string.live_end_ask_tips));
                    dialog.setLeftText("取消");
                    dialog.setRightText("确定");
                    dialog.setCancelable(false);
                    dialog.setListener(new MessageDialog.ButtonCallback() {
                        @Override
                        public void onPositive() {
                            //不走切直播间逻辑
                            CurLiveInfo.toRoomId = 0;
                            quitProgressDialog = AppUtil.showProgressDialog(
                                    LiveNewActivity.this,
                                    MyApplication.getResString(R.string.quite_live));
                            livePresenter.exitLive(true);
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                    dialog.show();
                } else {
                    //不走切直播间逻辑
                    CurLiveInfo.toRoomId = 0;
                    quitProgressDialog = AppUtil.showProgressDialog(
                            LiveNewActivity.this,
                            MyApplication.getResString(R.string.quite_live));
                    livePresenter.exitLive(true);
                }
                break;
            case R.id.free_gift_pop_box:
                free_gift_pop_box.setVisibility(View.GONE);
                break;
        }
    }

    public void setPlaceHolderHidden(boolean hidden) {
        if (hidden) {
            av_place_holder_view.setVisibility(View.GONE);
        } else {
            av_place_holder_view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the touch-down point to the AV fragment and returns false, so the event is not
     * consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            avFragment.onAreaClicked(x, y);
        }
        return false;
    }

    /**
     * Called when the AudioMixer finishes: stops playback and hides the karaoke panel.
     */
    @Override
    public void onComplete() {
        stopMusic();
        DebugLog.debugTagged("play_music", "   mediaplaycomplete  stop");
        if (karaokManagerView != null) {
            karaokManagerView.setVisibility(View.GONE);
        }
    }

    /**
     * Any ResultCallback result resets the overlay fragment.
     */
    @Override
    public void onResult(Object... results) {
        refreshLiveView();
    }

    public void refreshLiveView() {
        liveViewFragment.resetLive();
    }

    /**
     * 美颜切换
     */
    @Override
    public void onLevelSelected(LiveBeautyBean.LiveBeauty liveBeauty) {
        // Whitening, eye and face values are tenths, e.g. white 7 gives colorLevel 0.7; blur is
        // passed on unscaled.
        if (liveBeauty == null || beautyFilter == null) {
            return;
        }
        beautyFilter.colorLevel = liveBeauty.white / 10f;
        beautyFilter.blurLevel = liveBeauty.blur;
        beautyFilter.eyeEnlarging = liveBeauty.eye / 10f;
        beautyFilter.cheekThinning = liveBeauty.face / 10f;
    }

    /**
     * Each slider writes the shared curLiveBeauty, so a later onLevelSelected sees it, and the
     * filter with onLevelSelected's scaling; these callbacks expect beautyFilter to exist.
     */
    @Override
    public void onWhiteChanged(int white) {
        LiveBeautyBean.curLiveBeauty.white = white;
        beautyFilter.colorLevel = white / 10f;
    }

    @Override
    public void onBlurChanged(int blur) {
        LiveBeautyBean.curLiveBeauty.blur = blur;
        beautyFilter.blurLevel = blur;
    }

    @Override
    public void onEyeChanged(int eye) {
        LiveBeautyBean.curLiveBeauty.eye = eye;
        beautyFilter.eyeEnlarging = eye / 10f;
    }

    @Override
    public void onFaceChanged(int face) {
        LiveBeautyBean.curLiveBeauty.face = face;
        beautyFilter.cheekThinning = face / 10f;
    }

    // 开启轮询请求
    private void startHeartBeat() {
        // A Timer thread polls every 3000 ms starting at once; a null timer means not running, so
        // repeated calls keep one timer. A result that is not living shows its message and exits
        // on the main thread, and a level update shows one reused LiveLevelUpdateDialog.
        if (mHeartBeatTimer == null) {
            mHeartBeatTimer = new Timer();
            mHeartBeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    DebugLog.debug("HeartBeatTask " + CurLiveInfo.hostID + "-->" + System.currentTimeMillis());
                    final HeartBeatBean hbb = LiveApi.getCachedUser(CurLiveInfo.getRoomIdString());
                    // The exit is skipped when stopHeartBeat has already nulled the timer or
                    // onDestroy the presenter.
                    if (!hbb.living) {
                        //结束直播
                        MyApplication.getMainHandler().post(new Runnable() {
                            public void run() {
                                LogController.logError(LogModule.LIVE, "心跳强制退出直播");
                                if (EmptyCheckUtil.hasText(hbb.msg)) {
                                    ToastUtil.showToast(LiveNewActivity.this, hbb.msg);
                                }
                                if (livePresenter != null && mHeartBeatTimer != null) {
                                    livePresenter.exitLive(true);
                                }
                            }
                        });
                        return;
                    }
                    //如果livelevel变化
                    if (hbb.live_level_update != null
                            && EmptyCheckUtil.hasText(hbb.live_level_update.cur_level)
                            && EmptyCheckUtil.hasText(hbb.live_level_update.update_title)) {
                        // Both the cur_level and update_title texts must be non-empty before the
                        // dialog is shown.
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (liveLevelUpdateDialog == null) {
                                    liveLevelUpdateDialog = new LiveLevelUpdateDialog(activity);
                                }
                                liveLevelUpdateDialog.setUpdateData(hbb.live_level_update);
                                liveLevelUpdateDialog.show();
                            }
                        });
                    }
                }
            }, 0, 3000);
        }
    }

    // 停止轮询请求
    private void stopHeartBeat() {
        // Cancelling ends the timer after any run in progress; nulling it lets startHeartBeat
        // create a new one.
        if (mHeartBeatTimer != null) {
            mHeartBeatTimer.cancel();
            mHeartBeatTimer = null;
        }
    }

    /**
     * Shows the follow prompt only when the server allows it and the follow state is 0; the
     * request is kept in killRoomResponse so onDestroy can cancel it.
     */
    private void showFollowDialog() {
        killRoomResponse = RetrofitManager.getInstance().getApi().getShowFollowDialog("" + CurLiveInfo.room_id);
        killRoomResponse.enqueue(new Callback<BaseResponse<ShowFollowDialogResp>>() {
            @Override
            public void onResponse(Call<BaseResponse<ShowFollowDialogResp>> call, Response<BaseResponse<ShowFollowDialogResp>> response) {
                if (response.body() != null && response.body().data != null) {
                    ShowFollowDialogResp resp = response.body().data;
                    if (resp.show_follow_dialog && MySelfInfo.getInstance().getFollowState() == 0) {
                        LiveFollowDialog dialog = new LiveFollowDialog(LiveNewActivity.this, LiveNewActivity.this);
                        dialog.setAnchor(false);
                        dialog.show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<ShowFollowDialogResp>> call, Throwable t) {
            }
        });
    }

    /**
     * Ends the loading animation started in initViews.
     */
    public void hideWaitView() {
        av_wait_view.setVisibility(View.GONE);
        anim.stop();
    }
}
